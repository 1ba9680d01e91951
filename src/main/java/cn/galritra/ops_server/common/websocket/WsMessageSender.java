/*
 * Defines the WebSocket push operations that services call. The operations cover installs, logs,
 * prompts, running status and upgrades, and each call sends one typed message.
 */
package cn.galritra.ops_server.common.websocket;

import cn.galritra.ops_server.app.dto.MessageDTO;

import java.util.List;

/**
 * WebSocket 消息发送门面接口
 */
public interface WsMessageSender {

    void sendInstallProgress(String appName, String appVersion, double progress, int status);

    void sendLog(String appId, String appName, String log);

    /**
     * Unlike the four-argument form, this prompt form carries only the app name and status.
     */
    void sendPrompt(String appName, int status);

    void sendPrompt(String appId, String appName, String message, int status);

    void sendRunningStatus(List<MessageDTO.StatusValue> statuses);

    void sendUpgradeStatus(int status);
}
