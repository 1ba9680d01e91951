package cn.galritra.ops_server.app.dto;

import lombok.Data;

import java.util.List;

/**
 * 应用商城返回的应用数据
 */
@Data
public class AppStoreDTO {

    private String id;
    private String name;
    private String icon;
    private String changelog;
    private String description;
    private String version;
    private List<String> tags;
    private Long size;
    private String authorName;
    private Long updateTime;
    private String url;
    private Integer isInstalled;
    private Integer isUpdate;
    private Integer isEnable;
    private Integer isRelease;
    private String newVersion;
    private Integer status;
    private String applicationId;
    private String pluginType;
    private Integer isAppShow;
}
