// Stand-in for JSR-135's javax.microedition.media.Manager with a camera (MicroEmulator's Manager has none): the camera shows the image file named by the system property camera.picture.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

/**
 * Creates the camera's players: {@code capture://image} and {@code capture://video} give a Player
 * whose VideoControl shows, and snapshots, the picture in the file that the system property
 * {@code camera.picture} names. Other locators throw MediaException.
 */
public final class Manager {
    private Manager() {
    }

    /**
     * The protocol argument is ignored here; the MMAPI Manager lists only the types for that
     * protocol.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {"image/png", "image/jpeg"};
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[] {"capture"};
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.equals("capture://image") && !locator.equals("capture://video")) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        String picture = System.getProperty("camera.picture");
        if (picture == null) {
            throw new MediaException("No camera: the system property camera.picture is not set");
        }
        BufferedImage read = ImageIO.read(new File(picture));
        // Without alpha, so that jpeg can encode it too.
        BufferedImage rgb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(read, 0, 0, null);
        return new Camera(rgb);
    }

    /** The camera's player, and its VideoControl. */
    private static final class Camera implements Player, VideoControl {
        private final BufferedImage picture;
        private int state = UNREALIZED;

        Camera(BufferedImage picture) {
            this.picture = picture;
        }

        /** An ImageItem showing the picture. */
        public Object initDisplayMode(int mode, Object arg) {
            try {
                byte[] png = getSnapshot(null);
                return new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, "camera");
            } catch (MediaException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }

        public void setDisplaySize(int width, int height) {
        }

        public void setVisible(boolean visible) {
        }

        /** The picture encoded as imageType asks ("encoding=png", "encoding=jpeg"); null means png. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            String format = imageType == null ? "png" : imageType.substring(imageType.indexOf('=') + 1).split("&")[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(picture, format, out)) {
                    throw new MediaException("Unsupported encoding: " + imageType);
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            state = PREFETCHED;
        }

        public void deallocate() {
            state = REALIZED;
        }

        /**
         * No state checks: any call moves the state, even after close, where an MMAPI player
         * throws IllegalStateException.
         */
        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "image/png";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }
    }
}
