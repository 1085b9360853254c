/**
 * Runnable that calls FileBrowser.loadFile with the path captured at construction, so the load can
 * run apart from the caller.
 */
final class FileLoadTask implements Runnable {
    private final String path;
    private final FileBrowser browser;

    FileLoadTask(FileBrowser browser, String path) {
        this.browser = browser;
        this.path = path;
    }

    public final void run() {
        this.browser.loadFile(this.path);
    }
}
