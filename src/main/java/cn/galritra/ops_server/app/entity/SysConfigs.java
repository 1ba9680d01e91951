/*
 * MyBatis-Plus entity for the sys_configs table. The all-args constructor is package-private and
 * there is no no-args constructor, so code outside the package builds instances through the
 * builder.
 */
package cn.galritra.ops_server.app.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;

@TableName("sys_configs")
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class SysConfigs implements Serializable {

    private Integer id ;
    private String sysVersion ;
    private Integer isInitialized  ;
}
