package cn.galritra.ops_server.app.dto;

import lombok.Data;

/**
 * 应用商城响应
 */
@Data
public class ApiResponseDTO {

    private Integer code;
    private String message;
    private Object data;
}
