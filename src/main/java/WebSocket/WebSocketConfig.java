/*
 * Registers a ServerEndpointExporter bean so the embedded container registers @ServerEndpoint
 * classes such as the /websocket endpoint.
 */
package WebSocket;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class WebSocketConfig {
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        // 开启对@ServerEndpoint注解的解析
        return new ServerEndpointExporter();
    }
}
