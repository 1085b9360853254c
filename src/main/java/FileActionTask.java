/**
 * Runnable that calls FileBrowser.handleFile later, with the path and size-prompt flag captured
 * when it was built, so the work can run on its own thread.
 */
final class FileActionTask
  implements Runnable
{
  private final String path;
  private final boolean sizePrompt;
  private final FileBrowser browser;

  FileActionTask(FileBrowser fileBrowser, String path, boolean sizePrompt)
  {
    this.browser = fileBrowser;
    this.path = path;
    this.sizePrompt = sizePrompt;
  }

  public final void run() {
    this.browser.handleFile(this.path, this.sizePrompt);
  }
}
