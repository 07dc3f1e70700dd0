// Stand-in for the JSR 120 type javax.wireless.messaging.Message, written for this project.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);

    String getAddress();
}
