/*
 * Plain mutable holder for an integer message type and a sender name, set and read only through
 * getter and setter pairs.
 */
package Message;

/**
 * 客户端发来的每条消息：flag 为消息类型，username 为发送者
 */
public class MessageFlag {
    private int flag;
    private String username;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
