/*
 * Exposes app version operations as HTTP POST and DELETE endpoints under /appVersion: listing
 * versions, switching, installing, uninstalling, downloading and deleting a version. Each handler
 * copies its request parameters or body fields straight into one call on an injected service. It
 * returns that service's ResponseBean untouched, with no checks or conversion of its own. Every
 * version endpoint goes to AppVersionsService except installation, which goes to AppService. The
 * class keeps no state beyond the two injected services and imposes no order on the calls.
 */
package cn.galritra.ops_server.app.web;

import cn.galritra.ops_server.app.dto.AppDTO;
import cn.galritra.ops_server.app.dto.DownloadAppDto;
import cn.galritra.ops_server.app.service.AppService;
import cn.galritra.ops_server.app.service.AppVersionsService;
import cn.galritra.ops_server.common.utils.ResponseBean;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * app版本表 前端控制器
 */
@RestController
@RequestMapping("/appVersion")
public class AppVersionController {

    /**
     * Spring injects this package-private field after construction; an instance built with new
     * outside the container would leave it null, and every handler that forwards to it would
     * throw.
     */
    @Autowired
    AppVersionsService appVersionsService;

    /**
     * Injected the same way, but used only by installAppVersion.
     */
    @Autowired
    AppService appService;

    /**
     * 获取版本列表信息
     * @param appId
     * @return
     */
    @PostMapping(value = "/getVersionList")
    @Operation(summary = "获取版本列表信息",description = "根据应用ID获取版本列表")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean<List<AppDTO>> queryVersionList(
            @Parameter(description = "应用ID",required = false)@RequestParam(required = false) String appId,
            @Parameter(description = "应用Name",required = false)@RequestParam(required = false)String appName,
            @Parameter(description = "列表分类",required = false)@RequestParam(required = false)Integer tableType,
            @Parameter(description = "插件类型",required = false)@RequestParam(required = false)Integer pluginType,
            @Parameter(description = "是否预发布",required = false)@RequestParam(required = false)Integer isRelease,
            @Parameter(description = "语言类型",required = false)@RequestParam(required = false)String lang,
            @Parameter(description = "兼容类型",required = false)@RequestParam(required = false)String compatible){
        // All seven filters are optional, so any of them may reach the service as null; they are
        // passed on in declaration order without being combined or defaulted here.
        return appVersionsService.getAppVersions(appId,appName, tableType, pluginType, isRelease,lang, compatible);
    }

    /**
     * 版本切换
     * @param versionId
     * @return
     */
    @PostMapping(value = "/switchAppVersion")
    @Operation(summary = "版本切换",description = "根据版本ID切换应用版本")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean<List<AppDTO>> switchVersion(
            @Parameter(description = "版本ID",required = true)@RequestParam(required = false) String versionId){
        // Because required is false on the binding, a request without versionId is still accepted
        // and null is passed on; the Swagger required flag affects only the generated
        // documentation.
        return appVersionsService.switchVersion(versionId);
    }

    /**
     * 应用卸载
     * @param versionId
     * @return
     */
    @PostMapping(value = "/uninstallApp")
    @Operation(summary = "文件卸载",description = "根据版本ID卸载应用")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean uninstallApp(
            @Parameter(description = "版本ID",required = true)@RequestParam(required = false) String versionId){
        // The same binding rule applies here, so uninstallApp can receive a null versionId.
        return appVersionsService.uninstallApp(versionId);
    }

    /**
     * 应用安装
     * @param versionId
     * @return
     */
    @PostMapping(value = "/installAppVersion")
    @Operation(summary = "安装版本包",description = "根据版本ID安装应用版本")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean installAppVersion(
            @Parameter(description = "版本ID",required = true)@RequestParam(required = false) String versionId){
        // Installation by version ID is delegated to AppService rather than AppVersionsService,
        // and this endpoint always supplies null as the second argument.
        return appService.installVersion(versionId,null);
    }

    /**
     * 应用下载
     * @param dto
     * @return
     */
    @PostMapping(value = "/downloadApp")
    @Operation(summary = "下载版本包", description = "根据版本ID安装应用版本")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean downloadApp(@RequestBody DownloadAppDto dto){
        // The JSON body must be present, since @RequestBody defaults to required and Spring
        // answers 400 otherwise; its four fields are unpacked into separate arguments in the order
        // url, appName, version, isUse.
        return appVersionsService.downloadApp(dto.getUrl(), dto.getAppName(), dto.getVersion(), dto.getIsUse());
    }

    /**
     * 删除应用安装版本
     * @param version
     * @param appId
     * @return
     */
    @DeleteMapping(value = {"/delVersion"})
    @Operation(summary = "删除应用安装版本", description = "删除应用安装版本")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean delVersion(@Parameter(description = "应用版本",required = true) @RequestParam(required = false) String version, @Parameter(description ="应用ID",required = true) @RequestParam(required = false) String appId){
        // Both version and appId arrive as query parameters on a DELETE request, and either may be
        // null because neither binding is required.
        return appVersionsService.delVersion(version, appId);
    }

}
