/*
 * Relays JSON chat messages between clients of the /websocket endpoint, with one instance per
 * connection. A client first sends flag 1 with its username. The instance then stores itself in
 * the shared onlineUsers map and flushes any messages queued for that name. Flag 2 or 3 messages
 * go straight to the recipient's session if that name is online, and otherwise join its queue in
 * userMessage. Closing a logged-in connection removes its name from onlineUsers.
 */
package WebSocket;

import Message.MessageFlag;
import Message.MessageText;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.springframework.stereotype.Component;

@ServerEndpoint("/websocket")
@Component
public class WebSocket_2 {

    /**
     * Static, so every connection's instance sees one name-to-connection table; a later login
     * under the same name replaces the earlier entry.
     */
    private static final Map<String,WebSocket_2> onlineUsers = new ConcurrentHashMap<>();
    /**
     * Messages for names not online yet, kept until that name logs in with flag 1.
     */
    private static final Map<String,List<MessageText>> userMessage = new ConcurrentHashMap<>();
    private Session session;
    private String username;

    /**
     * WebSocket连接上时调用，会传入Session对象即传入WebSocket服务。然后给session字段赋值
     * 并通知此用户上线
     * @param session
     */
    @OnOpen
    public void onOpen(Session session){
        System.out.println("已经连接啦");
        this.session = session;
        // 向客户端发送消息
        session.getAsyncRemote().sendText("{\"message\":\"连接成功\",\"flag\":\"1\"}");
    }

    /**
     * 当服务器收到客户端发来的消息后对其自动调用
     * @param message
     * @param session
     */
    @OnMessage(maxMessageSize = 1024*1024*10)
    public void onMessage(String message, Session session){
        try {
            System.out.println(message);
            MessageFlag mess = JSON.parseObject(message, MessageFlag.class);
            // 消息类型：1.上线信息 2、3.消息转发
            if (mess.getFlag() == 1) {
                username = mess.getUsername();
                // The greeting goes through JSON.toJSONString so quotes in the username are
                // escaped inside this hand-built JSON.
                this.session.getBasicRemote().sendText("{\"message\":" + JSON.toJSONString("你好" + username) + ",\"flag\":\"1\"}");
                // 客户端上线后把WebSocket放进onlineUsers中
                onlineUsers.put(username, this);

                // Taking the queue with remove rather than get hands it over once, so those
                // messages are not replayed on a later login.
                List<MessageText> messTexts = userMessage.remove(username);
                if (messTexts != null) {
                    // Locking the session serialises these sends with forwards from other
                    // connections, which lock the same session object.
                    synchronized (this.session) {
                        for (MessageText messText : messTexts) {
                            this.session.getBasicRemote().sendText(JSON.toJSONString(messText));
                        }
                    }
                }
            } else if (mess.getFlag() == 2 || mess.getFlag() == 3) {
                MessageText messText = JSON.parseObject(message, MessageText.class);
                String toName = messText.getToname();

                WebSocket_2 toUser = onlineUsers.get(toName);
                if (toUser == null) {
                    // ConcurrentHashMap.merge atomically starts a new mutable list for a name's
                    // first queued message or appends to the existing one.
                    userMessage.merge(toName, new ArrayList<>(List.of(messText)), (kept, added) -> {
                        kept.addAll(added);
                        return kept;
                    });
                } else {
                    synchronized (toUser.session) {
                        toUser.session.getBasicRemote().sendText(JSON.toJSONString(messText));
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 暴露给外部的WebSocket连接断开的方法
     * @throws IOException
     */
    @OnClose
    public void onClose() throws IOException {
        if (username != null) {
            System.out.println("【websocket消息】连接断开，用户名为：" +username);
            // Frees the name so later messages to it are queued instead of sent to this closed
            // session.
            onlineUsers.remove(username);
            WebSocket_2 webSocket = onlineUsers.get(username);
            if (webSocket != null){
                webSocket.session.getBasicRemote().sendText("你已经下线了");
                onlineUsers.remove(username);
            }
        }
    }

    @OnError
    public void onError(Session session,Throwable t){
        System.out.println("【websocket消息】出现未知错误 ");
        t.printStackTrace();
    }



}
