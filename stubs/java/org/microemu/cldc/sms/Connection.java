// The stand-in "sms" connection for MicroEmulator, written for this project: it sends nothing but records each message in an outbox file.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * MicroEmulator's Connector opens {@code sms://...} with this class. {@link #send(Message)}
 * appends one line {@code <address>\t<text>} to the file named by the system property
 * {@code sms.outbox} (default {@code sms-outbox.txt}), line breaks in the text written as
 * {@code \n}.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    private static final String SCHEME = "sms://";

    private String address;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        address = name;
        closed = false;
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type: " + type);
        }
        Text msg = new Text();
        msg.setAddress(address);
        return msg;
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection is closed");
        }
        if (msg == null) {
            throw new NullPointerException("message is null");
        }
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("not a text message: " + msg.getClass().getName());
        }
        String to = msg.getAddress();
        if (!isPhoneAddress(to)) {
            throw new IOException("cannot send to address: " + to);
        }
        String text = escape(((TextMessage) msg).getPayloadText());
        String outbox = System.getProperty("sms.outbox", "sms-outbox.txt");
        synchronized (Connection.class) {
            Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
            try {
                out.write(to + "\t" + text + "\n");
                out.flush();
            } finally {
                out.close();
            }
        }
        System.out.println("SMS sent to " + to + ": " + text);
    }

    public void close() throws IOException {
        closed = true;
    }

    /** True for {@code sms://} then an optional '+', digits, and optionally ':' and port digits. */
    private static boolean isPhoneAddress(String addr) {
        if (addr == null || !addr.startsWith(SCHEME)) {
            return false;
        }
        String rest = addr.substring(SCHEME.length());
        int colon = rest.indexOf(':');
        String number = colon < 0 ? rest : rest.substring(0, colon);
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        return isDigits(number) && (colon < 0 || isDigits(rest.substring(colon + 1)));
    }

    private static boolean isDigits(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** The text on one line: CR LF, CR and LF each become the two characters {@code \n}. */
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r' || c == '\n') {
                sb.append("\\n");
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text message made by {@link Connection#newMessage(String)}. */
    static class Text implements TextMessage {
        private String address;
        private String text;

        public void setAddress(String addr) {
            address = addr;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String data) {
            text = data;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
