// Stand-in for the JSR 120 type javax.wireless.messaging.MessageConnection, written for this project.
package javax.wireless.messaging;

import java.io.IOException;

/** A connection that creates and sends messages. */
public interface MessageConnection extends javax.microedition.io.Connection {

    /** Message type of a text message, for {@link #newMessage(String)}. */
    String TEXT_MESSAGE = "text";

    /** Creates a message of the given type, e.g. {@link #TEXT_MESSAGE}. */
    Message newMessage(String type);

    /** Sends the message to its address. */
    void send(Message msg) throws IOException;
}
