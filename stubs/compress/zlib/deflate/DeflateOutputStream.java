// Stand-in for the zlib library PngEncoder writes its IDAT data with: a zlib stream made by java.util.zip.
package compress.zlib.deflate;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class DeflateOutputStream extends DeflaterOutputStream {
    public DeflateOutputStream(OutputStream out, int level) {
        super(out, new Deflater(level));
    }

    public void close() throws java.io.IOException {
        super.close();
        def.end();
    }
}
