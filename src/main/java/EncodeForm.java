/*
 * Form where the user types text to encode, plus helpers that turn a square module matrix into a
 * bitmap. Pressing Encode copies the text into inputText, shows a please-wait info form and starts
 * an EncodeTask on a new thread. Ok on the info form returns here and Back returns to the previous
 * screen. The static package-level methods take the form as an argument and read or set its image,
 * encoded bytes and preview.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class EncodeForm extends Form implements CommandListener {
    private TextField input;
    private Displayable previous;
    private Image encodedImage;
    private byte[] encodedData;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command encodeCommand = new Command("Encode", Command.BACK, 2);
    private Form infoForm;
    private Form encodeForm;
    private PreviewCanvas preview;
    /**
     * Copy of the text field taken on the UI thread when Encode is pressed; package-visible so
     * code outside this class can read it.
     */
    String inputText;
    private Command okCommand = new Command("Ok", Command.OK, 3);

    public EncodeForm(Displayable previous) {
        super("Encode DataMatrix - ");
        this.previous = previous;
        this.infoForm = new Form("INFO");
        this.infoForm.addCommand(okCommand);
        this.infoForm.setCommandListener(this);
        input = new TextField("Encode String", "http://demo.example/DataMatrix/sample.png", 128, TextField.ANY);
        // Self-reference handed out by getEncodeForm.
        encodeForm = this;
        addCommand(backCommand);
        addCommand(encodeCommand);
        setCommandListener(this);
        append(input);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == encodeCommand) {
            inputText = input.getString();
            infoForm.deleteAll();
            infoForm.append("Encoding, please wait... \n");
            J2MEDataMatrixMidlet.display.setCurrent(infoForm);
            // The encoding runs off the UI thread, so the info form can appear while it works.
            new Thread(new EncodeTask(this)).start();
        }
        else if (c == backCommand) {
            J2MEDataMatrixMidlet.display.setCurrent(previous);
        } else if (c == okCommand) {
            J2MEDataMatrixMidlet.display.setCurrent(this);
        }
    }

    static Image setEncodedImage(EncodeForm form, Image image) {
        return form.encodedImage = image;
    }

    /**
     * Draws each non-zero cell as a 4×4 black tile on white, with a margin of 4 cells on every
     * side, so side = cells + 8. A 10×10 matrix gives 18 cells and a 72×72 image whose first
     * module starts at pixel 16. Cells are read as matrix[x][y], and matrix.length serves for both
     * axes.
     */
    static Image renderMatrix(EncodeForm form, int[][] matrix) {
        int margin = 8;
        int tilesize = 4;
        int side = matrix.length + margin;
        int width = tilesize * side;
        int height = tilesize * side;
        int[] rgb = new int[width * height];
        for (int p = 0; p < width * height; ++p) {
            rgb[p] = 0xFFFFFFFF;
        }
        for (int y = 0; y < matrix.length; ++y) {
            for (int x = 0; x < matrix.length; ++x) {
                if (matrix[x][y] != 0) {
                    for (int dx = 0; dx < tilesize; ++dx) {
                        for (int dy = 0; dy < tilesize; ++dy) {
                            // Adding 4 to x and y shifts past the left and top margin, half of the
                            // 8 cells added to the side.
                            rgb[(x + 4) * tilesize + dx + ((y + 4) * tilesize + dy) * width] = 0x000000;
                        }
                    }
                }
            }
        }
        // With processAlpha false the pixels are treated as fully opaque.
        return Image.createRGBImage(rgb, width, height, false);
    }

    static byte[] setEncodedData(EncodeForm form, byte[] data) {
        return form.encodedData = data;
    }

    static Image getEncodedImage(EncodeForm form) {
        return form.encodedImage;
    }

    static byte[] encodeImage(EncodeForm form, Image image) {
        return (new PngEncoder(image, false)).encode();
    }

    static PreviewCanvas setPreview(EncodeForm form, PreviewCanvas canvas) {
        return form.preview = canvas;
    }

    static byte[] getEncodedData(EncodeForm form) {
        return form.encodedData;
    }

    static Form getEncodeForm(EncodeForm form) {
        return form.encodeForm;
    }

    static PreviewCanvas getPreview(EncodeForm form) {
        return form.preview;
    }

    static Form getInfoForm(EncodeForm form) {
        return form.infoForm;
    }
}
