/*
 * Relays firmware operations for the ARCS application to a remote HTTP service under
 * SystemEnvConstants.WEB_SCOPE and wraps the replies in ResponseBean results. Version queries go
 * through httpToSDK, which posts an SDK call and re-binds the reply through JSON. formatVersion
 * then turns each packed integer into an x.y.z string. Downloads and installs register a
 * ProgressCallbackImpl in callbackCache under the file name, and getProgress reads it back by that
 * name and progress type. Installs also start a DynamicScheduler task that polls remote install
 * progress until it ends. Most public methods catch their own exceptions and report them as
 * FAILURE responses.
 */
package cn.galritra.ops_server.api.service;

import cn.galritra.ops_server.api.component.CallbackCache;
import cn.galritra.ops_server.api.component.DynamicScheduler;
import cn.galritra.ops_server.api.pojo.FirmwareBo;
import cn.galritra.ops_server.api.pojo.FirmwareListBo;
import cn.galritra.ops_server.api.pojo.FirmwareVersionVo;
import cn.galritra.ops_server.api.pojo.ProgressEnum;
import cn.galritra.ops_server.api.pojo.ScopeInstallBo;
import cn.galritra.ops_server.api.pojo.ScopeResBo;
import cn.galritra.ops_server.api.service.impl.ProgressCallbackImpl;
import cn.galritra.ops_server.common.constants.ScopeApiConstants;
import cn.galritra.ops_server.common.constants.SystemEnvConstants;
import cn.galritra.ops_server.common.utils.HttpClientUtil;
import cn.galritra.ops_server.common.utils.ResponseBean;
import cn.galritra.ops_server.common.utils.ResponseCode;
import cn.galritra.ops_server.common.utils.SystemUtil;
import cn.hutool.core.util.ObjectUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 固件管理方式，功能API层
 */
@Service
public class FirmwareService {

    private static final Logger log = LogManager.getLogger(FirmwareService.class);

    /**
     * Performs all remote calls; every endpoint except the cloud download URL is built by
     * prefixing SystemEnvConstants.WEB_SCOPE.
     */
    @Autowired
    private HttpClientUtil httpClientUtil;

    /**
     * Runs the install-progress poll started by installByVersion; the polling code itself calls
     * stopTask when installation finishes, fails or its response can't be parsed.
     */
    @Autowired
    private DynamicScheduler scheduledService;

    /**
     * Maps a file name to its progress callback: downloadByCloud and installByVersion write
     * entries and getProgress reads them, so all three must use the same name for one file.
     */
    @Autowired
    private CallbackCache callbackCache;

