/*
 * Checks the DataMatrix decoder end to end. Symbols from the app's own encoder and from ZXing's
 * writer are drawn into PNG or JPEG pictures with AWT, loaded as MIDP images and passed to the
 * decode method of one DecodeScreen. That screen is created once in start, which waits until it
 * has reported its own picture decoded, so every test reuses a screen that has already run.
 * Another picture with no symbol must bring up the not-found message.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

public class DecoderTest {
    private static DecodeScreen screen;

    /** The screen decodes its own picture first, on its thread; then the tests use its decode. */
    @BeforeClass
    public static void start() throws Exception {
        // Returns at once if another test class has already started the MIDlet in this JVM.
        Phone.start();
        // A 200 pixel square picture with 4 pixels a module, unturned and centred at x = 100.
        screen = new DecodeScreen(picture(encode("http://example.com/dm"), 4, 0, 200, 100, "png"), null);
        // Blocks until the screen's own decode has finished and its text shows the result;
        // waitForText polls for up to 60 s.
        Phone.waitForText("Decoded: http://example.com/dm");
    }

    /** The app's symbol for text, as EncodeTask builds it: matrix[x][y], 1 dark. */
    static int[][] encode(String text) {
        // Same order as the app: encode sets the symbol's sizes and codewords, which the later
        // steps read.
        State symbol = new State();
        Encoder encoder = new Encoder();
        encoder.encode(text, symbol);
        MatrixBuilder.placeCodewords(symbol);
        encoder.placeModules(symbol, false);
        MatrixBuilder builder = new MatrixBuilder();
        builder.symbol = symbol;
        builder.buildMatrix(symbol);
        return builder.matrix;
    }

    /**
     * A side x side picture of the symbol, px pixels a module, dark grey on light grey, centred at
     * (x, side / 2), turned by degrees with bilinear smoothing.
     */
    static Image picture(int[][] m, int px, double degrees, int side, int x, String format) throws Exception {
        // With a module of margin, so that the turned symbol's edges are smoothed too.
        int n = m.length + 2;
        BufferedImage symbol = new BufferedImage(n * px, n * px, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < n * px; i++) {
            for (int j = 0; j < n * px; j++) {
                // Pixel to module coordinates, shifted by one for the margin: with px = 4, i = 3
                // gives col -1 (light margin) and i = 4 gives col 0.
                int col = i / px - 1;
                int row = j / px - 1;
                // m[col][row] uses the same column-first indexing that encode returns; dark grey
                // on light grey keeps the contrast below black on white.
                symbol.setRGB(i, j, col >= 0 && row >= 0 && col < n - 2 && row < n - 2 && m[col][row] != 0 ? 0x303030 : 0xe8e8e8);
            }
        }
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0xe8e8e8));
        g.fillRect(0, 0, side, side);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The turn is about the symbol's centre (x, side / 2); translate applies to the points
        // first, so the symbol image's centre lands there. For example, 12 modules at 4 px give n
        // = 14 and a 56 px image with its top left at x - 28.
        AffineTransform turn = AffineTransform.getRotateInstance(Math.toRadians(degrees), x, side / 2);
        turn.translate(x - n * px / 2, side / 2 - n * px / 2);
        g.drawImage(symbol, turn, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        byte[] bytes = out.toByteArray();
        // Encoded and read back through createImage, so the decoder gets the picture as a loaded
        // file would give it, JPEG losses included.
        return Image.createImage(bytes, 0, bytes.length);
    }

    @Test
    public void decodesEncoderOutput() throws Exception {
        // 10x10, 18x18, 24x24, then 32x32 and 48x48 with 2x2 regions; ASCII digit pairs and an
        // upper shift; 2 to 10 pixels a module; the last one near the picture's side.
        String[] texts = {"Hi", "Tel: +41 44 123 45 67", "http://example.com/decoder?id=1234567890",
            "\u00c9t\u00e9 DataMatrix decoding test with regions 0123456789",
            new String(new char[3]).replace("\0", "The quick brown fox jumps over the lazy dog 0123456789. ")};
        // Pixels per module for each text, in order.
        int[] px = {10, 3, 6, 4, 2};
        for (int i = 0; i < texts.length; i++) {
            int[][] m = encode(texts[i]);
            // Two modules of space on each side, times three: a 10x10 symbol at 10 px gives (10 +
            // 4) * 10 * 3 = 420.
            int side = (m.length + 4) * px[i] * 3;
            // The expected value is the text's ISO-8859-1 bytes read back with the JVM's default
            // charset; for an ASCII text it is the text itself.
            assertEquals(new String(texts[i].getBytes("ISO-8859-1")),
                screen.decode(picture(m, px[i], 0, side, i < 4 ? side / 2 : side / 6, "png")));
        }
    }

    @Test
    public void decodesTurnedAndTiltedPictures() throws Exception {
        int[][] m = encode("Turned 20240611");
        // Quarter turns, small tilts both ways, and a half turn plus 15 degrees.
        double[] degrees = {90, 180, 270, 15, -15, 195};
        for (int i = 0; i < degrees.length; i++) {
            // 3 px modules in a 160 px picture, centred at x = 80.
            assertEquals("Turned 20240611", screen.decode(picture(m, 3, degrees[i], 160, 80, "png")));
        }
    }

    @Test
    public void decodesTiltedJpeg() throws Exception {
        int[][] m = encode("JPEG picture of a DataMatrix symbol");
        // JPEG compression artefacts on top of a 10 degree tilt.
        assertEquals("JPEG picture of a DataMatrix symbol", screen.decode(picture(m, 3, 10, 180, 90, "jpg")));
    }

    @Test
    public void saysNoneFoundWithoutSymbol() throws Exception {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 200, 150);
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(40, 30, 60, 60);
        g.fillOval(110, 60, 50, 50);
        g.drawString("No code here", 20, 130);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        // A fresh DecodeScreen rather than screen.decode, so that the message shown to the user is
        // what gets checked.
        new DecodeScreen(Image.createImage(out.toByteArray(), 0, out.size()), null);
        Phone.waitForText("No DataMatrix found.");
    }

    /** Symbols in C40 (with shifts and the unlatch), Text and Base256, from ZXing's encoder. */
    @Test
    public void decodesC40TextAndBase256() throws Exception {
        String[] texts = {"Hello World 2024", "hello world from the phone", "\u00e9\u00e8\u00e0\u00fc\u00f6\u00e4\u00df\u00e7\u00f1\u00f8"};
        // ECC200's latch codewords: 230 to C40, 239 to Text, 231 to Base 256.
        int[] latches = {230, 239, 231};
        for (int i = 0; i < texts.length; i++) {
            boolean c40 = i == 0;
            // The first high-level codeword shows that ZXing used the intended mode; only the
            // first text forces C40.
            assertEquals(latches[i], HighLevelEncoder.encodeHighLevel(texts[i], SymbolShapeHint.FORCE_SQUARE, null, null, c40).charAt(0));
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
            hints.put(EncodeHintType.FORCE_C40, c40);
            BitMatrix bits = new DataMatrixWriter().encode(texts[i], BarcodeFormat.DATA_MATRIX, 0, 0, hints);
            // Both sides use the width, since FORCE_SQUARE gives a square symbol; get(x, y) is
            // copied to m[x][y].
            int[][] m = new int[bits.getWidth()][bits.getWidth()];
            for (int x = 0; x < m.length; x++) {
                for (int y = 0; y < m.length; y++) {
                    m[x][y] = bits.get(x, y) ? 1 : 0;
                }
            }
            assertEquals(new String(texts[i].getBytes("ISO-8859-1")), screen.decode(picture(m, 4, 0, 200, 100, "png")));
        }
    }
}
