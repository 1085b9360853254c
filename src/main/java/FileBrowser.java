import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** JSR-75 file browser. (Skeleton: being written.) */
public final class FileBrowser extends List {
    FileBrowser(Displayable previous) {
        super("Files", List.IMPLICIT);
    }

    static void refreshList(FileBrowser browser) {
    }

    void openDirectory(String path) {
    }

    void openFile(String path) {
    }

    void handleFile(String path, boolean sizePrompt) {
    }

    void loadFile(String path) {
    }
}
