package cn.galritra.ops_server.app.dto;

import lombok.Data;

/**
 * 应用下载参数
 */
@Data
public class DownloadAppDto {

    private String url;
    private String appName;
    private String version;
    private Integer isUse;
}
