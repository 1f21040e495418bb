/* Stand-in for JSR-120 (Wireless Messaging API): the members PASClient calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
