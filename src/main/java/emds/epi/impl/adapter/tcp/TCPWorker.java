/*
 * Runnable connection handler; Worker passes itself as this to CommunicationLayer.
 */
package emds.epi.impl.adapter.tcp;

import java.net.Socket;

public interface TCPWorker extends Runnable {

    boolean isRunning();

    String getClientInfo();

    void setTimestamp();

    Socket getClientSocket();

}
