import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileBrowserTest {
    static final File E = new File(System.getProperty("user.home"), ".microemulator/filesystem/e:");
    static Displayable decodeList;
    static byte[] png;

    @BeforeClass
    public static void start() throws Exception {
        new File(E, "dir").mkdirs();
        new File(E, "test.png").delete();
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(E, "a.png"));
        ImageIO.write(image, "jpg", new File(E, "dir/b.jpg"));
        Files.write(new File(E, "a.txt").toPath(), "text".getBytes());
        png = Files.readAllBytes(new File(E, "a.png").toPath());
        Phone.start();
        Phone.select("DM Decode");
        decodeList = Phone.waitForTitle("DECODE OPTIONS");
    }

    /** Opens From File and goes into e:/. */
    static void openE() throws Exception {
        J2MEDataMatrixMidlet.display.setCurrent(decodeList);
        Phone.waitForTitle("DECODE OPTIONS");
        Phone.select("From File");
        Phone.waitForText("e:/");
        Phone.select("e:/");
        Phone.waitForText("a.txt");
    }

    @Test
    public void browsesFromTheRootsIntoAFolderAndUpToImagePreviews() throws Exception {
        openE();
        Phone.select("dir/");
        Phone.waitForText("b.jpg");
        Phone.select("b.jpg");
        Phone.waitFor(PreviewCanvas.class);
        Phone.press("Back");
        Phone.waitFor(FileBrowser.class);
        Phone.select("..");
        Phone.waitForText("a.png");
        Phone.select("a.png");
        assertEquals("Photo Frame:40x30", Phone.waitFor(PreviewCanvas.class).getTitle());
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
        Phone.press(Phone.waitFor(SaveImageForm.class), "Save");
        Phone.waitForText("File already exists.");
    }
}
