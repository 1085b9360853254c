/*
 * Lets the user pick a bundled demo image and starts loading it in the background. The constructor
 * builds a list of six names read from application properties and shows that list, not this form.
 * Choosing an entry whose path starts with "/" swaps to an info form with a wait message and
 * starts an ImageLoadTask thread. Ok on the info form goes back to the list, and Back on the list
 * goes to the caller's screen. The static getters and setters let that task read and store the
 * form's private fields.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class DemoImageForm extends Form
  implements CommandListener
{
  private Displayable previousDisplayable;
  private Command backCommand;
  private Command loadCommand;
  private Command okCommand;
  private Display display;
  private List demoList;
  private Form infoForm;
  private PreviewCanvas loader;
  private String selectedPath;
  private Image image;
  private J2MEDataMatrixMidlet midlet;

  public DemoImageForm(J2MEDataMatrixMidlet midlet, Displayable previousDisplayable)
  {
    super("Demo Decode DataMatrix - ");
    this.backCommand = new Command("Back", Command.BACK, 1);

    // Load is typed BACK like Back, so the device may place it like a back key; commandAction
    // tells the two apart only by object identity.
    this.loadCommand = new Command("Load", Command.BACK, 2);

    this.okCommand = new Command("Ok", Command.OK, 3);

    this.previousDisplayable = previousDisplayable;
    this.midlet = midlet;
    // The display comes from the midlet's static field, which startApp fills, so the midlet must
    // already have started.
    this.display = J2MEDataMatrixMidlet.display;

    buildDemoList();
    this.infoForm = new Form("INFO");

    this.infoForm.addCommand(this.okCommand);
    this.infoForm.setCommandListener(this);

    // The list is made current here, so this Form itself is never shown by its own constructor.
    this.display.setCurrent(this.demoList);
  }

  public final void commandAction(Command cmd, Displayable disp)
  {
    if (cmd == this.backCommand) {
      this.display.setCurrent(this.previousDisplayable);
    } else if ((cmd == List.SELECT_COMMAND) || (cmd == this.loadCommand))
    {
      this.selectedPath = this.demoList.getString(this.demoList.getSelectedIndex());

      // A null entry falls back to the list's first string.
      if (this.selectedPath == null) {
        this.selectedPath = this.demoList.getString(0);
      }
      // Only paths beginning with "/" start a load; any other selection is silently ignored and
      // the list stays on screen.
      if (this.selectedPath.toLowerCase().startsWith("/")) {
        this.infoForm.deleteAll();
        this.infoForm.append("Loading, please wait... \n");
        this.display.setCurrent(this.infoForm);

        // The load runs on its own thread so commandAction returns at once while the wait message
        // is displayed.
        Thread t = new Thread(new ImageLoadTask(this));
        t.start();
      }
    } else if (cmd == this.okCommand)
      this.display.setCurrent(this.demoList);
  }

  private void buildDemoList()
  {
    this.demoList = new List("DemoImages", List.IMPLICIT);

    this.demoList.addCommand(this.backCommand);

    this.demoList.addCommand(this.loadCommand);
    this.demoList.setCommandListener(this);

    // The keys run from DemoImage-0 to DemoImage-5; for i = 2 the key is "DemoImage-2", and its
    // property value becomes the list text.
    for (int i = 0; i < 6; i++) {
      String key = new StringBuffer().append("DemoImage-").append(i).toString();
      String value = this.midlet.getAppProperty(key);

      this.demoList.append(value, null);
    }
  }

  /**
   * Static getters and setters give ImageLoadTask access to the private fields; each setter
   * returns the value it stored.
   */
  static Image setImage(DemoImageForm form, Image image) {
    return form.image = image;
  }

  static String getSelectedPath(DemoImageForm form) {
    return form.selectedPath;
  }

  static J2MEDataMatrixMidlet getMidlet(DemoImageForm form) {
    return form.midlet;
  }

  static PreviewCanvas setLoader(DemoImageForm form, PreviewCanvas loader) {
    return form.loader = loader;
  }

  static List getDemoList(DemoImageForm form) {
    return form.demoList;
  }

  static Image getImage(DemoImageForm form) {
    return form.image;
  }

  static PreviewCanvas getLoader(DemoImageForm form) {
    return form.loader;
  }

  static Display getDisplay(DemoImageForm form) {
    return form.display;
  }

  static Form getInfoForm(DemoImageForm form) {
    return form.infoForm;
  }
}
