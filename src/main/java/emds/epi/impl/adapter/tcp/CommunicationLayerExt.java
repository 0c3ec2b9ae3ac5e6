/*
 * Extends CommunicationLayer with last-error text and request, success and error counts.
 */
package emds.epi.impl.adapter.tcp;

public interface CommunicationLayerExt extends CommunicationLayer
{
    String getLastError();
    
    long getRequests();
    
    long getSuccess();
    
    long getErrors();
}
