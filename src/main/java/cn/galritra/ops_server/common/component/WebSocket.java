package cn.galritra.ops_server.common.component;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * WebSocket推送端点，路径参数为推送通道
 */
@Component
@ServerEndpoint("/websocket/{sid}")
public class WebSocket {
    private static final Logger log = LogManager.getLogger(WebSocket.class);

    private static final Map<String, Set<Session>> SESSIONS = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session, @PathParam("sid") String sid) {
        SESSIONS.computeIfAbsent(sid, key -> ConcurrentHashMap.newKeySet()).add(session);
        log.info("WebSocket连接建立，通道：{}", sid);
    }

    @OnClose
    public void onClose(Session session, @PathParam("sid") String sid) {
        SESSIONS.getOrDefault(sid, ConcurrentHashMap.newKeySet()).remove(session);
    }

    @OnError
    public void onError(Session session, Throwable error) {
        log.warn("WebSocket异常：{}", error.getMessage());
    }

    /**
     * 向通道内所有连接推送消息
     */
    public static void sendMessage(String message, String sid) {
        for (Session session : SESSIONS.getOrDefault(sid, ConcurrentHashMap.newKeySet())) {
            synchronized (session) {
                try {
                    if (session.isOpen()) {
                        session.getBasicRemote().sendText(message);
                    }
                } catch (IOException e) {
                    log.warn("WebSocket消息发送失败：{}", e.getMessage());
                }
            }
        }
    }
}
