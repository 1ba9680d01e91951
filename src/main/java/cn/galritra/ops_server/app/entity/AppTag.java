package cn.galritra.ops_server.app.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

@TableName("app_tag")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppTag implements Serializable {

    private Long id;
    private Long appId;
    private Long tagId;
    private Date createTime;
    private Date updateTime;
}
