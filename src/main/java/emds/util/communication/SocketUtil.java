package emds.util.communication;

import java.net.Socket;

/**
 * Describes sockets for logs.
 */
public class SocketUtil {

    /**
     * @param socket the connected socket
     * @return a text naming the local and the remote address of the connection
     */
    public static String getSocketInfo(Socket socket) {
        return "\nConnection: local " + socket.getLocalSocketAddress() + ", remote " + socket.getRemoteSocketAddress();
    }
}
