import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/** The jobs that reach the web, the MMS network and the camera, through their stand-ins. */
public class StandInTest {
    private static final String SAMPLE = "http://www.dmcode.example/DataMatrix/sample.png";
    /**
     * The main list, made current again by open so each test starts there whatever screen the
     * previous test left.
     */
    private static Displayable home;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        home = Phone.waitForTitle("OPTIONS");
    }

    /** From the main list, selects entry, and then decodeEntry on the decode list. */
    private static void open(String entry, String decodeEntry) throws Exception {
        J2MEDataMatrixMidlet.display.setCurrent(home);
        Phone.waitForTitle("OPTIONS");
        Phone.select(entry);
        // Null skips the decode list, for entries such as DM Receive that lead straight to their
        // own screen.
        if (decodeEntry != null) {
            Phone.waitForTitle("DECODE OPTIONS");
            Phone.select(decodeEntry);
        }
    }

    /** From Http: a key press on the form as it opens reaches the phone; then loads url. */
    private static void load(String url) throws Exception {
        open("DM Decode", "From Http");
        HttpImageForm form = Phone.waitFor(HttpImageForm.class);
        Phone.key(Canvas.KEY_NUM1);
        ((TextField) form.get(0)).setString(url);
        Phone.press("Load");
    }

    /** DM Receive: the receive screen, waiting. */
    private static void receive() throws Exception {
        open("DM Receive", null);
        Phone.waitForText("Waiting for MMS-ApplicationID");
    }

    /** Uploads the preview that shows, and returns the bytes the web stand-in stored. */
    private static byte[] upload() throws Exception {
        Phone.waitFor(PreviewCanvas.class);
        Phone.press("Upload");
        Phone.waitFor(ImageUploadForm.class);
        Phone.press("Upload");
        String answer = Phone.waitForText("Stored ");
        // The answer reads "Stored name, N bytes". For "Stored upload42.png, 900 bytes", the text
        // from after "Stored " up to the comma gives upload42.png, read from the uploads folder.
        return Files.readAllBytes(new File(Phone.UPLOADS, answer.substring("Stored ".length(), answer.indexOf(','))).toPath());
    }

    @Test
    public void uploadShowsTheAnswerAndStoresThePreviewsBytes() throws Exception {
        load(SAMPLE);
        // The expected bytes are the served file itself, so the upload must carry the previewed
        // picture unchanged.
        assertArrayEquals(Files.readAllBytes(new File(Phone.ROOT, "stubs/web/DataMatrix/sample.png").toPath()), upload());
    }

    /** A demo picture of more than 2048 bytes (the camera's JPEG, as a resource) is uploaded whole. */
    @Test
    public void aLargeDemoPictureIsUploadedWhole() throws Exception {
        File picture = new File(Phone.ROOT, "stubs/camera.jpg");
        // Copying the picture next to the compiled test class makes it the classpath resource
        // /camera.jpg, the name then appended to the demo list and selected.
        Files.copy(picture.toPath(), new File(StandInTest.class.getResource("/StandInTest.class").toURI()).toPath()
            .resolveSibling("camera.jpg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        open("DM Decode", "Demo");
        ((javax.microedition.lcdui.List) Phone.waitForTitle("DemoImages")).append("/camera.jpg", null);
        Phone.select("/camera.jpg");
        assertArrayEquals(Files.readAllBytes(picture.toPath()), upload());
    }

    @Test
    public void onACldc10PhoneDecodeUploadsAndShowsTheServersReading() throws Exception {
        // Restored to CLDC-1.1 in finally so that later tests, on the same phone, see the usual
        // configuration even if this one fails.
        MIDletSystemProperties.setProperty("microedition.configuration", "CLDC-1.0");
        try {
            open("DM Decode", "Demo");
            Phone.select("/demo/phone.png");
            Phone.waitFor(PreviewCanvas.class);
            Phone.press("Decode");
            Phone.waitFor(ImageUploadForm.class);
            Phone.press("Upload");
            Phone.waitForText("tel:+15550001234");
        } finally {
            MIDletSystemProperties.setProperty("microedition.configuration", "CLDC-1.1");
        }
    }

    @Test
    public void aMissingFileAndANonImageReachTheInfoForm() throws Exception {
        load("http://www.dmcode.example/DataMatrix/missing.png");
        Phone.waitForText("HTTP Response Code = 404");
        load("http://www.dmcode.example/README.txt");
        // README.txt is served as text/plain, the type guessed from its name.
        Phone.waitForText("Expecting image, received text/plain");
    }

    @Test
    public void aSentImageArrivesAtTheReceiveScreenWithItsSubject() throws Exception {
        // The receive screen is opened first so a connection is listening for the appId when the
        // message is sent.
        receive();
        load(SAMPLE);
        Phone.waitFor(PreviewCanvas.class);
        Phone.press("Send");
        ((TextField) Phone.waitFor(SendImageForm.class).get(2)).setString("mms://555-0001");
        Phone.press("Send");
        // This address is refused. After Ok the flow returns to the preview, and the second Send
        // keeps the form's own number.
        Phone.waitForText("Invalid phone number");
        Phone.press("Ok");
        Phone.waitFor(PreviewCanvas.class);
        Phone.press("Send");
        Phone.waitFor(SendImageForm.class);
        Phone.press("Send");
        Phone.waitForTitle("From: +5550001 Sub: My DataMatrix");
    }

    @Test
    public void setAddressRefusesOtherSchemesAndEmptyNumbers() {
        String[] refused = {"tel:+5550001", "mms://"};
        for (int i = 0; i < refused.length; i++) {
            try {
                new MmsMessage().setAddress(refused[i]);
                fail(refused[i]);
            } catch (IllegalArgumentException e) {
                assertEquals("Invalid phone number", e.getMessage());
            }
        }
    }

    /** Sends one .rgb part, as MmsSendThread sends. */
    private static void sendRgb(byte[] modules, String subject) throws Exception {
        MessageConnection c = (MessageConnection) Connector.open("mms://+5550001:" + J2MEDataMatrixMidlet.appId);
        MultipartMessage m = (MultipartMessage) c.newMessage("multipart");
        m.addMessagePart(new MessagePart(modules, 0, modules.length, "application/octet-stream", "id0", ".rgb", null));
        m.setSubject(subject);
        c.send(m);
        c.close();
    }

    @Test
    public void rgbModulesShowOnlyWith841Bytes() throws Exception {
        receive();
        sendRgb(new byte[842], "842");
        // Nothing changes on screen when the message is ignored, so a fixed pause lets the
        // receiver handle it before the title is checked.
        Thread.sleep(1000);
        assertEquals("MMS ReceiveDataMatrix", Phone.current().getTitle());
        byte[] modules = new byte[841];
        modules[30] = 1;
        sendRgb(modules, "841");
        Phone.waitForTitle("From: +5550001 Sub: 841");
    }

    @Test
    public void aCameraCaptureGivesAPreview() throws Exception {
        open("DM Decode", "From Camera");
        Phone.waitForTitle("select encoding");
        Phone.select("encoding=jpeg");
        Phone.waitFor(CameraForm.class);
        Phone.press("Capture");
        assertEquals("Photo Frame:320x240", Phone.waitFor(PreviewCanvas.class).getTitle());
    }
}
