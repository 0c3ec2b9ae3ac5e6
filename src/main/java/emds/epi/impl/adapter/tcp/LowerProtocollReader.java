/*
 * Supplies each next packet of a lower protocol as an InputStream.
 */
package emds.epi.impl.adapter.tcp;

import java.io.IOException;
import java.io.InputStream;

public interface LowerProtocollReader {


    public InputStream readNextPaket() throws IOException ;

}
