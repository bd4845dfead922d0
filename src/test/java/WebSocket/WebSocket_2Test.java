/*
 * Starts the whole Spring Boot app on a random port and drives its /websocket endpoint with real
 * client sessions. Each test logs users in through a greeting-then-login handshake, sends JSON
 * texts, and checks what arrives in the recipient's queue. Texts addressed to users who never
 * connected or who closed must be delivered in order right after that user logs in, and non-JSON
 * input must leave the connection working.
 */
package WebSocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebSocket_2Test {

    @LocalServerPort
    int port;

    static class Client extends Endpoint {
        /**
         * Filled on the container's handler thread and drained by the test thread; the blocking
         * queue hands frames between them.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session;

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            // Registered in onOpen, which runs before connectToServer returns, so the server's
            // greeting is not lost.
            session.addMessageHandler(String.class, received::add);
        }

        void send(String text) throws Exception {
            session.getBasicRemote().sendText(text);
        }

        String next() throws InterruptedException {
            // Yields null after five seconds of silence, so the following assertEquals fails
            // instead of hanging.
            return received.poll(5, TimeUnit.SECONDS);
        }
    }

    Client login(String name) throws Exception {
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        // Raised to 1 MiB so the 100,000-character text in sendToOnlineUser fits the receive
        // buffer.
        container.setDefaultMaxTextMessageBufferSize(1 << 20);
        Client client = new Client();
        client.session = container.connectToServer(client, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/websocket"));
        // The server greets before login, and its flag comes back as a JSON string, not a number.
        assertEquals("{\"message\":\"连接成功\",\"flag\":\"1\"}", client.next());
        client.send("{\"flag\":1,\"username\":\"" + name + "\"}");
        assertEquals("{\"message\":\"你好" + name + "\",\"flag\":\"1\"}", client.next());
        return client;
    }

    static String text(int flag, String from, String to, String message) {
        // Concatenates without escaping, so arguments must not contain quotes or backslashes;
        // text(2,"ann","bob","hi") gives
        // {"flag":2,"username":"ann","toname":"bob","message":"hi"}.
        return "{\"flag\":" + flag + ",\"username\":\"" + from + "\",\"toname\":\"" + to + "\",\"message\":\"" + message + "\"}";
    }

    static void assertDelivered(String sent, Client to) throws InterruptedException {
        // Compares parsed objects so key order in the forwarded text does not matter.
        assertEquals(JSON.parseObject(sent), JSON.parseObject(to.next()));
    }

    @Test
    void connectAndLogin() throws Exception {
        login("amy");
    }

    @Test
    void sendToOnlineUser() throws Exception {
        Client ann = login("ann");
        Client bob = login("bob");
        String hi = text(2, "ann", "bob", "hi");
        ann.send(hi);
        assertDelivered(hi, bob);
        String large = text(3, "ann", "bob", "x".repeat(100_000));
        ann.send(large);
        assertDelivered(large, bob);
    }

    void assertKeptUntilLogin(String from, String to) throws Exception {
        String hi = text(2, from, to, "hi");
        String bye = text(3, from, to, "bye");
        Client sender = login(from);
        sender.send(hi);
        sender.send(bye);
        // Sends return before the server handles them, so this pause lets both texts be stored
        // before the receiver connects.
        Thread.sleep(300);
        Client receiver = login(to);
        assertDelivered(hi, receiver);
        assertDelivered(bye, receiver);
    }

    @Test
    void sendToOfflineUserIsKeptUntilLogin() throws Exception {
        assertKeptUntilLogin("cat", "dan");
    }

    @Test
    void textForClosedUserIsKeptUntilNextLogin() throws Exception {
        // Makes eve a user who has logged in and then closed, unlike dan, who never connected.
        login("eve").session.close();
        Thread.sleep(300);
        assertKeptUntilLogin("fay", "eve");
    }

    @Test
    void textThatIsNotJsonKeepsConnection() throws Exception {
        Client gus = login("gus");
        Client hal = login("hal");
        // The server must survive this, shown by the next valid text still reaching hal.
        gus.send("not json");
        String hi = text(2, "gus", "hal", "hi");
        gus.send(hi);
        assertDelivered(hi, hal);
    }
}
