package cn.galritra.ops_server.app.dto;

import lombok.Data;

@Data
public class ServerAppDTO {

    private String appName;
    private String path;
    private Long fileSize;
    private Integer isInstalled;
}
