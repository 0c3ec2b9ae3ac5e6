/*
 * Worker calls handleInboundConnection with itself and the client socket's streams, then closes
 * that socket.
 */
package emds.epi.impl.adapter.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CommunicationLayer {

    public void handleInboundConnection(TCPWorker tcpWorker, InputStream readFrom, OutputStream writeTo) throws IOException;

}
