package cn.galritra.ops_server.app.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

@TableName("app_versions")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppVersions implements Serializable {

    private Long id;
    private Long appId;
    private String version;
    private String appNamePackage;
    private Integer packageType;
    private Integer size;
    private Integer isInstalled;
    private Integer isEnabled;
    private Integer isDel;
    private Date createTime;
    private Date updateTime;
}
