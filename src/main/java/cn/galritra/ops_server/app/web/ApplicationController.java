/*
 * Serves application management over HTTP under /app, covering several tasks. It lists local and
 * online apps; opens, closes, enables or disables and restarts them; and uploads or installs
 * packages from a URL, an uploaded file or a server path. It also scans server install locations
 * and reads install logs. Every handler except the plugin-type lookup forwards its bound
 * parameters unchanged to one AppService method and returns the resulting ResponseBean as is. The
 * plugin-type lookup reads the PluginEnum constants directly and returns them unwrapped. No state
 * is held beyond the injected service, and no call order is enforced here.
 */
package cn.galritra.ops_server.app.web;

import cn.galritra.ops_server.app.dto.AppDTO;
import cn.galritra.ops_server.app.enums.PluginEnum;
import cn.galritra.ops_server.app.service.AppService;
import cn.galritra.ops_server.common.utils.ResponseBean;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * app表 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/app")
public class ApplicationController {

    /**
     * Field-injected by Spring; all handlers except getPluginTypes depend on it being set.
     */
    @Autowired
    AppService appService;
    /**
     * @describe	获取插件类型枚举
     * */
    @GetMapping("/getEnum")
    @Operation(summary = "获取插件类型枚举")
    public Object getPluginTypes(){
        // values() builds a fresh array of every PluginEnum constant in declaration order. It is
        // returned as a bare Object rather than a ResponseBean, so the client receives the array
        // as the JSON converter serializes it, without the usual wrapper.
        return PluginEnum.values();
    }

    /**
     * 获取应用列表信息
     * @param name
     * @param isInstalled
     * @param pluginType
     * @param isUpdatable
     * @param pageNum
     * @param pageSize
     * @return
     */
    @PostMapping(value = "/getAppList")
    @Operation(summary = "获取应用列表信息")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean<List<AppDTO>> queryAppList(
            @Parameter(description = "应用名称",required = false)@RequestParam(required = false) String name,
            @Parameter(description = "是否安装",required = false)@RequestParam(required = false)Integer isInstalled,
            @Parameter(description = "插件类型",required = false)@RequestParam(required = false)Integer pluginType,
            @Parameter(description = "是否更新",required = false)@RequestParam(required = false)Integer isUpdatable,
            @Parameter(description = "分页页码",required = true)@RequestParam(required = true)Integer pageNum,
            @Parameter(description = "分页条数",required = true)@RequestParam(required = true)Integer pageSize,
            @Parameter(description = "列表分类",required = false)@RequestParam(required = false)Integer tableType,
            @Parameter(description = "可更新",required = false)@RequestParam(required = false)Integer isUpdate,
            @Parameter(description = "语言类型",required = false)@RequestParam(required = false)String lang,
            @Parameter(description = "启用状态",required = false)@RequestParam(required = false) String status,
            @Parameter(description = "兼容类型",required = false)@RequestParam(required = false)String compatible){
        // pageNum and pageSize are the only required parameters: Spring rejects a request that
        // lacks either, or that carries a non-integer value, with a 400 before this method runs.
        // The eleven values are forwarded by position, so the argument order here must match
        // getAppList's signature exactly; two swapped Integers or Strings would still compile but
        // would filter on the wrong fields.
        return appService.getAppList(name, isInstalled, pluginType, isUpdatable, pageNum, pageSize, tableType, isUpdate, lang, status, compatible);
    }
    /**
     * 获取在线应用列表信息
     * @param name
     * @param pluginType
     * @param isUpdatable
     * @param pageNum
     * @param pageSize
     * @return
     */
    @PostMapping(value = "/getOnlineAppList")
    @Operation(summary = "获取在线应用列表信息")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean<List<AppDTO>> queryOnlineAppList(
            @Parameter(description = "应用名称",required = false)@RequestParam(required = false) String name,
            @Parameter(description = "插件类型",required = false)@RequestParam(required = false)Integer pluginType,
            @Parameter(description = "是否更新",required = false)@RequestParam(required = false)Integer isUpdatable,
            @Parameter(description = "分页页码",required = true)@RequestParam(required = true)Integer pageNum,
            @Parameter(description = "分页条数",required = true)@RequestParam(required = true)Integer pageSize,
            @Parameter(description = "列表分类",required = false)@RequestParam(required = false)Integer tableType,
            @Parameter(description = "可更新",required = false)@RequestParam(required = false)Integer isUpdate,
            @Parameter(description = "语言类型",required = false)@RequestParam(required = false)String lang,
            @Parameter(description = "兼容类型",required = false)@RequestParam(required = false)String compatible){
        // The same paging rule applies as for the local list, but without isInstalled or status.
        // The nine values go to getOnlineAppList by position, e.g. tableType as the sixth and
        // isUpdate as the seventh.
        return appService.getOnlineAppList(name, pluginType, isUpdatable, pageNum, pageSize,tableType,isUpdate, lang, compatible);
    }

