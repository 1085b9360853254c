/**
 * Runnable that shows the owner's info form with an uploading message, then calls upload with the
 * form's image data and url.
 */
final class UploadTask
    implements Runnable
{
  private final ImageUploadForm owner;

  UploadTask(ImageUploadForm form)
  {
    this.owner = form;
  }

  public final void run() {
    ImageUploadForm.getInfoForm(this.owner).deleteAll();
    ImageUploadForm.getInfoForm(this.owner).append("Uploading, please wait... \n");
    J2MEDataMatrixMidlet.display.setCurrent(ImageUploadForm.getInfoForm(this.owner));
    // The upload runs on the thread executing this task, after the wait message has been made
    // current.
    this.owner.upload(ImageUploadForm.getImageData(this.owner), this.owner.url);
  }
}
