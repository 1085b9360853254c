// Stand-in for JSR-205 (WMA 2.0) javax.wireless.messaging.SizeExceededException, thrown by MultipartMessage.addMessagePart.
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
    public SizeExceededException(String reason) {
        super(reason);
    }
}
