import java.util.Vector;

import javax.wireless.messaging.MessagePart;

public final class MmsMessage
{
  private String address;
  private String subject;
  private Vector parts = new Vector();

  public final String getSubject() {
    return this.subject;
  }

  public final void setSubject(String subject) {
    this.subject = subject;
  }

  public final String getAddress() {
    return this.address;
  }

  public final void setAddress(String address) {
    String phoneNumber = address;
    boolean validate = true;
    String protocol = "mms://";
    if (!phoneNumber.startsWith(protocol))
      validate = false;
    else {
      phoneNumber = phoneNumber.substring(protocol.length());
      char[] digits = phoneNumber.toCharArray();
      if (digits.length == 0) {
        validate = false;
      } else {
        int start = 0;

        if (digits[0] == '+') {
          start = 1;
        }

        for (int i = start; i < digits.length; i++)
          if (!Character.isDigit(digits[i])) {
            validate = false;
            break;
          }
      }
    }
    if (!validate) {
      throw new IllegalArgumentException("Invalid phone number");
    }
    this.address = address;
  }

  /**
   * Each call returns a fresh array, so changing it does not change the stored parts.
   */
  public final MessagePart[] getParts() {
    MessagePart[] ary = new MessagePart[this.parts.size()];
    this.parts.copyInto(ary);
    return ary;
  }

  public final void addPart(MessagePart part) {
    this.parts.addElement(part);
  }
}
