package cn.galritra.ops_server.common.utils;

import lombok.Data;

/**
 * 统一响应结果
 */
@Data
public class ResponseBean<T> {

    private int code;
    private String message;
    private T data;
    private Long total;

    public ResponseBean(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ResponseBean(T data) {
        this(data, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }

    public ResponseBean(T data, int code, String message) {
        this(data, code, message, null);
    }

    public ResponseBean(T data, int code, String message, Long total) {
        this.data = data;
        this.code = code;
        this.message = message;
        this.total = total;
    }
}
