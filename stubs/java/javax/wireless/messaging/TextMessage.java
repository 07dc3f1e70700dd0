// Stand-in for the JSR 120 type javax.wireless.messaging.TextMessage, written for this project.
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {

    /** Sets the text to send; may be null. */
    void setPayloadText(String data);

    /** Returns the text to send, or null if none is set. */
    String getPayloadText();
}
