/*
 * Checks the trial counter that the app keeps in record 1 of the record store J2MEDMCode, read
 * back by record as "licence:########-count". It also checks the Activation form shown once that
 * count reaches 50.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {
    /**
     * The first run starts the trial at 1 and a counted run adds one; at 50 runs the start shows the
     * Activation form, which refuses a short code and a wrong one.
     */
    @Test
    public void trialRunsAreCountedUntilActivationIsAsked() throws Exception {
        Phone.start();
        String first = record();
        assertTrue(first, first.matches("DM[A-Z]{8}:########-1"));
        // The licence is "DM" and eight capitals, its first ten characters.
        String licence = first.substring(0, 10);
        assertEquals("TRIAL", AdLoader.checkTrialStatus(true));
        assertEquals(licence + ":########-2", record());
        // A run not counted leaves the count at 2 and returns the licence instead of TRIAL.
        assertEquals(licence, AdLoader.checkTrialStatus(false));
        assertEquals(licence + ":########-2", record());

        // Writing count 50 directly makes the next startApp ask for activation.
        AdLoader.saveRecord(licence, "########", 50);
        ((J2MEDataMatrixMidlet) J2MEDataMatrixMidlet.midlet).startApp();
        Form activation = (Form) Phone.waitForTitle("Activation");
        assertTrue(Phone.text(activation).indexOf("PID: " + licence) >= 0);
        TextField code = null;
        // The last TextField found on the form is the one kept as the code field.
        for (int i = 0; i < activation.size(); i++) {
            if (activation.get(i) instanceof TextField) {
                code = (TextField) activation.get(i);
            }
        }
        code.setString("1234567");
        Phone.press(activation, "Activate");
        Phone.waitForText("Activation Code should be 8 digits");
        code.setString("00000000");
        Phone.press(activation, "Activate");
        Phone.waitForText("Invalid activation code");
        // Neither refused code changed the stored count.
        assertEquals(licence + ":########-50", record());
    }

    private static String record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("J2MEDMCode", false);
        String record = new String(store.getRecord(1));
        store.closeRecordStore();
        return record;
    }
}
