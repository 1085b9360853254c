/**
 * Computes the standard reflected CRC-32 (polynomial 0xEDB88320, as in PNG and zlib) from a
 * 256-entry table built once at class load. update can be called repeatedly over pieces of data,
 * and getValue returns the running result unsigned.
 */
public final class Crc32 {
    private int crc = 0;
    private static int[] crcTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i;
            for (int j = 8; --j >= 0;) {
                if ((r & 1) != 0) {
                    r = (r >>> 1) ^ 0xedb88320;
                } else {
                    r >>>= 1;
                }
            }
            crcTable[i] = r;
        }
    }

    public final long getValue() {
        return crc & 0xffffffffL;
    }

    public final void reset() {
        crc = 0;
    }

    public final void update(byte[] buf, int off, int len) {
        // Inverting on entry and on exit lets chained calls over split buffers match one call over
        // the whole.
        int c = ~crc;
        while (--len >= 0) {
            c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
        }
        crc = ~c;
    }

    public final void update(byte buf[]) {
        update(buf, 0, buf.length);
    }
}
