/*
 * Routes firmware operations under /api/firmware to FirmwareService: reading the local version,
 * listing cloud firmware, downloading a cloud file, polling progress, listing what a package can
 * upgrade, installing, and rebooting the control box. Each handler is stateless and returns the
 * service's ResponseBean as is. Only the download and progress endpoints transform their string
 * input, passing it through SystemUtil.convertFileName and mapping an UnsupportedEncodingException
 * to a FAILURE response. The other endpoints forward their parameters unchanged.
 */
package cn.galritra.ops_server.api.controller;

import cn.galritra.ops_server.api.pojo.FirmwareBo;
import cn.galritra.ops_server.api.pojo.FirmwareVersionVo;
import cn.galritra.ops_server.api.pojo.ProgressVo;
import cn.galritra.ops_server.api.service.FirmwareService;
import cn.galritra.ops_server.common.utils.ResponseBean;
import cn.galritra.ops_server.common.utils.ResponseCode;
import cn.galritra.ops_server.common.utils.SystemUtil;

import io.swagger.annotations.ApiOperation;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/firmware")
@ApiOperation(value = "固件服务")
public class FirmwareApi {

    @Autowired
    FirmwareService firmwareService;

    @GetMapping("/version")
    @Operation(summary = "本地固件版本")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean<FirmwareVersionVo> firmwareVersion(@Parameter(description = "应用名称", required = true) @RequestParam(required = true) String appName){
        // The result is returned directly, and no name conversion is applied to appName here.
        return firmwareService.getFirmwareVersion(appName);
    }

    @GetMapping("/list")
    @Operation(summary = "云端固件列表")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean<List<FirmwareBo>> firmwareList(@Parameter(description = "应用名称", required = true) @RequestParam(required = true) String appName){
        // Only the application name is sent; how the cloud list is obtained is up to the service.
        return firmwareService.getFirmwareList(appName);
    }

    @PostMapping("/download")
    @Operation(summary = "下载云端固件文件")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean downloadByCloud(@Parameter(description = "固件文件下载地址", required = true) @RequestParam(required = true) String url){
        try {
            // The download URL goes through the same convertFileName step as file names. An
            // encoding failure there yields a FAILURE response, and the service download is never
            // called.
            return firmwareService.downloadByCloud(SystemUtil.convertFileName(url));
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(),"文件名称转译异常："+e.getMessage());
        }
    }

    @GetMapping("/progress")
    @Operation(summary = "获取进度")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean<ProgressVo> getProgress(@Parameter(description = "文件名称", required = true) @RequestParam(required = true) String fileName,
                                                @Parameter(description = "操作类型：2. 下载(默认) 3.安装", required = false) @RequestParam(required = false) Integer type){
        try {
            // type is optional and reaches the service as null when omitted. The parameter docs
            // list 2 (download) as the default and 3 (install), but applying that default is left
            // to the service.
            return firmwareService.getProgress(SystemUtil.convertFileName(fileName),type);
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(),"文件名称转译异常："+e.getMessage());
        }
    }

    @PostMapping("/upgradable-list")
    @Operation(summary = "查询固件包内可升级的固件列表")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean firmwareUpgradableList(@Parameter(description = "文件名称", required = true) @RequestParam(required = true) String fileName){
        // Unlike the download and progress endpoints, this endpoint forwards fileName without
        // convertFileName.
        return firmwareService.firmwareUpgradableList(fileName);
    }

    @PostMapping("/install")
    @Operation(summary = "安装固件")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean installByVersion(@Parameter(description = "文件名称", required = true) @RequestParam(required = true) String fileName,
                                 @Parameter(description = "应用名称", required = true) @RequestParam(required = true) String appName,
                                 @Parameter(description = "升级列表(多个用逗号分隔)", required = false, example = "base,tool") @RequestParam(required = false) String upgradeList){
        // upgradeList is the raw comma-separated string, for example "base,tool", or null when
        // omitted. Any splitting into entries happens in the service.
        return firmwareService.installByVersion(fileName,appName,upgradeList);
    }

    @GetMapping("/reboot")
    @Operation(summary = "重启控制柜")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean reboot(){
        // This handler is mapped as a parameterless GET, so any GET to /api/firmware/reboot
        // reaches the service's reboot call.
        return firmwareService.rebootControlBox();
    }
}
