/*
 * Canvas that shows an image fitted to the screen inside a decorative frame and offers actions on
 * it. showImage scales the image down if needed and centres it. It draws the frame and image into
 * an off-screen buffer the size of the canvas, then makes the canvas current, and paint copies
 * from that buffer. Commands open decode, save, upload or send screens using the data and label
 * kept from the constructor. Back returns to the previous screen, starting the given player first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class PreviewCanvas extends Canvas implements CommandListener {
    /**
     * Frame style given to drawFrame: 1 draws two grey rectangles and 2 a ring of cross markers;
     * nothing here changes it from 2.
     */
    private int style = 2;
    private Image buffer;
    private int offsetX;
    private int offsetY;
    private Image sourceImage;
    /**
     * A 5×5 cross built on first use by style 2 and kept for later redraws.
     */
    private Image markerImage;
    private Image scaledImage;
    /**
     * Raw bytes passed on to the save, send and upload screens.
     */
    private byte data[];
    private String label;
    private int imageWidth;
    private int imageHeight;
    private Displayable previous;
    private Player player = null;
    private Form infoForm;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command decodeCommand = new Command("Decode", Command.SCREEN, 2);
    private Command saveCommand = new Command("Save", Command.SCREEN, 2);
    private Command sendCommand = new Command("Send", Command.SCREEN, 2);
    private Command uploadCommand = new Command("Upload", Command.SCREEN, 2);
    private Command okCommand = new Command("Ok", Command.OK, 3);

    /**
     * Save is offered only when the file connection version property is set, and Send only when an
     * MMS centre property is set; Back, Decode and Upload are always added.
     */
    PreviewCanvas(int algo, byte[] data, String label, Displayable previous, Player player) {
        this.data = data;
        this.label = label;
        this.previous = previous;
        this.player = player;

        String jsr75 = System.getProperty("microedition.io.file.FileConnection.version");
        String mms = System.getProperty("wireless.messaging.mms.mmsc");
        buffer = Image.createImage(getWidth(), getHeight());
        infoForm = new Form("INFO");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);

        addCommand(backCommand);
        addCommand(decodeCommand);
        if (mms != null) {
            addCommand(sendCommand);
        }
        if (jsr75 != null) {
            addCommand(saveCommand);
        }
        addCommand(uploadCommand);
        setCommandListener(this);
    }

    public final void showImage(Image img, String label) {
        if (label == null) {
            setTitle("Photo Frame:" + img.getWidth() + "x" + img.getHeight());
        } else {
            setTitle(label);
        }
        sourceImage = img;
        // Scale in tenths, for the tighter of the two axes. A 240-wide screen with a 480-wide
        // image gives 5, meaning half size. Images that fit are never enlarged, and an image more
        // than ten times the screen is shown at the smallest scale, a tenth.
        int scaleTimes10 = Math.max(1, Math.min(getWidth() * 10 / sourceImage.getWidth(),
                getHeight() * 10 / sourceImage.getHeight()));

        scaledImage = (scaleTimes10 < 10 ? scaleImage(sourceImage, scaleTimes10, 10) : sourceImage);
        imageWidth = scaledImage.getWidth();
        imageHeight = scaledImage.getHeight();
        // Top-left corner of the centred image in canvas coordinates, which paint also tests its
        // clip against.
        offsetX = (getWidth() - imageWidth) / 2;
        offsetY = (getHeight() - imageHeight) / 2;
        draw(offsetX, offsetY, imageWidth, imageHeight, this.style);
        J2MEDataMatrixMidlet.display.setCurrent(this);
    }

    /**
     * Clears the buffer to white, then translates so (0,0) is the image corner, letting the frame
     * be drawn at negative coordinates around it.
     */
    private void draw(int originX, int originY, int width, int height, int border) {
        Graphics g = buffer.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, buffer.getWidth() + 1, buffer.getHeight() + 1);
        g.translate(originX, originY);
        drawFrame(g, border, width, height);
        g.drawImage(scaledImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawFrame(Graphics g, int border, int width, int height) {
        if (border == 1) {
            g.setGrayScale(128);
            g.drawRect(-1, -1, width + 1, height + 1);
            g.drawRect(-2, -2, width + 3, height + 3);
        }
        if (border == 2) {
            if (markerImage == null) {
                int markerSize;
                Graphics g2;
                markerSize = 5;
                Image img = Image.createImage(markerSize, markerSize);
                g2 = img.getGraphics();
                g2.setColor(255, 255, 255);
                g2.fillRect(0, 0, markerSize, markerSize);
                g2.setColor(128, 0, 255);
                g2.drawLine(2, 1, 2, 3);
                g2.drawLine(1, 2, 3, 2);
                markerImage = img;
            }
            int markw = markerImage.getWidth();
            int markh = markerImage.getHeight();
            g.setGrayScale(128);
            g.drawRect(-1, -1, width + 1, height + 1);
            // The outer rectangle encloses the marker ring, which sits against the inner
            // rectangle.
            g.drawRect(-markw - 2, -markh - 2, width + (markw << 1) + 3, height + (markh << 1) + 3);
            // Each corner marker is anchored so it sits diagonally outside one image corner.
            g.drawImage(markerImage, -1, -1, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(markerImage, -1, height + 1, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(markerImage, width + 1, -1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(markerImage, width + 1, height + 1, Graphics.TOP | Graphics.LEFT);
            // Edge markers are tiled at the marker pitch and centred. For height 23 and marker
            // size 5 they start at (23 % 5) / 2 = 1 and fall at 1, 6, 11 and 16; 21 would pass 23
            // − 5 = 18.
            for (int y = (height % markh) / 2; y <= height - markh; y += markh) {
                g.drawImage(markerImage, -1, y, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(markerImage, width + 1, y, Graphics.TOP | Graphics.LEFT);
            }
            for (int x = (width % markw) / 2; x <= width - markw; x += markw) {
                g.drawImage(markerImage, x, -1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(markerImage, x, height + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void paint(Graphics g) {
        if (buffer != null) {
            int x = 0;
            int y = 0;
            x = g.getClipX();
            y = g.getClipY();
            // Repaints the whole buffer when the clip reaches outside the image area; a clip wholly
            // inside the image area needs only the image.
            if (((((x < offsetX) || (y < offsetY)) || (x + g.getClipWidth() > offsetX + imageWidth)) || (y + g.getClipHeight() > offsetY + imageHeight))) {
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(scaledImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == decodeCommand) {
            String scanMethod = System.getProperty("microedition.configuration");
            // "CLDC-1.0" has "1.0" at index 5, so its data goes to an upload form with flag "Y". A
            // value such as "CLDC-1.1" gives -1 and is decoded on the device with DecodeScreen.
            if (scanMethod.indexOf("1.0") <= 0) {
                new DecodeScreen(sourceImage, this);
                return;
            } else {
                new ImageUploadForm(data, label, this, "Y");
                return;
            }
        } else if (c == saveCommand) {
            new SaveImageForm(scaledImage, data, label, this);
        } else if (c == uploadCommand) {
            new ImageUploadForm(data, label, this, "N");
        } else if (c == sendCommand) {
            new SendImageForm(scaledImage, data, label, this);
        } else if (c == backCommand) {
            // A player passed in is restarted before leaving; if starting it fails, the error is
            // written to the info form.
            if (player != null) {
                try {
                    player.start();
                } catch (Exception e) {
                    infoForm.deleteAll();
                    infoForm.append("Error - Exception:\n" + e.toString());
                    J2MEDataMatrixMidlet.display.setCurrent(infoForm);
                }
            }
            J2MEDataMatrixMidlet.display.setCurrent(previous);
        }
    }

    /**
     * Nearest-neighbour scaling to multiple/divisor of the original size, one pixel per draw call.
     * Each destination pixel is clipped to 1×1, and the source is drawn shifted so source pixel
     * x·src/dest lands on it. Halving a 480-wide image, destination x 10 takes source x 20 by
     * drawing at 10 − 20 = −10.
     */
    private static Image scaleImage(Image img, int multiple, int divisor) {
        int src_width = img.getWidth();
        int src_height = img.getHeight();
        int dest_width = (src_width * multiple) / divisor;
        int dest_height = (src_height * multiple) / divisor;
        int y;
        Image new_img;
        Graphics g;
        new_img = Image.createImage(dest_width, dest_height);
        g = new_img.getGraphics();
        for (y = 0; y < dest_height; ++y) {
            for (int x = 0; x < dest_width; ++x) {
                g.setClip(x, y, 1, 1);
                g.drawImage(img, x - ((x * src_width) / dest_width), y - ((y * src_height) / dest_height),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // Copies the result into an immutable image.
        new_img = Image.createImage(new_img);
        return new_img;
    }
}
