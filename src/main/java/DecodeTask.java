/*
 * Runs on a worker thread: it reads the screen's image and form through DecodeScreen's static
 * accessors, replaces the form's contents with the result or the error, and in every case ends by
 * making that form current.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Decodes the screen's image off the UI thread and shows the text, as a link, on its info form.
 */
final class DecodeTask implements Runnable {
    private final DecodeScreen screen;

    DecodeTask(DecodeScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        Form infoForm = DecodeScreen.getInfoForm(screen);
        try {
            String text = screen.decode(DecodeScreen.getImage(screen));
            infoForm.deleteAll();
            // An empty decode result means no symbol was found; a null result would throw here and
            // be handled by the catch below.
            if (text.length() == 0) {
                infoForm.append("No DataMatrix found.\n");
            } else {
                StringItem link = new StringItem("Decoded: ", text, Item.HYPERLINK);
                link.setDefaultCommand(screen.linkCommand);
                link.setItemCommandListener(DecodeScreen.getItemListener(screen));
                infoForm.append(link);
            }
            // The activation image and its command are added only when the midlet holds activation
            // info.
            if (J2MEDataMatrixMidlet.activationInfo != null) {
                infoForm.append(new ImageItem(null, J2MEDataMatrixMidlet.activationInfo.image, ImageItem.LAYOUT_CENTER, null));
                infoForm.addCommand(screen.adLinkCommand);
            }
        } catch (Exception e) {
            infoForm.deleteAll();
            infoForm.append("Error - Exception:\n" + e.toString());
        }
        DecodeScreen.getDisplay(screen).setCurrent(infoForm);
    }
}
