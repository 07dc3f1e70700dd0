// Stand-in for the JSR 120 type javax.wireless.messaging.TextMessage, written for this project.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