    /**
     * 获取控制柜各组件的固件版本号
     * 功能说明：
     * 1. 根据应用名称判断是否支持当前操作（仅支持 ARCS 应用）
     * 2. 通过 HTTP 调用 SDK 获取机器人各部件固件版本
     * 3. 对版本号进行格式化处理（将长整型版本号转换为可读格式）
     * 4. 封装为统一响应结果返回给前端
     *
     * 返回结果说明：
     * - masterBoard: 主控板固件版本（格式：x.y.z）
     * - slaveBoard: 从控板固件版本（格式：x.y.z）
     * - pedestal: 基座固件版本（格式：x.y.z）
     * - tool: 末端工具固件版本（格式：x.y.z）
     * - joint: 关节固件版本列表（每个关节版本号格式化）
     *
     * 异常处理：
     * - 版本号获取或格式化失败时返回错误信息
     * - 不支持的应用类型返回成功但提示暂不支持
     *
     * @param appName 应用名称
     * @return ResponseBean 封装固件版本信息（FirmwareVersionVo 对象）或错误信息
     */
    public ResponseBean getFirmwareVersion(String appName) {
        // Any failure below, including a null SDK result reaching formatVersion, becomes a FAILURE
        // response whose message ends with the exception text.
        try {
            // Putting the literal first makes a null appName fall through to the unsupported
            // branch instead of throwing.
            if ("ARCS".equalsIgnoreCase(appName)) {
                // 获取关节固件版本列表
                List<Integer> jointFirmwareVersions = httpToSDK("getJointFirmwareVersions", List.class);
                // 获取末端工具固件版本
                Integer toolFirmwareVersion = httpToSDK("getToolFirmwareVersion", Integer.class);
                // 获取基座固件版本
                Integer pedestalFirmwareVersion = httpToSDK("getPedestalFirmwareVersion", Integer.class);
                // 获取从控板固件版本
                Integer slaveBoardFirmwareVersion = httpToSDK("getSlaveBoardFirmwareVersion", Integer.class);
                // 获取主控板固件版本
                Integer masterBoardFirmwareVersion = httpToSDK("getMasterBoardFirmwareVersion", Integer.class);
                // 格式化各部件版本号
                String masterBoard = formatVersion(masterBoardFirmwareVersion);
                // Each format call throws IllegalArgumentException when httpToSDK returned null
                // for an unsuccessful remote call, so one failing component fails the whole
                // response.
                String slaveBoard = formatVersion(slaveBoardFirmwareVersion);
                String pedestal = formatVersion(pedestalFirmwareVersion);
                String tool = formatVersion(toolFirmwareVersion);
                // 格式化关节版本列表
                List<String> joints = jointFirmwareVersions.stream().map(this::formatVersion).collect(Collectors.toList());
                // 构建固件版本信息对象
                FirmwareVersionVo firmwareVersionVo = FirmwareVersionVo.builder()
                        .masterBoard(masterBoard)
                        .slaveBoard(slaveBoard)
                        .pedestal(pedestal)
                        .tool(tool)
                        .joint(joints)
                        .build();
                // Only reached when all five SDK calls returned values that could be formatted,
                // since a null joint list fails while streaming.
                return new ResponseBean<>(firmwareVersionVo, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
            } else {
                // Unsupported applications get a SUCCESS code with no data, so callers must not
                // read success as meaning a result is present.
                log.info("暂不支持其他应用的固件版本获取（仅ARCS）");
                return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If the exception has no message, the text null is appended to the failure message.
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 获取控制柜当前固件文件列表
     * 功能说明：
     * 1. 根据应用名称判断是否支持当前操作（仅支持 ARCS 应用）
     * 2. 调用 HTTP 接口获取固件缓存文件列表（包含预发布版本）
     * 3. 将响应数据转换为固件业务对象列表
     * 4. 封装为统一响应结果返回给前端
     *
     * 查询参数说明：
     * - fileType: 文件类型（固定为 "Firmware" 表示固件文件）
     * - hasPreRelease: 是否包含预发布版本（固定为 true）
     *
     * 返回结果说明：
     * - List<FirmwareBo>: 固件文件列表，包含以下字段：
     * - name、version、downloadStatus、url、status、installationStatus、
     *   disabled、date、size、versionType、hasRemote、fileType
     *
     * 异常处理：
     * - HTTP 调用、数据转换失败或接口返回失败时返回错误信息
     * - 不支持的应用类型返回成功但不携带数据
     *
     * @param appName 应用名称
     * @return ResponseBean 封装固件列表（List<FirmwareBo>）或错误信息
     */
    public ResponseBean getFirmwareList(String appName) {
        try {
            if ("ARCS".equalsIgnoreCase(appName)) {
                // 构建查询参数
                HashMap<String, String> queryMap = Maps.newHashMap();
                // Both filters go out as query-string values, so the flag is sent as the text
                // true.
                queryMap.put("fileType", "Firmware");
                queryMap.put("hasPreRelease", "true");

                // 调用HTTP接口获取固件缓存列表
                ScopeResBo resDTO = httpClientUtil.get(SystemEnvConstants.WEB_SCOPE + ScopeApiConstants.CLOUD_FIRMWARE_LIST, null, queryMap, ScopeResBo.class);
                log.debug("获取固件版本列表: {}", resDTO);

                // On success the data must be a collection; convertCollectionToFirmwareBoList
                // throws IllegalArgumentException otherwise, and the outer catch turns that into a
                // FAILURE response.
                if (resDTO.getSuccess()) {
                    Object data = resDTO.getData();
                    // 转换为固件业务对象列表
                    List<FirmwareBo> firmwareBoList = convertCollectionToFirmwareBoList(data);
                    return new ResponseBean<>(firmwareBoList, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
                }
                // A remote failure forwards the remote message rather than the generic failure
                // text.
                return new ResponseBean<>(ResponseCode.FAILURE.getCode(), resDTO.getMessage());
            }
            log.info("暂不支持其他应用的固件列表获取（仅ARCS）");
            return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());

        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 从云端下载指定版本固件文件
     * 功能说明：
     * 1. 通过 HTTP 客户端从云端 URL 下载固件文件
     * 2. 保存到临时目录下
     * 3. 初始化回调缓存，用于后续查询下载进度
     * 4. 下载完成后返回成功状态
     *
     * @param url 云端固件下载地址
     * @return ResponseBean 封装操作结果（成功/失败，含错误信息）
     */
    @Async("fileDownloadExecutor")
    public ResponseBean downloadByCloud(String url) {
        // 从url中获取文件名称
        String fileNameFromUrl = httpClientUtil.getFileNameFromUrl(url);
        // The callback is cached before the path check and the transfer, so a rejected name or a
        // failed download still shows up through getProgress as a failed DOWNLOAD entry.
        try {
            // 获取临时目录
            String downloadDir = SystemUtil.generatorTmpDir();
            // 初始化回调处理类，用于进度查询
            ProgressCallbackImpl progressCallback = new ProgressCallbackImpl(ProgressEnum.DOWNLOAD.getCode());
            // 缓存回调对象，用于进度查询接口使用
            callbackCache.put(fileNameFromUrl, progressCallback);
            // Example: a temp directory /tmp/a and the file name fw.bin give /tmp/a/fw.bin; a name
            // such as ../fw.bin resolves outside the directory and ensureInsideDir throws
            // IOException.
            String savePath = downloadDir + File.separator + fileNameFromUrl;
            ensureInsideDir(downloadDir, savePath);
            // Runs the transfer on this async thread, passing progressCallback so progress can be
            // read through getProgress while it runs.
            httpClientUtil.downloadWithProgress(url, savePath, progressCallback);
            log.info("已完成下载云端文件，保存地址： {}", savePath);
            return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
        } catch (IOException e) {
            log.error("云端文件文件下载失败: {}", e.getMessage());
            // 若下载失败，设置失败状态到缓存回调，前端可查询到失败进度
            HttpClientUtil.ProgressCallback callback = callbackCache.get(fileNameFromUrl);
            if (callback != null) {
                callback.setFailed(true);
                callback.setErrorMessage("云端文件文件下载失败: " + e.getMessage());
            }
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 获取固件下载/安装的实时进度
     * 功能说明：
     * 1. 从回调缓存中根据文件名称获取对应的进度回调对象
     * 2. 校验回调对象的进度类型与请求类型一致（类型为空时默认为下载）
     * 3. 将回调对象转换为前端使用的进度 VO 对象返回
     *
     * @param fileName 固件文件名称（与下载/安装时缓存的文件名一致）
     * @param type     进度类型（下载/安装）
     * @return ResponseBean 封装进度信息（ProgressVo 对象）或错误信息
     */
    public ResponseBean getProgress(String fileName, Integer type) {
        // ObjectUtil.isEmpty treats null as empty, so a missing type defaults to DOWNLOAD.
        if (ObjectUtil.isEmpty(type)) {
            type = ProgressEnum.DOWNLOAD.getCode();
        }
        // 从缓存中获取进度回调对象
        HttpClientUtil.ProgressCallback callback = callbackCache.get(fileName);
        // Name and type must both match: an INSTALL entry is not returned for a DOWNLOAD query,
        // and install entries are keyed by the name after SystemUtil.convertFileName.
        if (ObjectUtil.isNotEmpty(callback) && Objects.equals(callback.getType(), type)) {
            // 转换为进度VO并返回
            return new ResponseBean<>(callback.convertToProgressVo(), ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
        }
        // The same failure is returned whether no entry exists or the stored type differs.
        log.warn("没有找到下载/安装固件进度：{}", fileName);
        return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "没有找到下载/安装固件进度");
    }

    /**
     * 查询本地缓存固件文件可升级部件列表
     * 功能说明：
     * 1. 根据固件名称调用接口获取固件部件列表
     * 2. 收集所有可升级的部件名称
     *
     * 排除规则：
     * - 固件名称为 ControlBox 或 Robot 的部件
     * - 已禁用（disabled=true）或 status=3 的部件
     *
     * @param fileName 固件名称
     * @return ResponseBean 封装可升级部件名称列表或错误信息
     */
    public ResponseBean firmwareUpgradableList(String fileName) {
        try {
            // The local mapper builds the request body and later binds the untyped reply data into
            // FirmwareListBo objects, nested children included.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode requestBody = mapper.createObjectNode();
            requestBody.put("name", fileName);
            // 调用HTTP接口获取固件列表
            ScopeResBo resDTO = httpClientUtil.post(SystemEnvConstants.WEB_SCOPE + ScopeApiConstants.FIRMWARE_UPGRADABLE_LIST, null, requestBody, ScopeResBo.class);
            log.info("获取固件列表: {}", resDTO);
            if (resDTO.getSuccess()) {
                List<FirmwareListBo> firmwareList = mapper.convertValue(resDTO.getData(), new TypeReference<List<FirmwareListBo>>() {
                });
                // Names are appended depth-first, each parent before its children, and duplicates
                // are kept.
                List<String> list = new ArrayList<>();
                collectUpgradableFirmwareNames(firmwareList, list);
                return new ResponseBean<>(list, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            }
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), resDTO.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 递归收集可升级的部件名称（辅助方法）
     * 功能说明：
     * 1. 递归遍历固件列表中的所有节点（包括子节点）
     * 2. 筛选符合条件的固件名称
     * 3. 将符合条件的名称添加到结果列表中
     *
     * 筛选条件：
     * - 固件名称不等于 ControlBox 和 Robot
     * - 固件未禁用
     * - 固件 status 不等于 3
     *
     * @param firmwareList 固件列表（可能包含嵌套的子节点）
     * @param result       用于存储可升级部件名称的结果列表（输出参数）
     */
    private void collectUpgradableFirmwareNames(List<FirmwareListBo> firmwareList, List<String> result) {
        // A null or empty child list ends the recursion, so leaf nodes need no children value.
        if (firmwareList == null || firmwareList.isEmpty()) {
            return;
        }
        for (FirmwareListBo firmware : firmwareList) {
            // A null entry is skipped together with its whole subtree.
            if (firmware == null) {
                continue;
            }
            // 收集条件：名称非控制柜/整体机器人，且未禁用、状态不为3
            if (!firmware.getName().equals("ControlBox")
                    && !firmware.getName().equals("Robot")
                    && !Boolean.TRUE.equals(firmware.getDisabled())
                    && !Objects.equals(firmware.getStatus(), 3)) {
                // The filter applies to each node alone: an excluded ControlBox or Robot node
                // still has its children visited. Example: Robot with children joint1 and a
                // disabled tool yields [joint1].
                result.add(firmware.getName());
            }
            // 递归处理子节点，继续收集嵌套的固件名称
            collectUpgradableFirmwareNames(firmware.getChildren(), result);
        }
    }

    /**
     * 安装指定版本固件文件（对应升级文件中需要的部件）
     * 功能说明：
     * 1. 转换固件文件名称
     * 2. 验证当前应用是否为支持的 ARCS 应用
     * 3. 构建安装请求参数（指定固件名称、需要升级安装的部件列表）
     * 4. 调用 HTTP 接口触发固件安装流程
     * 5. 初始化进度回调和定时任务，定期查询安装进度
     * 6. 安装过程中通过进度回调更新状态，完成或失败后停止定时任务
     *
     * 入参说明：
     * - upgradeList: 需要安装的部件列表（逗号分隔字符串）
     * 示例："base,joint1,joint2,tool"
     *
     * @param fileName    固件名称
     * @param appName     应用名称（当前仅支持 ARCS 应用升级）
     * @param upgradeList 需要的升级部件列表（为空默认升级所有部件）
     * @return ResponseBean 封装安装触发结果（成功/失败信息）
     */
    public ResponseBean installByVersion(String fileName, String appName, String upgradeList) {
        try {
            // The converted name is used for the install request, the cache key and every poll, so
            // getProgress must be called with this converted form.
            fileName = SystemUtil.convertFileName(fileName);
            // 验证是否支持当前应用升级（仅支持 ARCS 应用）
            if ("ARCS".equalsIgnoreCase(appName)) {
                // 构建固件安装请求参数
                ObjectMapper firmwareMapper = new ObjectMapper();
                ObjectNode requestBody = firmwareMapper.createObjectNode();
                requestBody.put("name", fileName);
                // 构建安装的部件列表（指定需要升级的组件）
                ArrayNode fileListArray = firmwareMapper.createArrayNode();
                // A null or empty upgradeList selects the default set of nine components;
                // otherwise the string is split on commas and each piece is sent as given.
                if (upgradeList != null && !upgradeList.isEmpty()) {
                    // 使用前端传入的部件列表
                    Arrays.stream(upgradeList.split(",")).forEach(fileListArray::add);
                } else {
                    // 默认完整安装所有部件
                    Arrays.asList("master_board", "base", "joint1", "joint2", "joint3", "joint4", "joint5", "joint6", "tool").forEach(fileListArray::add);
                }
                requestBody.set("fileList", fileListArray);
                // 调用HTTP接口触发安装
                ScopeResBo resDTO = httpClientUtil.post(SystemEnvConstants.WEB_SCOPE + ScopeApiConstants.INSTALL_FIRMWARE, null, requestBody, ScopeResBo.class);
                log.debug("开始安装固件: {}", resDTO);
                // The callback and poll are set up only after the remote side accepts the install;
                // a rejected request returns its message and creates no cache entry.
                if (resDTO.getSuccess()) {
                    // 初始化进度回调处理类
                    ProgressCallbackImpl progressCallback = new ProgressCallbackImpl(ProgressEnum.INSTALL.getCode());
                    // 缓存回调对象，供进度查询接口使用
                    callbackCache.put(fileName, progressCallback);
                    // A separate effectively final copy is needed because fileName was reassigned
                    // above and the anonymous task captures it.
                    String finalFileName = fileName;
                    // 启动定时任务，定期查询安装进度
                    scheduledService.startTask(new DynamicScheduler.CustomTaskCallback() {
                        @Override
                        public void performTask() {
                            ObjectMapper mapper = new ObjectMapper();
                            ObjectNode requestBody = mapper.createObjectNode();
                            requestBody.put("name", finalFileName);
                            ScopeResBo installRes = httpClientUtil.post(SystemEnvConstants.WEB_SCOPE + ScopeApiConstants.INSTALL_PROGRESS, null, requestBody, ScopeResBo.class);
                            log.debug("获取安装固件进度: {}", installRes);
                            // An unsuccessful poll reply changes nothing and does not stop the
                            // task, so polling goes on until a later reply ends it.
                            if (installRes.getSuccess()) {
                                Object data = installRes.getData();
                                try {
                                    // The untyped data is serialized and read back so it binds to
                                    // ScopeInstallBo.
                                    String json = mapper.writeValueAsString(data);
                                    ScopeInstallBo scopeInstallBo = mapper.readValue(json, ScopeInstallBo.class);
                                    // Progress is stored before the end checks, so the last value,
                                    // such as 100, stays readable through getProgress after the
                                    // task stops.
                                    progressCallback.setProgress(scopeInstallBo.getNumber());
                                    log.debug("当前安装进度: {}", scopeInstallBo.getNumber());
                                    // 安装完成或失败时停止定时任务
                                    if (scopeInstallBo.getNumber() > 99) {
                                        // Any value above 99 ends polling; if this final reply
                                        // also reports status false with endTag true, the failure
                                        // is recorded first.
                                        log.info("安装进度获取完成，关闭定时任务: {}", scopeInstallBo.getNumber());
                                        // 处理安装失败的情况
                                        if (scopeInstallBo.getStatus().equals(false) && scopeInstallBo.getEndTag().equals(true)) {
                                            setInstallFirmwareFailedProgress(progressCallback, scopeInstallBo);
                                        }
                                        scheduledService.stopTask();
                                    } else if (scopeInstallBo.getStatus().equals(false) && scopeInstallBo.getEndTag().equals(true)) {
                                        // 处理安装失败的情况
                                        setInstallFirmwareFailedProgress(progressCallback, scopeInstallBo);
                                        // Below 100, status false with endTag true means the
                                        // install ended with an error, so polling stops early.
                                        scheduledService.stopTask();
                                    }
                                } catch (Exception e) {
                                    // A parse failure, or a reply missing status or endTag, also
                                    // stops polling, but leaves the callback without a failure
                                    // flag, so getProgress keeps returning the last stored
                                    // progress.
                                    log.warn("获取安装固件进度失败：{}", e.getMessage());
                                    e.printStackTrace();
                                    // 发生异常时停止定时任务
                                    scheduledService.stopTask();
                                }
                            }
                        }
                    });
                    // Success here means the install was accepted and polling started, not that
                    // installation finished.
                    return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
                }
                return new ResponseBean<>(ResponseCode.FAILURE.getCode(), resDTO.getMessage());
            }
            log.info("暂不支持其他应用的固件安装（仅ARCS）");
            return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 重启控制柜
     *
     * @return {@link ResponseBean}
     */
    public ResponseBean rebootControlBox() {
        try {
            // No headers or query parameters are sent with the reboot request.
            ScopeResBo rebootRes = httpClientUtil.get(SystemEnvConstants.WEB_SCOPE + ScopeApiConstants.REBOOT, null, null, ScopeResBo.class);
            log.debug("重启控制柜: {}", rebootRes);
            if (rebootRes.getSuccess()) {
                return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            }
            // A failed reply gets a fixed message instead of the remote one.
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "重启控制柜失败!");
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }


    // ----------------------工具方法---------------------------

    /**
     * 集合转换为固件列表
     *
     * @param obj obj
     * @return {@link List }<{@link FirmwareBo }>
     */
    public List<FirmwareBo> convertCollectionToFirmwareBoList(Object obj) {
        // 首先确保传入的对象是 Collection 类型
        if (obj instanceof Collection) {
            // Elements that are not LinkedHashMap are dropped without error, so the result can be
            // shorter than the input; an empty collection yields an empty list.
            Collection<?> collection = (Collection<?>) obj;

            // 使用Stream进行转换
            return collection.stream()
                    // 过滤掉不是LinkedHashMap类型的元素（防止ClassCastException）
                    .filter(item -> item instanceof LinkedHashMap)
                    // 将每一项强制转换为LinkedHashMap<String, Object>
                    .map(item -> convertMapToFirmwareBo((LinkedHashMap<String, Object>) item))
                    // 收集结果到新的List中
                    .collect(Collectors.toList());
        } else {
            // 如果不是集合类型，抛出异常
            throw new IllegalArgumentException("对象不是集合类型");
        }
    }

    /**
     * 校验保存路径位于下载目录之内
     *
     * @param dir      下载目录
     * @param filePath 保存路径
     * @throws IOException 保存路径不在下载目录内时抛出
     */
    private void ensureInsideDir(String dir, String filePath) throws IOException {
        // Both paths are made absolute and normalized so . and .. segments resolve before
        // comparing; Path.startsWith compares whole components, so /tmp/ab is not treated as
        // inside /tmp/a.
        Path base = Paths.get(dir + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        // A target equal to the base means the name was empty or resolved to the directory itself,
        // which is rejected as well.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("无效的文件名称: " + filePath);
        }
    }

    /**
     * 设置安装固件失败进度
     *
     * @param progressCallback 进度回调
     * @param scopeInstallBo   固件安装进度
     */
    private void setInstallFirmwareFailedProgress(ProgressCallbackImpl progressCallback, ScopeInstallBo scopeInstallBo) {
        log.warn("安装固件失败：{}", scopeInstallBo.getMsg());
        // Called only when status is false, so this sets failed to true.
        progressCallback.setFailed(!scopeInstallBo.getStatus());
        progressCallback.setErrorMessage(scopeInstallBo.getMsg());
    }

    /**
     * MAP转换为固件响应类
     *
     * @param map map
     * @return {@link FirmwareBo }
     */
    private FirmwareBo convertMapToFirmwareBo(LinkedHashMap<String, Object> map) {
        // Values are cast directly: a missing key gives null, while a value of another JSON type,
        // such as a numeric status, throws ClassCastException, which getFirmwareList reports as a
        // failure.
        FirmwareBo firmwareBo = new FirmwareBo();

        // 设置各字段（字符串、布尔值、整型）
        firmwareBo.setName((String) map.get("name"));
        firmwareBo.setVersion((String) map.get("version"));

        firmwareBo.setDownloadStatus((Boolean) map.get("downloadStatus"));
        firmwareBo.setUrl((String) map.get("url"));
        firmwareBo.setStatus((String) map.get("status"));
        firmwareBo.setInstallationStatus((Boolean) map.get("installationStatus"));
        firmwareBo.setDisabled((Boolean) map.get("disabled"));
        firmwareBo.setDate((String) map.get("date"));
        firmwareBo.setSize((String) map.get("size"));

        // versionType must arrive as an Integer; any other numeric type fails the cast.
        firmwareBo.setVersionType((Integer) map.get("versionType"));
        firmwareBo.setHasRemote((Boolean) map.get("hasRemote"));
        firmwareBo.setFileType((String) map.get("fileType"));

        return firmwareBo;
    }

    /**
     * SDK HTTP 接口调用封装方法
     * 以 RobotState 模块、无参数的方式调用指定 SDK 函数
     *
     * @param functionName 功能函数名（如"getJointFirmwareVersions"，方法内拼接到请求体）；
     * @param responseType 返回数据的目标类型（如List.class/Integer.class）；
     * @return 解析后的目标类型对象（如List<Integer>/Integer），接口返回失败时返回null；
     * @throws JsonProcessingException JSON解析/序列化异常；
     */
    private <T> T httpToSDK(String functionName, Class<T> responseType) throws JsonProcessingException {
        // 步骤1：构建HTTP请求体
        HashMap<String, Object> bodyMap = Maps.newHashMap();
        // Every call targets the RobotState module with an empty parameter list; only the function
        // name varies.
        bodyMap.put("moduleName", "RobotState");
        bodyMap.put("functionNam", functionName);
        bodyMap.put("params", Arrays.asList());

        // 步骤2：发起HTTP请求
        ScopeResBo resBo = httpClientUtil.post(SystemEnvConstants.WEB_SCOPE + ScopeApiConstants.SDK_REMOTE, null, bodyMap, ScopeResBo.class);
        log.debug("获取SDK响应数据: {}", resBo);

        // 步骤3：校验请求结果并解析返回数据
        if (resBo.getSuccess()) {
            // With List.class the elements keep whatever numeric types JSON binding produced,
            // which formatVersion accepts through parseVersion.
            return convertJsonToObject(resBo.getData(), responseType);
        }
        // getFirmwareVersion then fails, either in formatVersion or when streaming a null joint
        // list.
        return null;
    }

    /**
     * 将 JSON 兼容的 Object 转换为指定目标类对象。
     * <p>
     * 先序列化为 JSON 字符串，再反序列化为目标类型；每次调用新建 ObjectMapper。
     * 转换失败时抛出 RuntimeException。
     * </p>
     *
     * @param data        待转换的 JSON 兼容对象（如 接口返回的 resBo.getData()）；
     * @param targetClass 目标类型的 Class 对象（如 List.class / Integer.class）；
     * @return 转换后的目标类型对象；
     * @throws RuntimeException JSON 转换失败时抛出，包含失败原因和目标类型；
     */
    private <T> T convertJsonToObject(Object data, Class<T> targetClass) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // The string round trip lets Jackson bind loosely typed data to targetClass, for
            // example a JSON number to Integer.
            String json = objectMapper.writeValueAsString(data);
            return objectMapper.readValue(json, targetClass);
        } catch (JsonProcessingException e) {
            // The cause is kept, and the message names the target type.
            throw new RuntimeException("JSON转换失败: " + targetClass.getSimpleName(), e);
        }
    }

    /**
     * 版本号格式化功能明细：
     * - 由于底层返回数据固件版本为整型，通过将固件版本转换格式化为可读性格式:
     * 例如：1000100 → 1.0.100
     *
     * @param version 原始版本号（Object 类型：混合类型接收，适用于放入 List<Object> 的场景）
     * @return 格式化后的版本号字符串（如 "1.0.100"），非法版本时抛出 IllegalArgumentException
     */
    private String formatVersion(Object version) {
        long versionValue = parseVersion(version);
        // The integer packs three decimal fields: millions give the major part, then thousands and
        // units. Example 2003015: x=2, rx=3015, y=3, z=15, giving 2.3.15; parts are not
        // zero-padded, so 1000005 gives 1.0.5.
        long x = versionValue / 1000000L;
        long rx = versionValue % 1000000L;
        long y = rx / 1000L;
        long z = rx % 1000L;
        return String.format("%d.%d.%d", x, y, z);
    }

    /**
     * 解析版本号（辅助方法：支持多类型输入）
     * 适配场景：
     * 1. 强类型 Number（Integer/Long/等）；
     * 2. 泛型集合 List<Integer>/List<Long> 中的元素（编译期为 Integer/Long，运行时为 Number 子类）；
     * 3. 混合类型集合 List<Object> 中的元素（运行时可能为 Integer/Long/String 等）；
     * 4. 字符串类型版本号（如 "1000100" 或 " 1000100 "）；
     *
     * @param version 版本号（Object 类型，兼容 List<Object> 元素）
     * @return 解析后的 long 类型版本号
     * @throws IllegalArgumentException 版本非法/为空或类型不支持时抛出
     */
    private long parseVersion(Object version) {
        // 1. 空值校验（兼容 List 中的 null 元素）
        if (version == null) {
            throw new IllegalArgumentException("版本号不存在");
        }
        // 2. 优先处理 Number 类型（包含所有基础数值类型的包装类：Integer/Long/Short/Byte/Float/Double）
        if (version instanceof Number) {
            // Fractional values are truncated by longValue, for example 1000100.9 becomes 1000100.
            return ((Number) version).longValue(); // 统一转 long，兼容所有数值类型
        }
        // 3. 处理字符串类型（去除前后空格，支持字符串格式的版本号）
        if (version instanceof String) {
            try {
                // Only surrounding whitespace is removed; a dotted string like 1.0.100 fails and
                // is reported as invalid.
                return Long.parseLong(((String) version).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("版本格式无效: " + version, e);
            }
        }
        // 4. 兜底处理：其他类型（如 Character/自定义类型，尝试转字符串后解析）
        try {
            // Other types are parsed from their toString text, for example the Character 7 gives
            // 7.
            return Long.parseLong(version.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("不支持的版本类型: " + version.getClass().getName(), e);
        }
    }
}
