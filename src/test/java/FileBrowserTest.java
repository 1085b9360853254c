/*
 * Drives the file browser in the emulated phone against real files that start writes into e:/ of
 * the JSR-75 root under user.home: a PNG, a JPEG in dir/, a 4000 px wide PNG and a text file. Each
 * test reopens the browser from the decode options list and selects entries as a user would. The
 * tests check the previews, the not-an-image message, and that a save writes the same bytes once,
 * with a second save refused and leaving no file connection open.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.microedition.ImplFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileBrowserTest {
    static final File E = new File(System.getProperty("user.home"), ".microemulator/filesystem/e:");
    static Displayable decodeList;
    static byte[] png;

    @BeforeClass
    public static void start() throws Exception {
        new File(E, "dir").mkdirs();
        // Removed so that the first save finds no file and the second one is refused.
        new File(E, "test.png").delete();
        // A new TYPE_INT_RGB image is all black, which the centre-pixel check relies on.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(E, "a.png"));
        ImageIO.write(image, "jpg", new File(E, "dir/b.jpg"));
        ImageIO.write(new BufferedImage(4000, 40, BufferedImage.TYPE_INT_RGB), "png", new File(E, "wide.png"));
        Files.write(new File(E, "a.txt").toPath(), "text".getBytes());
        // The exact bytes that the saved copy must match.
        png = Files.readAllBytes(new File(E, "a.png").toPath());
        Phone.start();
        Phone.select("DM Decode");
        decodeList = Phone.waitForTitle("DECODE OPTIONS");
    }

    /** Opens From File and goes into e:/. */
    static void openE() throws Exception {
        // Showing the decode options list first means each test starts from the roots, whatever
        // screen the previous test left.
        J2MEDataMatrixMidlet.display.setCurrent(decodeList);
        Phone.waitForTitle("DECODE OPTIONS");
        Phone.select("From File");
        Phone.waitForText("e:/");
        Phone.select("e:/");
        // a.txt appears once e:/ has been listed.
        Phone.waitForText("a.txt");
    }

    @Test
    public void browsesFromTheRootsIntoAFolderAndUpToImagePreviews() throws Exception {
        openE();
        Phone.select("dir/");
        Phone.waitForText("b.jpg");
        Phone.select("b.jpg");
        Phone.waitFor(PreviewCanvas.class);
        // Back on the preview returns to the browser, still inside dir/.
        Phone.press("Back");
        Phone.waitFor(FileBrowser.class);
        // ".." takes e:/dir/ back to e:/.
        Phone.select("..");
        Phone.waitForText("a.png");
        Phone.select("a.png");
        // The preview's title carries the image's size, 40x30 here.
        assertEquals("Photo Frame:40x30", Phone.waitFor(PreviewCanvas.class).getTitle());
    }

    /** The colour the preview paints at its centre when the system repaints just that pixel. */
    static int paintedAtCentre(PreviewCanvas preview) {
        int x = preview.getWidth() / 2;
        int y = preview.getHeight() / 2;
        Image screen = Image.createImage(preview.getWidth(), preview.getHeight());
        Graphics g = screen.getGraphics();
        // The one-pixel clip limits paint to the centre, as a system repaint of that area would.
        g.setClip(x, y, 1, 1);
        preview.paint(g);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    /** A repaint inside the (black) picture draws it; a picture over ten times the screen's width shows too. */
    @Test
    public void previewsRepaintInsideThePictureAndShowAVeryWidePicture() throws Exception {
        openE();
        Phone.select("a.png");
        // Opaque black, because a.png is all black.
        assertEquals(0xff000000, paintedAtCentre(Phone.waitFor(PreviewCanvas.class)));
        openE();
        Phone.select("wide.png");
        // 4000 px is over ten times the screen's width.
        assertEquals("Photo Frame:4000x40", Phone.waitFor(PreviewCanvas.class).getTitle());
    }

    /** The phone's open file connections: JSR-75's connector lists them until they are closed. */
    static int openFiles() throws Exception {
        // Reflection into MicroEmulator's file connector, whose openConnection list holds the
        // connections not yet closed.
        Object connector = ImplFactory.getCGFImplementation("file:///e:/");
        java.lang.reflect.Field open = connector.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        return ((java.util.List) open.get(connector)).size();
    }

    @Test
    public void refusesAFileThatIsNotAnImage() throws Exception {
        openE();
        Phone.select("a.txt");
        Phone.waitForText("Not an image");
        Phone.press("Ok");
        Phone.waitFor(FileBrowser.class);
    }

    @Test
    public void savesThePreviewOnceUnderAName() throws Exception {
        openE();
        Phone.select("a.png");
        Phone.waitFor(PreviewCanvas.class);
        Phone.press("Save");
        Phone.press(Phone.waitFor(SaveImageForm.class), "Save");
        Phone.waitForText("saved on");
        assertArrayEquals(png, Files.readAllBytes(new File(E, "test.png").toPath()));
        Phone.press("Ok");
        // The count after the first save, used as the baseline for the refused one.
        int open = openFiles();
        Phone.press(Phone.waitFor(SaveImageForm.class), "Save");
        Phone.waitForText("File already exists.");
        // The refusal runs on another thread, so this polls for about 1 s to let its connection
        // close before comparing.
        for (int i = 0; i < 20 && openFiles() != open; i++) {
            Thread.sleep(50);
        }
        assertEquals(open, openFiles());
    }
}
