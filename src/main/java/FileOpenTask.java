/**
 * Runnable that sends a path to FileBrowser: a path ending in "/" or equal to ".." goes to
 * openDirectory, and every other path goes to openFile.
 */
final class FileOpenTask implements Runnable {
    private final String path;
    private final FileBrowser browser;

    FileOpenTask(FileBrowser browser, String path) {
        this.browser = browser;
        this.path = path;
    }

    public final void run() {
        if ((path.endsWith("/")) || (path.equals(".."))) {
            this.browser.openDirectory(path);
        } else {
            this.browser.openFile(path);
        }
    }
}
