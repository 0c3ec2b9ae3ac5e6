package emds.epi.impl.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Releases resources quietly.
 */
public class ResourceHelper {

    /**
     * Closes a resource, such as a Socket or a ServerSocket, ignoring errors; null is ignored.
     * @param resource the resource, or null
     */
    public static void close(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            }
            catch (IOException e) {
            }
        }
    }
}
