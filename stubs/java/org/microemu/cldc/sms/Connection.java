// The stand-in "sms" connection for MicroEmulator, written for this project: it sends nothing but
// records each message in an outbox file.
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
 * MicroEmulator's Connector opens sms://... with this class. send appends one line
 * "address TAB text" to the file named by the system property sms.outbox (default
 * sms-outbox.txt), line breaks in the text written as \n, and refuses, as a phone would, an
 * address that is not a phone number with an optional port.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (!to.matches("sms://\\+?[0-9]+(:[0-9]+)?")) {
            throw new IOException("cannot send to address: " + to);
        }
        String text = String.valueOf(((TextMessage) message).getPayloadText()).replace("\n", "\\n");
        Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
        out.write(to + "\t" + text + "\n");
        out.close();
        System.out.println("SMS sent to " + to + ": " + text);
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
