import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless phone, in this JVM, with the settings
 * of the project's phone/ home, and presses its commands as a user would.
 */
final class Phone {
    static final File ROOT = new File(System.getProperty("user.dir"));
    /** Where the web stand-in stores uploads. */
    static final File UPLOADS = new File(System.getProperty("user.home"), "uploads");

    private static boolean started;

    /** Starts the MIDlet once in this JVM, on a fresh (in-memory) record store; returns once the first screen shows. */
    static void start() throws Exception {
        // Later calls return at once, so all tests in a JVM share one MIDlet and whatever screen
        // the previous test left.
        if (started) {
            return;
        }
        started = true;
        // The phone's files: a copy of phone/files at JSR-75's default root under user.home.
        copy(new File(ROOT, "phone/files"), new File(System.getProperty("user.home"), ".microemulator/filesystem"));
        // The web stand-in as the phone's HTTP proxy, and the camera's picture, as the start sets them.
        int port = standin.WebServer.start(0, new File(ROOT, "stubs/web"), UPLOADS).getAddress().getPort();
        // All of the phone's HTTP goes through the local web server as a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("camera.picture", new File(ROOT, "stubs/camera.jpg").getPath());
        MIDletSystemProperties.setProperty("microedition.configuration", "CLDC-1.1");
        MIDletSystemProperties.setProperty("wireless.messaging.mms.mmsc", "mms://localhost");
        MIDletSystemProperties.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
        // "--appclassloader system" loads the MIDlet with this JVM's class loader, so tests can
        // reach its static fields such as J2MEDataMatrixMidlet.display.
        Headless.main(new String[] {"--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FileSystem",
            "--propertiesjad", new File(ROOT, "src/main/jad/MANIFEST.MF").getPath(), "J2MEDataMatrixMidlet"});
        // Any displayable counts, since the first screen is enough to know the MIDlet is up.
        waitFor(Displayable.class);
    }

    static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++) {
                copy(new File(from, names[i]), new File(to, names[i]));
            }
        } else if (from.isFile()) {
            // Existing files are overwritten and reset to phone/files. Files absent from
            // phone/files are kept.
            java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static Displayable current() {
        // display is null until the MIDlet sets it, and that counts as no screen.
        return J2MEDataMatrixMidlet.display == null ? null : J2MEDataMatrixMidlet.display.getCurrent();
    }

    /** Waits up to 20 s until the current screen is of type, and returns it. */
    static <T> T waitFor(Class<T> type) throws Exception {
        // 400 tries of 50 ms each give 20 s.
        for (int i = 0; i < 400; i++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown; current: " + describe(current()));
    }

    /** Waits up to 20 s until the current screen's title is title, and returns it. */
    static Displayable waitForTitle(String title) throws Exception {
        for (int i = 0; i < 400; i++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen titled " + title + "; current: " + describe(current()));
    }

    /** Waits up to 60 s until the current form's text contains part, and returns that text. */
    static String waitForText(String part) throws Exception {
        // 1200 tries of 50 ms each give 60 s.
        for (int i = 0; i < 1200; i++) {
            String text = text(current());
            // A substring match, so "e:/" also matches inside a longer entry.
            if (text.indexOf(part) >= 0) {
                return text;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no text " + part + "; current: " + describe(current()));
    }

    /** The labels and texts of a form's items, a list's entries, or an alert's text. */
    static String text(Displayable d) {
        StringBuffer sb = new StringBuffer();
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item.getLabel() != null) {
                    sb.append(item.getLabel());
                }
                // Only StringItems contribute text; other items give just their label.
                if (item instanceof StringItem) {
                    sb.append(((StringItem) item).getText());
                }
                sb.append('\n');
            }
        } else if (d instanceof Alert) {
            sb.append(((Alert) d).getString());
        } else if (d instanceof List) {
            List l = (List) d;
            for (int i = 0; i < l.size(); i++) {
                sb.append(l.getString(i)).append('\n');
            }
        }
        return sb.toString();
    }

    static String describe(Displayable d) {
        return d == null ? "nothing" : d.getClass().getSimpleName() + " '" + d.getTitle() + "' " + text(d);
    }

    /** Presses the command labelled label on the current screen. */
    static void press(String label) throws Exception {
        press(current(), label);
    }

    static void press(Displayable d, String label) throws Exception {
        // Displayable has no public way to list or fire its commands. These reflective lookups
        // rely on MicroEmulator's private getCommands and getCommandListener.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(d);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            // The first command with the label wins.
            if (c.getLabel().equals(label)) {
                fire(d, c);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    /** Presses a key on the keypad; fails if the phone's event thread doesn't get past it within 5 s. */
    static void key(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        final boolean[] past = new boolean[1];
        // callSerially runs after events already queued, so once past is set the key has been
        // handled.
        J2MEDataMatrixMidlet.display.callSerially(new Runnable() {
            public void run() {
                past[0] = true;
            }
        });
        // 100 tries of 50 ms each give 5 s.
        for (int i = 0; i < 100 && !past[0]; i++) {
            Thread.sleep(50);
        }
        if (!past[0]) {
            throw new AssertionError("the phone's event thread stopped at key " + keyCode);
        }
    }

    /** Waits for a list with the entry, selects the entry and presses the list's select command. */
    static void select(String entry) throws Exception {
        waitForText(entry);
        // If no entry equals entry exactly, the method returns without pressing anything.
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                // selCommand is MicroEmulator's List field for a select command set with
                // setSelectCommand. When it is null the default SELECT_COMMAND is fired.
                java.lang.reflect.Field select = List.class.getDeclaredField("selCommand");
                select.setAccessible(true);
                Command c = (Command) select.get(list);
                fire(list, c == null ? List.SELECT_COMMAND : c);
                return;
            }
        }
    }

    /**
     * The listener is called directly on the test's thread, not on the phone's event thread.
     */
    private static void fire(Displayable d, Command c) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(d)).commandAction(c, d);
    }
}
