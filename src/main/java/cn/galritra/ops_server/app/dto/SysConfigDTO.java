package cn.galritra.ops_server.app.dto;

import lombok.Data;

import java.util.Date;

@Data
public class SysConfigDTO {

    private String version;
    private Date updateTime;
}
