/*
 * Exposes the installed-application endpoints under /api/app and hands every request straight to
 * the injected AppService, returning whatever ResponseBean it builds. The list endpoint passes
 * optional filters and mandatory paging values through, and the install endpoint passes an
 * application name and a file name. No state is kept here beyond the service reference.
 */
package cn.galritra.ops_server.api.controller;

import cn.galritra.ops_server.api.pojo.AppVo;
import cn.galritra.ops_server.api.service.AppService;
import cn.galritra.ops_server.common.utils.ResponseBean;

import io.swagger.annotations.ApiOperation;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/app")
@ApiOperation("应用服务")
public class AppApi {

    @Autowired
    AppService appService;

    @GetMapping("/list")
    @Operation(summary = "已安装应用列表")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean<List<AppVo>> appLocalList(
            @Parameter(description = "应用名称", required = false) @RequestParam(required = false) String name,
            @Parameter(description = "应用类型：2. ARCS", required = false) @RequestParam(required = false) Integer type,
            @Parameter(description = "使用状态：0. 未启用 1. 启用", required = false) @RequestParam(required = false) Integer status,
            @Parameter(description = "当前页", required = true) @RequestParam(required = true) Integer pageNum,
            @Parameter(description = "总页数", required = true) @RequestParam(required = true) Integer pageSize) {
        // The service takes status as its last argument, after the paging values, which differs
        // from the request parameter order. Omitted filters arrive as null, while a missing
        // pageNum or pageSize makes Spring reject the request before this method runs.
        return appService.getAppList(name,type,pageNum,pageSize,status);
    }

    @PostMapping("/install")
    @Operation(summary = "文件安装",description = "根据应用文件名安装应用")
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "操作成功") })
    public ResponseBean installApp(@Parameter(description = "应用名称", required = true) @RequestParam(required = true) String appName,
                                   @Parameter(description = "文件名称", required = true) @RequestParam(required = true) String fileName){
        // Both names are forwarded unchanged, so matching fileName to a file on disk is left to
        // the service.
        return appService.installApp(appName,fileName);
    }
}
