// Stand-in for the MMS network (WMA 2.0 mms:// connections), which MicroEmulator lacks: it delivers every message sent to this phone.
package org.microemu.cldc.mms;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * The connection MicroEmulator opens for mms:// URLs. A client connection
 * ({@code mms://+number:appId}) sends; whatever it sends is delivered to this phone for appId, and
 * waits there until a server connection ({@code mms://:appId}) receives it. The message keeps the
 * address it was sent to ({@code mms://number:appId}) as its sender's, since the phone sends to
 * itself. The newest server connection for an appId is the one whose listener is notified.
 */
public final class Connection implements MessageConnection, ClosedConnection {
    /** Waiting messages, a Vector per appId. */
    private static final Hashtable inboxes = new Hashtable();
    /** The listening server connection per appId. */
    private static final Hashtable servers = new Hashtable();

    private String url;
    private String appId;
    private MessageListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException {
        url = name;
        appId = name.substring(name.lastIndexOf(':') + 1);
        return this;
    }

    /** Every type gives a multipart message, addressed to this connection's URL. */
    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        Mms message = new Mms();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        // Always 1, unlike WMA, where the count follows the message size.
        return 1;
    }

    /** Delivers the message for the appId of its address, and notifies the listening connection. */
    public void send(Message message) throws IOException {
        String address = message.getAddress();
        String to = address.substring(address.lastIndexOf(':') + 1);
        ((Mms) message).timestamp = new Date();
        Connection server;
        synchronized (inboxes) {
            inbox(to).addElement(message);
            inboxes.notifyAll();
            server = (Connection) servers.get(to);
        }
        if (server != null) {
            server.listener.notifyIncomingMessage(server);
        }
    }

    /** Waits for the next message for this connection's appId, and takes it. */
    public Message receive() throws IOException {
        synchronized (inboxes) {
            Vector inbox = inbox(appId);
            while (inbox.isEmpty()) {
                try {
                    inboxes.wait();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
            Message message = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return message;
        }
    }

    /** Listens for this appId's messages, with one notification for each message already waiting. */
    public void setMessageListener(MessageListener listener) throws IOException {
        int waiting;
        synchronized (inboxes) {
            this.listener = listener;
            servers.put(appId, this);
            waiting = inbox(appId).size();
        }
        for (int i = 0; i < waiting; i++) {
            listener.notifyIncomingMessage(this);
        }
    }

    /**
     * Later sends and receives still work after close, where WMA throws IOException.
     */
    public void close() throws IOException {
        synchronized (inboxes) {
            if (servers.get(appId) == this) {
                servers.remove(appId);
            }
        }
    }

    private static Vector inbox(String appId) {
        Vector inbox = (Vector) inboxes.get(appId);
        if (inbox == null) {
            inbox = new Vector();
            inboxes.put(appId, inbox);
        }
        return inbox;
    }

    /** A multipart message: its address, subject, parts and the time it was sent. */
    private static final class Mms implements MultipartMessage {
        private final Vector parts = new Vector();
        private String address;
        private String subject;
        private Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] all = new MessagePart[parts.size()];
            parts.copyInto(all);
            return all;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getSubject() {
            return subject;
        }
    }
}
