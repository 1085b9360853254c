final class FileOpenTask implements Runnable {
    private final String path;
    private final FileBrowser browser;

    FileOpenTask(FileBrowser browser, String path) {
        this.browser = browser;
        this.path = path;
    }

    public final void run() {
        String p = path;
        if ((p.endsWith("/")) || (p.equals(".."))) {
            this.browser.openDirectory(p);
        } else {
            this.browser.openFile(p);
        }
    }
}
