/*
 * Runs off the UI thread: turns the form's text into data codewords, completes the codeword array,
 * places them as modules and builds the matrix, then renders it to an image whose encoded bytes go
 * into a new preview. The steps must run in this order, since each fills fields of the shared
 * State that the next one reads.
 */
import javax.microedition.lcdui.Image;

/**
 * Encodes the form's text into a DataMatrix symbol and shows it in a preview, off the UI thread.
 */
final class EncodeTask implements Runnable {
    private final EncodeForm form;

    EncodeTask(EncodeForm form) {
        this.form = form;
    }

    public final void run() {
        try {
            State symbol = new State();
            Encoder encoder = new Encoder();
            // Encode fails on a character above 255, or on more than 174 data codewords, the
            // capacity of 48x48.
            if (!encoder.encode(form.inputText, symbol)) {
                EncodeForm.getInfoForm(form).deleteAll();
                EncodeForm.getInfoForm(form).append("The text does not fit in a DataMatrix symbol of up to 48x48.");
                J2MEDataMatrixMidlet.display.setCurrent(EncodeForm.getInfoForm(form));
                return;
            }
            // Must come before placeModules, which places every codeword, the error correction
            // ones included.
            MatrixBuilder.placeCodewords(symbol);
            encoder.placeModules(symbol, false);
            MatrixBuilder builder = new MatrixBuilder();
            builder.symbol = symbol;
            builder.buildMatrix(symbol);

            Image image = EncodeForm.setEncodedImage(form, EncodeForm.renderMatrix(form, builder.matrix));
            byte[] data = EncodeForm.setEncodedData(form, EncodeForm.encodeImage(form, image));
            EncodeForm.setPreview(form, new PreviewCanvas(2, data, ".png", EncodeForm.getEncodeForm(form), null));
            EncodeForm.getPreview(form).showImage(image, null);
            J2MEDataMatrixMidlet.display.setCurrent(EncodeForm.getPreview(form));
        } catch (Exception e) {
            EncodeForm.getInfoForm(form).deleteAll();
            EncodeForm.getInfoForm(form).append("Error - Exception:\n" + e.toString());
            J2MEDataMatrixMidlet.display.setCurrent(EncodeForm.getInfoForm(form));
        }
    }
}
