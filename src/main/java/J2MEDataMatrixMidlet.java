/*
 * Entry MIDlet for the DataMatrix tool. It builds the main and decode menus and shows or hides
 * optional entries based on system properties. It publishes the Display and the instance in static
 * fields that other screens read. startApp asks AdLoader for a trial status and then shows the
 * main menu or an activation form. On the first passing start it also schedules a RefreshTask on
 * the timer. The two commandAction overloads route menu choices to the encode, decode, receive,
 * about and settings screens. They also handle the link, exit and activation commands. The
 * getSystemInfo and getMediaInfo helpers collect device details as text.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class J2MEDataMatrixMidlet extends MIDlet implements CommandListener, ItemCommandListener {

    public J2MEDataMatrixMidlet() {
        // Publishes this instance in the static midlet field so other classes can reach it.
        midlet = this;

        // Any exception in this block is caught and dropped, so construction never fails, but
        // every statement after the throwing one is skipped.
        try {
            //initialize icons
            Image open_image = Image.createImage("/icons/command.png");
            Image setting_image = Image.createImage("/icons/setting.png");
            Image demo_image = Image.createImage("/icons/demo.png");
            Image about_image = Image.createImage("/icons/about.png");

            // This property is non-null only when the FileConnection API is present; it decides
            // whether the decode menu offers "From File".
            String jsr75 = System.getProperty("microedition.io.file.FileConnection.version");
            // A non-null MMS property adds "DM Receive", so the main menu has four or five
            // entries.
            String jsr205 = System.getProperty("wireless.messaging.mms.mmsc");

            mainSelectCommand = new Command("Select", Command.ITEM, 1);
            mainList = new List("OPTIONS", List.IMPLICIT);
            mainList.append("DM Encode", open_image);
            mainList.append("DM Decode", open_image);

            if (jsr205 != null) {
                mainList.append("DM Receive", open_image);
            }
            mainList.append("About", about_image);
            mainList.append("JavaSetting", setting_image);

            // With a select command set, choosing an item fires mainSelectCommand, which
            // commandAction matches, instead of List.SELECT_COMMAND.
            mainList.setSelectCommand(mainSelectCommand);
            mainList.setCommandListener(this);
            mainList.addCommand(mainSelectCommand);
            mainList.addCommand(exitCommand);

            decodeSelectCommand = new Command("Select", Command.ITEM, 1);
            decodeList = new List("DECODE OPTIONS", List.IMPLICIT);
            if (jsr75 != null) {
                decodeList.append("From File", open_image);
            }
            decodeList.append("From Http", open_image);
            decodeList.append("From Camera", open_image);
            decodeList.append("Demo", demo_image);

            decodeList.setSelectCommand(decodeSelectCommand);
            decodeList.setCommandListener(this);
            decodeList.addCommand(backCommand);
            decodeList.addCommand(decodeSelectCommand);

            appId = getAppProperty("MMS-ApplicationID");

        } catch (Exception e) {
        }
    }

    public void startApp() {
        // The Display is fetched only when the field is null; destroyApp clears it.
        if (display == null) {
            display = Display.getDisplay(this);
        }

        // The status is kept in the static pid; the activation form shows it and the expected
        // activation code is derived from it.
        pid = AdLoader.checkTrialStatus(true);
        if (pid == "OK" || pid == "TRIAL") {
            //schedule the refresh task once, after delayMs
            if (activationInfo == null) {
                AdLoader.checkTrialStatus(false);
                activationInfo = AdLoader.getAd();
                // A single run of RefreshTask after delayMs, which is 30000 ms or 30 seconds.
                timer.schedule(new RefreshTask(this), delayMs);
            }
            display.setCurrent(mainList);
        } else {
            activationInfo = AdLoader.getAd();
            activationForm = new Form("Activation");
            if (activationInfo != null) {
                // The ad image is a hyperlink whose default command, adLinkCommand, reaches
                // commandAction(Command, Item).
                ImageItem ii = new ImageItem(null, activationInfo.image, ImageItem.LAYOUT_CENTER, null, ImageItem.HYPERLINK);
                ii.setItemCommandListener(this);
                ii.setDefaultCommand(adLinkCommand);
                activationForm.append(ii);
            }

            // A numeric field limited to eight characters, matching the length check in
            // commandAction.
            activationField = new TextField("Activation Code: ", "", 8, TextField.NUMERIC);
            activationForm.append(activationField);
            activationForm.append(new StringItem(null, "PID: " + pid + "\n"));
            activationForm.append("Like this product? Buy the activation code $1.99 from http://www.dmcode.example");
            activationForm.addCommand(activateCommand);
            activationForm.addCommand(exitCommand);
            activationForm.setCommandListener(this);
            display.setCurrent(activationForm);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        display = null;
    }

    /**
     * Handles item commands: both links open a URL through platformRequest and then end the
     * MIDlet, and exceptions are ignored so the exit still happens.
     */
    public void commandAction(Command c, Item item) {
        if (c == linkCommand) {
            try {
                platformRequest("http://www.dmcode.example");
            } catch (Exception e) {
            }
            destroyApp(true);
            notifyDestroyed();
        }else if(c== adLinkCommand){
            try {
                // The trial is reset before the ad URL is requested.
                AdLoader.resetTrial();
                platformRequest(activationInfo.url);
            } catch (Exception e) {
            }
            destroyApp(true);
            notifyDestroyed();
        }

    }

    /**
     * Dispatches screen commands; the text of the selected menu entry decides which screen is
     * shown.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == mainSelectCommand) {
            String option = mainList.getString(mainList.getSelectedIndex());
            if (option == "DM Encode") {
                // EncodeForm is created once and reused, so its contents survive between visits.
                if (encodeForm == null) {
                    encodeForm = new EncodeForm(mainList);
                }
                display.setCurrent(encodeForm);
            } else if (option == "DM Decode") {
                display.setCurrent(decodeList);
            } else if (option == "DM Receive") {
                // A new receive screen is built on every choice and is not made current here.
                receiveForm = new MmsReceiveScreen(mainList);
            } else if (option == "About") {
                Form frmAbout = new Form("About");
                StringItem line = new StringItem(" J2ME DataMatrix v1.5 ", null);
                line.setLayout(Item.LAYOUT_CENTER);
                frmAbout.append(line);
                frmAbout.append(new StringItem("Author: ", "Jane Doe"));
                frmAbout.append(new StringItem("Date: ", "June 30, 2007\n"));
                StringItem link = new StringItem(null, "http://www.dmcode.example\n", StringItem.HYPERLINK);
                link.setItemCommandListener(this);
                link.setDefaultCommand(linkCommand);
                frmAbout.append(link);
                frmAbout.append(new StringItem(null, "=================\n"));

                // The About form also lists the media content types, protocols and camera support
                // that getMediaInfo probes.
                frmAbout.append(new StringItem("Mobile Info:\n", J2MEDataMatrixMidlet.getMediaInfo()));
                frmAbout.addCommand(backCommand);


                frmAbout.setCommandListener(this);
                display.setCurrent(frmAbout);
            } else if (option == "JavaSetting") {
                Form frmSetting = new Form("JavaSetting");
                StringItem item1 = new StringItem(J2MEDataMatrixMidlet.getSystemInfo(), null);
                frmSetting.append(item1);
                frmSetting.addCommand(backCommand);
                frmSetting.setCommandListener(this);
                display.setCurrent(frmSetting);
            }
        } else if (c == decodeSelectCommand) {
            String option = decodeList.getString(decodeList.getSelectedIndex());
            if (option == "From File") {
                // A new FileBrowser is made each time, unlike httpForm, which is cached and
                // reused.
                fileBrowser = new FileBrowser(decodeList);
                display.setCurrent(fileBrowser);
            } else if (option == "From Http") {

                if (httpForm == null) {
                    httpForm = new HttpImageForm(decodeList);
                }
                display.setCurrent(httpForm);

            } else if (option == "From Camera") {
                // The camera and demo screens are built without a stored reference;
                // DemoImageForm's constructor makes its own list current.
                new CameraForm(decodeList);
            } else if (option == "Demo") {
                new DemoImageForm(this, decodeList);
            }
        } else if (c == backCommand) {
            display.setCurrent(mainList);
        } else if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (c == activateCommand) {
            // size() counts the typed characters, so anything other than exactly eight digits gets
            // a three-second error alert.
            if (activationField.size() != 8) {
                Alert al = new Alert("Activation Code", "Activation Code should be 8 digits", null, AlertType.ERROR);
                al.setTimeout(3000);
                display.setCurrent(al);
                return;
            }
            boolean valid = false;
            String code = activationField.getString();

            // The expected code is derived from pid; a match saves pid, the code and 50 through
            // AdLoader.saveRecord.
            String activationCode = AdLoader.toDigitString(pid);


            if (code.equals(activationCode)) {
                valid = true;
                AdLoader.saveRecord(pid, activationCode, 50);
            }
            if (valid == true) {
                display.setCurrent(mainList);
            } else {
                Alert al = new Alert("Activation Code", "Invalid activation code", null, AlertType.ERROR);
                al.setTimeout(2000);
                display.setCurrent(al);
            }
        }
    }

    /**
     * Builds a text report of configuration, memory and optional-API properties; a missing
     * property shows as "null". The report is also printed to standard output.
     */
    private static String getSystemInfo() {

        String defaultConfiguration = System.getProperty("microedition.configuration");
        String defaultProfiles = System.getProperty("microedition.profiles");
        String platform_version = System.getProperty("microedition.platform");
        String encoding = System.getProperty("microedition.encoding");
        String local = System.getProperty("microedition.locale");
        String jsr75 = System.getProperty("microedition.io.file.FileConnection.version");
        String jsr120 = System.getProperty("wireless.messaging.sms.smsc");
        String jsr135 = System.getProperty("microedition.media.version");
        String jsr177 = System.getProperty("microedition.smartcardslots");
        String jsr179 = System.getProperty("microedition.location.version");
        String jsr180 = System.getProperty("microedition.sip.version");
        String jsr184 = System.getProperty("microedition.m3g.version");
        String jsr185 = System.getProperty("microedition.jtwi.version");
        String jsr205 = System.getProperty("wireless.messaging.mms.mmsc");
        String jsr211 = System.getProperty("CHAPI-Version");
        String jsr257 = System.getProperty("microedition.contactless.version");

        // Bluetooth support is found by class lookup; the report shows "1.0" if the class loads
        // and the text "null" if it does not.
        String jsr82 = "1.0";
        try {
            Class.forName("javax.bluetooth.LocalDevice");
        } catch (ClassNotFoundException cnfe) {
            jsr82 = "null";
        }
        long tmem = Runtime.getRuntime().totalMemory();
        long fmem = Runtime.getRuntime().freeMemory();

        String sysinfo = "TotalMemory: " + tmem + " bytes\nFreeMemory: " + fmem + " bytes\n"
                + "Profile: " + defaultProfiles + "\n"
                + "Encoding: " + encoding + "\n"
                + "Configuration: " + defaultConfiguration + "\n"
                + "JSR75: " + jsr75 + "\n"
                + "JSR82: " + jsr82 + "\n"
                + "JSR118: " + local + "\n"
                + "JSR120sms: " + jsr120 + "\n"
                + "JSR135: " + jsr135 + "\n"
                + "JSR139: " + platform_version + "\n"
                + "JSR177: " + jsr177 + "\n"
                + "JSR179: " + jsr179 + "\n"
                + "JSR180: " + jsr180 + "\n"
                + "JSR184: " + jsr184 + "\n"
                + "JSR185: " + jsr185 + "\n"
                + "JSR205mms: " + jsr205 + "\n"
                + "JSR211: " + jsr211 + "\n"
                + "JSR257: " + jsr257 + "\n";

        System.out.println(sysinfo);

        return sysinfo;
    }

    private static String getMediaInfo() {

        StringBuffer sb = new StringBuffer();

        sb.append("getSupportedContentTypes:\n");
        // A null argument asks for the types of all protocols.
        String[] ct = Manager.getSupportedContentTypes(null);
        for (int x = 0; x < ct.length; x++) {
            sb.append(ct[x] + " ");
        }

        sb.append("\ngetSupportedProtocols:\n");
        String[] pt = Manager.getSupportedProtocols(null);
        for (int x = 0; x < pt.length; x++) {
            sb.append(pt[x] + " ");
        }


        sb.append("\nmicroedition.platform:\n");
        String platform_version = System.getProperty("microedition.platform");
        sb.append(platform_version + "\n");
        // This first value is overwritten in both the try and the catch branch.
        String suport_flag = "capture://image is supported.\n";
        try {
            // probe for camera snapshot support
            Player camera = Manager.createPlayer("capture://image");
            suport_flag = "capture://image is supported.\n";
            camera.close();
        } catch (Exception e) {
            // The video probe result is appended before this flag, so in the output the video line
            // comes before the image line.
            suport_flag = "capture://image is not supported.\n";
            try {
                Player camera = Manager.createPlayer("capture://video");
                camera.close();
                sb.append("capture://video is supported.\n");
            } catch (Exception ex) {
                sb.append("capture://video is not supported.\n");
            }
        }
        sb.append(suport_flag);
        return sb.toString();
    }
    public static Display display;
    public static String appId;
    private static String pid;
    public static MIDlet midlet;
    private List mainList;
    private List decodeList;
    private Form activationForm;
    private FileBrowser fileBrowser;
    private EncodeForm encodeForm;
    private HttpImageForm httpForm;
    private MmsReceiveScreen receiveForm;
    private Command mainSelectCommand;
    private Command decodeSelectCommand;
    private TextField activationField;
    /**
     * Filled by startApp from AdLoader.getAd; its image and url feed the activation form and the
     * ad link.
     */
    public static LabeledImage activationInfo = null;
    private Command adLinkCommand = new Command("AdLink", Command.ITEM, 2);
    private Command activateCommand = new Command("Activate", Command.ITEM, 2);
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Command linkCommand = new Command("Link", Command.ITEM, 2);

    /**
     * The timer and delay are reachable through the static getTimer and getDelayMs.
     */
    private Timer timer = new Timer();
    private int delayMs = 30000;

    static int getDelayMs(J2MEDataMatrixMidlet p) {
        return p.delayMs;
    }

    static Timer getTimer(J2MEDataMatrixMidlet p) {
        return p.timer;
    }
}
