/*
 * Exposes system-level operations under /sysConfig: reading version and system information,
 * uploading an update package, querying the update status, checking liveness and rebooting the
 * control cabinet. Every handler except the liveness check passes its input unchanged to
 * SysConfigsService and returns that service's ResponseBean. Uploading the package and querying
 * its status are separate requests.
 */
package cn.galritra.ops_server.app.web;

import cn.galritra.ops_server.app.service.AppVersionsService;
import cn.galritra.ops_server.app.service.SysConfigsService;
import cn.galritra.ops_server.common.utils.ResponseBean;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 系统配置表 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/sysConfig")
public class SysConfigController {
    @Autowired
    AppVersionsService appVersionsService;

    @Autowired
    SysConfigsService sysConfigsService;


    /**
     * 获取当前系统版本信息
     * @return
     */
    @GetMapping("/getSysConfig")
    @Operation(summary = "获取当前系统版本信息")
    public ResponseBean getSysConfig(){
        // Takes no parameters; the response content is built entirely by getSysConfig.
        return  sysConfigsService.getSysConfig();
    }

    /**
     * 运维系统本地更新
     * @param file
     * @return
     */
    @PostMapping(value = "/uploadRobot")
    @Operation(summary = "运维系统本地更新")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean uploadRobot(@Parameter(description = "应用文件",required = true)@RequestParam("file")MultipartFile file){
        // The update package must arrive as a multipart part named file; Spring rejects the
        // request without it.
        return sysConfigsService.uploadRobot(file);
    }

    /**
     * 运维系统本地更新状态查询
     * @return
     */
    @GetMapping("/getUploadStatus")
    @Operation(summary = "运维系统本地更新状态查询")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean getUploadStatus(){
        return  sysConfigsService.getUploadStatus();
    }

    /**
     * 获取当前系统状态
     * @return
     */
    @GetMapping("/getRunStatus")
    @Operation(summary = "获取当前系统状态")
    public ResponseBean getRunStatus(){
        // Answers directly with true without consulting any service, so a successful reply only
        // shows that this server is accepting requests.
        return  new ResponseBean<>(true);
    }

    /**
     * 控制柜重启
     * @return
     */
    @PostMapping("/reboot")
    @Operation(summary = "控制柜重启")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public  ResponseBean reboot(){
        // A POST with no body or parameters; the controller adds nothing before delegating to
        // reboot.
        return sysConfigsService.reboot();
    }

    /**
     * 获取当前系统版本信息: 软件版本及接口版本
     * @return
     */
    @GetMapping("/systemInfo")
    @Operation(summary = "获取当前系统版本信息: 软件版本及接口版本")
    public ResponseBean getSystemInfo(){
        return sysConfigsService.getSystemInfo();
    }

}