    /**
     * 打开应用
     * @param appId
     * @return
     */
    @PostMapping(value = "/openApp")
    @Operation(summary = "打开应用")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean openApp (
            @Parameter(description = "应用Id",required = true)@RequestParam(required = true) String appId){
        // appId is required at the binding level, so a request without it is rejected with 400
        // before the service is called.
        return appService.openApp(appId);
    }

    /**
     * 关闭应用
     * @param appId
     * @return
     */
    @PostMapping(value = "/closeApp")
    @Operation(summary = "关闭应用")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean closeApp (
            @Parameter(description = "应用Id",required = true)@RequestParam(required = true) String appId){
        // Mirrors openApp: the same required appId, forwarded to closeApp.
        return appService.closeApp(appId);
    }
    /**
     * 启用/禁用
     * @param appId
     * @param status
     * @return
     */
    @PutMapping(value = "/updateStatus")
    @Operation(summary = "禁用/启用")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean updateStatus (
            @Parameter(description = "应用Id",required = true)@RequestParam(required = true) String appId,
            @Parameter(description = "状态",required = true)@RequestParam(required =  true) Integer status){
        // Mapped to PUT; both appId and an integer status must be present and parse, otherwise
        // Spring responds 400. The service receives them as given, with no range check on status
        // here.
        return appService.updateStatus(appId,status);

    }

    /**
     * 手动安装
     * @param appUrl
     * @return
     */
    @PostMapping(value = "/fileUploadByUrl")
    @Operation(summary = "手动安装")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean fileUploadByUrl(
            @Parameter(description = "应用路径",required = true)@RequestParam(required = true) String appUrl){
     // The URL string is passed through unchanged; this controller neither validates its form nor
     // fetches it.
     return appService.fileUploadByUrl(appUrl);
    }
    /**
     * 文件上传
     * @param file
     * @return
     */
    @PostMapping(value = "/uploadApp")
    @Operation(summary = "文件上传")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean fileUploadApp(@Parameter(description = "应用文件",required = true)@RequestParam("file")MultipartFile file){
        // Expects a multipart/form-data request with a part named file; Spring rejects a request
        // without that part before this call.
        return appService.fileUploadApp(file);
    }

    /**
     * 文件安装
     * @param appId
     * @return
     */
    @PostMapping(value = "/installApp")
    @Operation(summary = "文件安装",description = "根据应用ID安装应用")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean installApp(
            @Parameter(description = "应用ID",required = true)@RequestParam(required = false) String appId){
        // Unlike openApp, appId is optional at the binding level, so installApp can be called with
        // null.
        return appService.installApp(appId);
    }

    /**
     * 扫描服务器路径
     * @return
     */
    @GetMapping("/getServerUrl")
    @Operation(summary = "扫描服务器安装路径",description = "扫描并返回服务器上的安装路径")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean getServerUrl(){
       // Takes no input; the scan and the shape of its result come entirely from getServerUrl.
       return  appService.getServerUrl();
    }
    /**
     * 扫描服务器安装包
     * @param path
     * @return
     */
    @GetMapping("/getServerApp")
    @Operation(summary = "扫描服务器安装包文件",description = "扫描并返回服务器上指定路径下的安装包列表，通过查询参数指定路径")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean getServerApp(@RequestParam(value = "path", required = true) String path){
        // path comes from the query string and is required; the controller hands it over verbatim,
        // without normalising or restricting it.
        return  appService.getServerApp(path);
    }

    /**
     * 固定文件安装
     * @param path
     * @return
     */
    @PostMapping("/saveServerApp")
    @Operation(summary = "固定文件安装",description = "根据文件路径安装文件")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public  ResponseBean saveServerApp(@Parameter(description = "文件路径",required = true)@RequestParam(required = false) String path){
        // Installs from a server path through serverAppSave. Here path is optional, and the second
        // argument is always null.
        return appService.serverAppSave(path,null);
    }

    /**
     * app重启
     * @param appId
     * @return
     */
    @GetMapping(value = "/restartArcs")
    @Operation(summary = "应用重启",description = "arcs重启")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean restartArcs(
            @Parameter(description = "应用Id",required = true)@RequestParam(required = true) String appId){
        // Restart is mapped to GET, with a required appId that goes straight to restartArcs.
        return appService.restartArcs(appId);
    }

    /**
     * 查看应用日志
     * @param appName
     * @param type
     * @param level
     * @return
     */
    @GetMapping(value = "/getInstallLog")
    @Operation(summary = "查看应用日志",description = "查看应用日志，返回安装日志结果")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",description = "操作成功")
    })
    public ResponseBean getInstallLog(@RequestParam(value = "appName", required = false)String appName, @RequestParam(value = "type", required = false)Integer type, @RequestParam(value = "level", required = false)Integer level){
        // All three filters are optional and nullable, including the Integer type and level, and
        // they are forwarded in the order appName, type, level.
        return appService.getInstallLog(appName, type, level);
    }

}
