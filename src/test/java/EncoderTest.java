/*
 * Tests the encoder in two ways. Through the phone's DM Encode form, the saved PNG for each text
 * must read back through ZXing's DataMatrixReader. Directly, the tests check the chosen symbol
 * size and compare a 32x32 four-region matrix module by module with ZXing's DataMatrixWriter. The
 * direct tests build the State in the same encode, placeCodewords, placeModules and buildMatrix
 * order as DecoderTest.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.TextField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

public class EncoderTest {
    /** DM Encode, as a user would, for each text; a standard reader reads the saved PNG back. */
    @Test
    public void encodedSymbolsReadBackWithAStandardReader() throws Exception {
        Phone.start();
        Phone.select("DM Encode");
        EncodeForm form = Phone.waitFor(EncodeForm.class);
        StringBuffer long128 = new StringBuffer();
        // Repeated words cut to 128 characters, the longest text tried.
        while (long128.length() < 128) {
            long128.append("DataMatrix ");
        }
        String[] texts = {"A", "0123456789", "http://demo.example/DataMatrix/sample.png", "Caf\u00e9 cr\u00e8me",
            long128.toString().substring(0, 128)};
        for (int i = 0; i < texts.length; i++) {
            ((TextField) form.get(0)).setString(texts[i]);
            Phone.press(form, "Encode");
            Phone.waitFor(PreviewCanvas.class);
            // The encoded data is read only after the preview has shown and Back has returned.
            Phone.press("Back");
            assertEquals(texts[i], read(EncodeForm.getEncodedData(form)));
        }
    }

    static String read(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        int[] rgb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        Hashtable hints = new Hashtable();
        // PURE_BARCODE tells ZXing that the PNG holds only the symbol.
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        return new DataMatrixReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(image.getWidth(), image.getHeight(), rgb))), hints).getText();
    }

    /** 44 ASCII codewords fit 26x26, 45 need 32x32; more than 48x48 holds is refused. */
    @Test
    public void picksTheSmallestSizeThatHoldsTheCodewords() {
        // Each lowercase letter is one ASCII codeword, so 44 letters give 44 codewords.
        assertEquals(26, encode(repeat("a", 44)).symbolWidth);
        assertEquals(32, encode(repeat("a", 45)).symbolWidth);
        // Digit pairs take one codeword, upper shift two.
        assertEquals(26, encode(repeat("12", 44)).symbolWidth);
        // Each é costs two codewords: 23 * 2 = 46, past the 44 that 26x26 holds.
        assertEquals(32, encode(repeat("\u00e9", 23)).symbolWidth);
        // 88 * 2 = 176 codewords, more than the largest size holds, so encode returns false.
        assertFalse(new Encoder().encode(repeat("\u00e9", 88), new State()));
    }

    /** A 4-region symbol module for module as a standard encoder makes it. */
    @Test
    public void placesAFourRegionSymbolAsTheStandardDoes() throws Exception {
        // 90 digits in pairs give 45 codewords, which need 32x32 with its 2x2 regions.
        String digits = repeat("0123456789", 9);
        State symbol = encode(digits);
        MatrixBuilder.placeCodewords(symbol);
        new Encoder().placeModules(symbol, false);
        MatrixBuilder builder = new MatrixBuilder();
        builder.symbol = symbol;
        builder.buildMatrix(symbol);

        Hashtable hints = new Hashtable();
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        BitMatrix standard = new DataMatrixWriter().encode(digits, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
        // The writer also picks 32x32, so the sizes agree before any module is compared.
        assertEquals(32, standard.getWidth());
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // ZXing's get(x, y) against matrix[x][y], where 1 is dark.
                assertEquals("module " + x + "," + y, standard.get(x, y), builder.matrix[x][y] == 1);
            }
        }
    }

    private static State encode(String text) {
        State symbol = new State();
        new Encoder().encode(text, symbol);
        return symbol;
    }

    private static String repeat(String s, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
