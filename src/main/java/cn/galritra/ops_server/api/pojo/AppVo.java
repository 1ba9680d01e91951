package cn.galritra.ops_server.api.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AppVo {

    private String id;
    private String name;
    private Integer status;
    private String version;
    private Integer type;
    private Integer isRestart;
    private Date updateTime;
    private Integer runStatus;
    private String newVersion;
    private Integer isUpdate;
}
