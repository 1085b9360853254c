// Stand-in for JSR-205 (WMA 2.0) javax.wireless.messaging.MessagePart, which no served jar holds: the members the app calls.
package javax.wireless.messaging;

public class MessagePart {
    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    /**
     * Unlike JSR-205, whose constructor throws SizeExceededException for content too large, this
     * stub copies any length.
     */
    public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
            String contentLocation, String encoding) {
        if (mimeType == null || contentId == null) {
            throw new IllegalArgumentException("mimeType and contentId are required");
        }
        this.content = new byte[length];
        System.arraycopy(contents, offset, this.content, 0, length);
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = encoding;
    }

    public byte[] getContent() {
        byte[] copy = new byte[content.length];
        System.arraycopy(content, 0, copy, 0, content.length);
        return copy;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentLocation() {
        return contentLocation;
    }
}
