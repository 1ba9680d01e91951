package cn.galritra.ops_server.app.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 安装包配置信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PackageJson {

    private String name;
    private String version;
    private String description;
    private String url;
    private String email;
    private String icon;
    private String appNamePackage;
    private Integer packageType;
    private Integer pluginType;
    private String authorName;
    private String labels;
    private String displayName;
    private Integer size;
}
