import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * JSR-75 file browser: lists the roots, then a directory's folders (ending in "/") and files with
 * ".." to go up, and opens a chosen PNG or JPEG image in a preview. Each step runs on its own
 * thread (BrowserRefreshTask, FileOpenTask, FileActionTask, FileLoadTask).
 */
public final class FileBrowser extends List implements CommandListener {
    private Displayable previous;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command okCommand = new Command("Ok", Command.OK, 3);
    private Form infoForm;
    /** The current directory, such as "e:/folder/"; empty for the list of roots. */
    private String currentDir = "";

    /**
     * The first listing runs on its own thread, like every later step, so file system access stays
     * off the thread that calls commandAction. The list starts empty until that thread fills it.
     */
    FileBrowser(Displayable previous) {
        super("Files", List.IMPLICIT);
        this.previous = previous;

        infoForm = new Form("INFO");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);

        addCommand(backCommand);
        setCommandListener(this);
        new Thread(new BrowserRefreshTask(this)).start();
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == List.SELECT_COMMAND) {
            // In an IMPLICIT list a selection arrives as SELECT_COMMAND. The entry's own text is
            // passed on: a root, a folder ending in "/", "..", or a file name.
            new Thread(new FileOpenTask(this, getString(getSelectedIndex()))).start();
        } else if (cmd == backCommand) {
            // Back leaves currentDir as it is, so opening the browser again shows the same folder.
            J2MEDataMatrixMidlet.display.setCurrent(previous);
        } else if (cmd == okCommand) {
            // Ok on the info form returns to this list, whose entries were left unchanged.
            J2MEDataMatrixMidlet.display.setCurrent(this);
        }
    }

    /** Lists the browser's current directory, or the roots, with ".." inside a directory. */
    static void refreshList(FileBrowser browser) {
        try {
            Vector entries = new Vector();
            if (browser.currentDir.length() == 0) {
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    entries.addElement(roots.nextElement());
                }
            } else {
                FileConnection dir = (FileConnection) Connector.open("file:///" + browser.currentDir, Connector.READ);
                Enumeration names = dir.list();
                // ".." is added only inside a directory, as the first entry. The roots get no
                // parent entry.
                entries.addElement("..");
                while (names.hasMoreElements()) {
                    entries.addElement(names.nextElement());
                }
                dir.close();
            }
            // The old entries are cleared only after the listing succeeded, so on IOException the
            // previous list stays.
            browser.deleteAll();
            for (int i = 0; i < entries.size(); i++) {
                browser.append((String) entries.elementAt(i), null);
            }
        } catch (IOException e) {
            browser.showInfo("Error - IOException:\n" + e.toString());
        }
    }

    /** Enters the folder path (a name ending in "/") or goes up for "..", then refreshes the list. */
    void openDirectory(String path) {
        if (path.equals("..")) {
            // "e:/folder/" goes up to "e:/", and "e:/" to the roots.
            currentDir = currentDir.substring(0, currentDir.lastIndexOf('/', currentDir.length() - 2) + 1);
        } else {
            // Roots and folder names end in "/", so currentDir keeps ending in "/" and a file name
            // can be appended directly.
            currentDir += path;
        }
        new Thread(new BrowserRefreshTask(this)).start();
    }

    /** Checks the file path of the current directory, with the memory check, before loading it. */
    void openFile(String path) {
        new Thread(new FileActionTask(this, currentDir + path, true)).start();
    }

    /**
     * Loads the file path (such as "e:/a.png") if it is an image by its extension and, with
     * sizePrompt, fits in the free memory; otherwise says why not on the info form.
     */
    void handleFile(String path, boolean sizePrompt) {
        // The check ignores case, so "A.PNG" passes, but a ".jpeg" name is refused.
        String name = path.toLowerCase();
        if (!name.endsWith(".png") && !name.endsWith(".jpg")) {
            showInfo("Not an image (.png, .jpg):\n" + path);
            return;
        }
        if (sizePrompt) {
            try {
                FileConnection file = (FileConnection) Connector.open("file:///" + path, Connector.READ);
                long size = file.fileSize();
                file.close();
                // loadFile reads the whole file into one array of this size, so the file's size is
                // compared with the free heap.
                if (size > Runtime.getRuntime().freeMemory()) {
                    showInfo("File size exceeds available memory: " + size);
                    return;
                }
            } catch (IOException e) {
                showInfo("Error - IOException:\n" + e.toString());
                return;
            }
        }
        new Thread(new FileLoadTask(this, path)).start();
    }

    /** Reads the file path and shows it in a preview, which returns to this list. */
    void loadFile(String path) {
        try {
            FileConnection file = (FileConnection) Connector.open("file:///" + path, Connector.READ);
            // The whole file is read into memory at once. readFully blocks until the array is full
            // or throws if the stream ends early.
            byte[] data = new byte[(int) file.fileSize()];
            DataInputStream in = file.openDataInputStream();
            in.readFully(data);
            in.close();
            file.close();

            // handleFile lets only these two extensions through, so any name not ending in ".png"
            // here ends in ".jpg".
            String extension = path.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
            // The preview gets the original bytes as well as the decoded image.
            new PreviewCanvas(2, data, extension, this, null).showImage(Image.createImage(data, 0, data.length), null);
        } catch (Exception e) {
            // Also a file that is not a valid image: createImage throws IllegalArgumentException.
            showInfo("Error - Exception:\n" + e.toString());
        }
    }

    /**
     * Each message replaces the previous one, and Ok on this form returns to the list.
     */
    private void showInfo(String text) {
        infoForm.deleteAll();
        infoForm.append(text);
        J2MEDataMatrixMidlet.display.setCurrent(infoForm);
    }
}
