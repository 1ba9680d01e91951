package cn.galritra.ops_server.app.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

@TableName("app")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class App implements Serializable {

    private Long id;
    private String name;
    private String displayName;
    private String description;
    private String authorName;
    private Integer status;
    private Integer openStatus;
    private Integer runStatus;
    private Integer pluginType;
    private Integer isRestart;
    private Date createTime;
    private Date updateTime;
}
