package cn.galritra.ops_server.app.dto;

import lombok.Data;

@Data
public class AppVersionDTO {

    private String id;
    private String appId;
    private String name;
    private String displayName;
    private String version;
    private Integer isInstalled;
    private Integer isEnabled;
    private Integer isRelease;
    private Integer packageType;
    private Integer size;
    private String url;
}
