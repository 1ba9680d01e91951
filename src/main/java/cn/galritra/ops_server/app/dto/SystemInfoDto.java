/*
 * Lombok data holder for the software and interface version strings of a system info query.
 */
package cn.galritra.ops_server.app.dto;

import lombok.Data;

/**
 *@description: 系统信息查看接口返回结果
 */
@Data
public class SystemInfoDto {

    private String software_version;

    private String interface_version;
}
