import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MidletTest {
    /** On a fresh record store the start shows the main list; About and JavaSetting open their forms. */
    @Test
    public void startShowsTheMainListAndItsForms() throws Exception {
        Phone.start();
        // The main list shows its entries in this order, one per line.
        assertEquals("DM Encode\nDM Decode\nDM Receive\nAbout\nJavaSetting\n", Phone.waitForText("JavaSetting"));
        Phone.select("About");
        assertTrue(Phone.waitForText("Mobile Info").indexOf("capture://image") >= 0);
        Phone.press("Back");
        Phone.select("JavaSetting");
        // The configuration shown is the one Phone.start sets, CLDC-1.1.
        assertTrue(Phone.waitForText("Configuration: CLDC-1.1").indexOf("JSR75: 1.0") >= 0);
    }
}
