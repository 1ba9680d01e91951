/*
 * Pushes install progress, logs, prompts, running status and upgrade status to WebSocket clients.
 * Each public method builds a MessageDTO tagged with a WsEnum type code and passes it to send.
 * send serializes the DTO to JSON and hands it to WebSocket.sendMessage together with the
 * websocket settings from PlatformProperties.
 */
package cn.galritra.ops_server.common.websocket;

import cn.galritra.ops_server.app.dto.MessageDTO;
import cn.galritra.ops_server.app.enums.WsEnum;
import cn.galritra.ops_server.common.component.WebSocket;
import cn.galritra.ops_server.common.config.properties.PlatformProperties;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * 实现类：WebSocket推送
 *
 */
@Component
public class WebSocketWsMessageSender implements WsMessageSender {

    private static final Logger log = LogManager.getLogger(WebSocketWsMessageSender.class);

    /**
     * Supplies the websocket settings passed along with every outgoing message.
     */
    private final PlatformProperties platformProperties;

    public WebSocketWsMessageSender(PlatformProperties platformProperties) {
        this.platformProperties = platformProperties;
    }

    @Override
    public void sendInstallProgress(String appName, String appVersion, double progress, int status) {
        send(MessageDTO.createMessageJson(
                WsEnum.WS_INSTALL_SCHEDULE.getCode(),
                appName,
                appVersion,
                progress,
                status
        ));
    }

    @Override
    public void sendLog(String appId, String appName, String log) {
        // Log messages always carry a fixed status of 1 in the status slot.
        send(MessageDTO.createMessageJson(
                WsEnum.WS_LOG.getCode(),
                appId,
                appName,
                log,
                1
        ));
    }

    @Override
    public void sendPrompt(String appName, int status) {
        // This short prompt form fills the trailing slot with null and has no app ID or message
        // text.
        send(MessageDTO.createMessageJson(
                WsEnum.WS_PROMPT.getCode(),
                appName,
                status,
                null
        ));
    }

    @Override
    public void sendPrompt(String appId, String appName, String message, int status) {
        send(MessageDTO.createMessageJson(
                WsEnum.WS_PROMPT.getCode(),
                appId,
                appName,
                message,
                status
        ));
    }

    @Override
    public void sendRunningStatus(List<MessageDTO.StatusValue> statuses) {
        // Status updates are built directly on the DTO so the list of StatusValue entries can be
        // attached.
        MessageDTO message = new MessageDTO();
        message.setType(WsEnum.WS_STATUS.getCode());
        message.setStatusValues(statuses);
        send(message);
    }

    @Override
    public void sendUpgradeStatus(int status) {
        send(MessageDTO.createMessageJson(WsEnum.WS_UPGRADE.getCode(), status));
    }

    private void send(MessageDTO message) {
        // The message is serialized once, and the same JSON string is both sent and logged.
        String payload = MessageDTO.toJsonString(message);
        WebSocket.sendMessage(payload, platformProperties.getWebsocket());
        // Logged at debug level only after WebSocket.sendMessage returns.
        log.debug("ws message sent: {}", payload);
    }
}
