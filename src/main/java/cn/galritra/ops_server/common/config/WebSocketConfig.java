package cn.galritra.ops_server.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class WebSocketConfig {

    /**
     * 注入 ServerEndpointExporter，
     * 这个 Bean 会自动注册使用了@ServerEndpoint 注解声明的 WebSocket 端点，
     * 类似于 Tomcat 的 ServerContainer。
     */
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
