/*
 * Manages application versions under /api/version through VersionService: listing versions,
 * switching the active version, installing a version file, polling install status and deleting a
 * version. Every handler forwards its parameters and returns the service's ResponseBean. Only the
 * status endpoint transforms its input, running the file name through SystemUtil.convertFileName
 * and mapping an UnsupportedEncodingException to a FAILURE response.
 */
package cn.galritra.ops_server.api.controller;

import cn.galritra.ops_server.api.pojo.AppVersionVo;
import cn.galritra.ops_server.api.pojo.ProgressVo;
import cn.galritra.ops_server.api.service.VersionService;
import cn.galritra.ops_server.app.dto.AppDTO;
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
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/version")
@ApiOperation(value = "应用版本服务")
public class VersionApi {

    @Autowired
    VersionService versionService;

    @GetMapping("/list")
    @Operation(summary = "版本列表", description = "获取应用版本列表")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean<List<AppVersionVo>> appVersionList(@Parameter(description = "应用名称", required = true) @RequestParam(required = false) String appName,
                                                           @Parameter(description = "是否为当前使用版本", required = false) @RequestParam(required = false) Integer enable){
        // The docs mark appName as required, but the binding is required=false, so an omitted
        // appName or enable reaches the service as null.
        return versionService.getAppVersions(appName,enable);
    }

    @PostMapping("/switch")
    @Operation(summary = "应用版本切换", description = "根据应用名称和版本号切换应用版本")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean switchVersion(@Parameter(description = "应用名称", required = true) @RequestParam(required = false) String appName,
                                         @Parameter(description = "版本号", required = true) @RequestParam(required = false) String version){
        // appName and version are both optional at binding level and may be null here; the service
        // decides what happens in that case.
        return versionService.switchByAppAndVersion(appName,version);
    }

    @PostMapping("/install")
    @Operation(summary = "应用版本安装", description = "根据应用名称和版本号安装应用版本")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean<List<AppDTO>> installVersion(@Parameter(description = "应用名称", required = true) @RequestParam(required = false) String appName,
                                                     @Parameter(description = "版本文件名", required = true) @RequestParam(required = false) String fileName){
        // Install pairs an application with a version file name, which is forwarded without
        // convertFileName, unlike the status lookup. The response body is typed as a list of
        // AppDTO.
        return versionService.installByAppAndFile(appName,fileName);
    }

    @GetMapping("/status")
    @Operation(summary = "获取安装状态")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean<ProgressVo> getProgress(@Parameter(description = "文件名称", required = true) @RequestParam(required = true) String fileName){
        try {
            // Polling runs the name through convertFileName first. An encoding failure returns
            // FAILURE with the exception message rather than a progress value.
            return versionService.getProgress(SystemUtil.convertFileName(fileName));
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(),"文件名称转译异常："+e.getMessage());
        }
    }

    @DeleteMapping("/remove")
    @Operation(summary = "删除应用版本", description = "删除应用版本")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean removeVersion(@Parameter(description = "应用名称", required = true) @RequestParam(required = false) String appName,
                                      @Parameter(description = "版本号", required = true) @RequestParam(required = false) String version){
        // This endpoint is mapped as HTTP DELETE with query parameters, and a null appName or
        // version is passed on unchanged for the service to handle.
        return versionService.removeVersion(appName,version);
    }
}
