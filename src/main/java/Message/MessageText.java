/*
 * Adds a recipient name and body text to the type-and-sender fields, so one object carries every
 * field of a forwarded message.
 */
package Message;

/**
 * 转发的消息（flag 2、3）：toname 为接收者，message 为正文
 */
public class MessageText extends MessageFlag {
    private String toname;
    private String message;

    public String getToname() {
        return toname;
    }

    public void setToname(String toname) {
        this.toname = toname;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
