// Stand-in for the JSR 120 type javax.wireless.messaging.Message, written for this project.
package javax.wireless.messaging;

/** A message with a destination address such as {@code sms://+15551234}. */
public interface Message {

    /** Sets the destination, e.g. {@code sms://+15551234}. */
    void setAddress(String addr);

    /** Returns the destination, or null if none is set. */
    String getAddress();
}
