package cn.galritra.ops_server.app.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

import java.util.List;

/**
 * WebSocket推送消息
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MessageDTO {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String type;
    private String appId;
    private String appName;
    private String appVersion;
    private Double progress;
    private String message;
    private Integer status;
    private List<StatusValue> statusValues;

    @Data
    public static class StatusValue {
        private String id;
        private String status;
    }

    /**
     * 安装进度
     */
    public static MessageDTO createMessageJson(String type, String appName, String appVersion, double progress, int status) {
        MessageDTO message = createMessageJson(type, status);
        message.setAppName(appName);
        message.setAppVersion(appVersion);
        message.setProgress(progress);
        return message;
    }

    /**
     * 日志、提示
     */
    public static MessageDTO createMessageJson(String type, String appId, String appName, String text, int status) {
        MessageDTO message = createMessageJson(type, appName, status, text);
        message.setAppId(appId);
        return message;
    }

    public static MessageDTO createMessageJson(String type, String appName, int status, String text) {
        MessageDTO message = createMessageJson(type, status);
        message.setAppName(appName);
        message.setMessage(text);
        return message;
    }

    public static MessageDTO createMessageJson(String type, int status) {
        MessageDTO message = new MessageDTO();
        message.setType(type);
        message.setStatus(status);
        return message;
    }

    public static String toJsonString(MessageDTO message) {
        try {
            return OBJECT_MAPPER.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
