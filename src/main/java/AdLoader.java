/*
 * Fetches a banner image over HTTP and pairs it with a click link, and keeps a trial use counter
 * in a one-record RecordStore. The record holds text of the form licence:bkid-count.
 * checkTrialStatus creates that record on first use, or reads it and counts a use. saveRecord
 * rewrites it by deleting and recreating the whole store, and resetTrial sets its count back to
 * zero. Store and network failures are caught and appended as text to the shared static log, so
 * callers get null or a status string instead of an exception.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AdLoader {
    /**
     * Collects every logged message, one per line, shared by all the static methods for the life
     * of the class.
     */
    private static StringBuffer log = new StringBuffer();
    /**
     * Source of the random capital letters in a newly generated licence.
     */
    private static Random random = new Random();

    private static void appendLog(String message) {
        log.append(message + "\n");
    }

    /**
     * Returns null when the image fetch throws, and the failure text goes to the log; the click
     * link is only stored beside the image, never requested here.
     */
    private static LabeledImage buildAd() {
        LabeledImage result = null;
        String adlink = "http://click.buzzcity.net/click.php?partnerid=YOUR_PARTNER_ID";
        String adimage = "http://ads.buzzcity.net/show.php?partnerid=YOUR_PARTNER_ID";

        try {
            Image image = fetchImage(adimage);
            result = new LabeledImage(adlink, image);
        } catch (Exception e) {
            appendLog(e.toString());
        }
        return result;
    }

    /**
     * May return null, so callers must check before using the image or link.
     */
    public static LabeledImage getAd() {
        LabeledImage result;
        result = buildAd();
        return result;
    }

    /**
     * Maps each character after the first two to one decimal digit: its code divided by ten, plus
     * its code mod eight, keeping the last digit. For "DMAZ", 'A' (65) gives 6+1=7 and 'Z' (90)
     * gives 9+2=11, so 1, yielding "71". A key of exactly two characters gives ""; a shorter or
     * null key throws.
     */
    public static String toDigitString(String licencekey) {
        licencekey = licencekey.substring(2);
        String result = "";
        int[] digits = new int[((char[]) licencekey.toCharArray()).length];
        char[] chars;
        int c = (chars = licencekey.toCharArray()).length;
        for (int p = 0; p < c; p++) {
            digits[p] = chars[p] / 10 + chars[p] % 8;
            // For these non-negative values, digits[p] - digits[p] / 10 * 10 is digits[p] mod 10.
            result = result + String.valueOf(digits[p] - digits[p] / 10 * 10);
        }
        return result;
    }

    /**
     * Returns "OK" on a first run or when the stored bkid is not the placeholder. It returns
     * "TRIAL" when a use is counted, and the licence itself once 50 uses are reached or whenever
     * doit is false. If an exception occurs, the status set before it is returned.
     */
    public static String checkTrialStatus(boolean doit) {
        String status = "OK";
        try {
            byte[] rawbuffer = new byte[100];
            RecordStore r = RecordStore.openRecordStore("J2MEDMCode", true);
            // Any count but exactly one record, including an empty store, is treated as a first
            // run and replaced with a fresh record.
            if (r.getNumRecords() != 1) {
                char[] a = new char[26];
                char[] c = new char[8];
                int len = a.length;
                // Fills a with 'A' to 'Z' (codes 65 to 90).
                for (int p = 0; p < len; p++) {
                    a[p] = (char) (p + 65);
                }
                len = c.length;
                for (int p = 0; p < len; p++) {
                    c[p] = a[Math.abs(random.nextInt()) % a.length];
                }
                // The licence is "DM" plus eight random capitals, ten characters with no ':' or
                // '-', so the later split at the first ':' and first '-' cannot land inside it.
                String licence = "DM" + (new String(c));
                String bkid = "########";
                int count = 0;
                // Closed before saveRecord, which deletes and reopens this same store.
                r.closeRecordStore();
                // The first run counts as use 1.
                saveRecord(licence, bkid, 1);
                toDigitString(licence);
            } else {
                // Reads record 1 into a 100-byte buffer; saveRecord recreates the store with a
                // single add, so this is that record.
                int rawbufferlen = r.getRecord(1, rawbuffer, 0);
                int rawbufferlen2 = rawbufferlen;
                String datarecord = new String(rawbuffer, 0, rawbufferlen2);
                // Splits "licence:bkid-count" at the first ':' and the first '-'. A record lacking
                // either makes substring throw, which is caught, and the status stays "OK".
                int p1 = datarecord.indexOf(":");
                int p2 = datarecord.indexOf("-");
                String licence = datarecord.substring(0, p1);
                String bkid = datarecord.substring(p1 + 1, p2);
                int count = Integer.parseInt(datarecord.substring(p2 + 1));
                r.closeRecordStore();
                // Only the placeholder bkid is counted; any other bkid leaves the status "OK".
                if (bkid.equals("########")) {
                    // At 50 or more uses the count stops growing and the licence is returned.
                    if (count >= 50) {
                        status = licence;
                    } else {
                        // With doit true a use is counted: a stored 49 becomes 50 and returns
                        // "TRIAL", and the next call then returns the licence.
                        if (doit == true) {
                            count++;
                            saveRecord(licence, bkid, count);
                            status = "TRIAL";
                        } else {
                            status = licence;
                        }
                    }
                }
            }
        } catch (Exception e) {
            appendLog(e.toString());
        }
        // Logged on every path, including after a caught exception.
        appendLog(status);
        return status;
    }

    /**
     * Replaces the store's content with one record, for example "DMABCDEFGH:########-3". Deleting
     * the store first leaves the new record as the only one, which is what checkTrialStatus and
     * resetTrial read as record 1.
     */
    public static void saveRecord(String licence, String bkid, int count) {
        RecordStore r;
        String rrr1 = "J2MEDMCode";
        try {
            // listRecordStores returns null when the suite owns no stores, in which case there is
            // nothing to delete.
            if (RecordStore.listRecordStores() != null) {
                try {
                    // Throws if this store is absent or still open; the failure is logged and the
                    // write goes on.
                    RecordStore.deleteRecordStore(rrr1);
                } catch (Exception e) {
                    appendLog(e.toString());
                }
            }

            r = RecordStore.openRecordStore("J2MEDMCode", true);
            String datarecord = licence + ":" + bkid + "-" + count;
            // Encoded with the platform default charset, the same one the readers use with new
            // String(bytes, ...).
            byte rdata[] = datarecord.getBytes();
            r.addRecord(rdata, 0, rdata.length);
            r.closeRecordStore();
        } catch (Exception e) {
            appendLog(e.toString());
        }
    }

    /**
     * Sets the use count back to 0 only when the store holds one record whose bkid is the
     * placeholder; an empty store or any other bkid is left alone.
     */
    public static void resetTrial() {
        RecordStore r;
        try {
            byte[] rawbuffer = new byte[100];
            r = RecordStore.openRecordStore("J2MEDMCode", true);
            if (r.getNumRecords() == 1) {
                int rawbufferlen = r.getRecord(1, rawbuffer, 0);
                int rawbufferlen2 = rawbufferlen;
                String datarecord = new String(rawbuffer, 0, rawbufferlen2);
                int p1 = datarecord.indexOf(":");
                int p2 = datarecord.indexOf("-");
                String licence = datarecord.substring(0, p1);
                String bkid = datarecord.substring(p1 + 1, p2);
                // Parsed even though it is not used further, so a malformed count throws here and
                // is logged without rewriting the record.
                int count = Integer.parseInt(datarecord.substring(p2 + 1));
                r.closeRecordStore();
                if (bkid.equals("########")) {
                    saveRecord(licence, bkid, 0);
                }
            }
        } catch (Exception e) {
            appendLog(e.toString());
        }

    }

    /**
     * Accepts status 200 or 302; any other code throws IOException, which buildAd logs. With a
     * known length the body is read in one readFully call, otherwise byte by byte until end of
     * stream. The stream and the connection are closed in finally on both success and failure.
     */
    private static Image fetchImage(String adimage) throws IOException {
        HttpConnection hc = null;
        DataInputStream in = null;
        // Size, in kilobytes, of the buffer for bodies of unknown length: 40 KB.
        int multiplier = 40;
        Image img = null;

        try {
            hc = (HttpConnection) Connector.open(adimage);
            int rc = hc.getResponseCode();
            if (rc != HttpConnection.HTTP_OK) {
                if (rc != HttpConnection.HTTP_MOVED_TEMP) {
                    throw new IOException("HTTP Response Code = " + rc);
                }
            }
            // getLength gives -1 when no length is sent, which sends the read down the
            // byte-by-byte branch.
            int len = (int) hc.getLength();
            String type = hc.getType();
            appendLog("loadImage status=" + rc + " type=" + type + " len=" + len);
            if (!type.equals("image/png")) {
                type.equals("image/jpeg");
            }
            in = hc.openDataInputStream();
            if (len > 0) {
                byte[] raw = new byte[len];
                // Blocks until len bytes arrive, or throws EOFException if the stream ends first.
                in.readFully(raw);
                img = Image.createImage(raw, 0, raw.length);
            } else {
                byte datain = 0;
                byte a[] = new byte[multiplier * 1024];
                boolean flag_eof = true;
                int count = 0;
                // The loop ends only when readByte signals end of stream with EOFException.
                while (flag_eof) {
                    try {
                        datain = in.readByte();
                    } catch (EOFException eof) {
                        flag_eof = false;
                    }
                    // Only a byte that was read is kept, and only the bytes read are decoded.
                    if (flag_eof) {
                        a[count++] = datain;
                    }
                }
                appendLog("count=" + count);
                // createImage throws IllegalArgumentException if the collected bytes are not a
                // decodable image.
                img = Image.createImage(a, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (hc != null) {
                hc.close();
            }
        }
        return (img);
    }

}
