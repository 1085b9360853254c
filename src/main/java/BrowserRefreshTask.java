/**
 * Runnable that calls FileBrowser.refreshList on the browser it was given, so the refresh can run
 * on whatever thread executes it.
 */
final class BrowserRefreshTask implements Runnable {
    private final FileBrowser browser;

    BrowserRefreshTask(FileBrowser browser) {
        this.browser = browser;
    }

    public final void run() {
        FileBrowser.refreshList(this.browser);
    }
}
