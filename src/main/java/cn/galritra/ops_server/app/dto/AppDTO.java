package cn.galritra.ops_server.app.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppDTO {

    private String id;
    private String name;
    private String displayName;
    private String version;
    private String newVersion;
    private Integer status;
    private Integer isInstalled;
    private Integer isRestart;
    private Integer isUpdate;
    private Integer pluginType;
    private Integer runStatus;
    private List<String> tags;
    private List<String> features;
    private String icon;
    private String logUrl;
    private String url;
    private String newUrl;
    private Double size;
    private String authorName;
    private String description;
    private String changelog;
    private Date updateTime;
    private JumptoDTO jumptoDTO;
}
