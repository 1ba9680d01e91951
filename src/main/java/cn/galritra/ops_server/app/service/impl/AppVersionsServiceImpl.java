/*
 * Serves the version list, switching, uninstalling, downloading and deleting of installed
 * application versions, using the database, local directories and shell scripts. Queries either
 * read local version rows or merge the remote app store catalogue with local install state, and
 * they first mark rows whose directories are gone as deleted. Switching and uninstalling run a
 * package script, then update the rows. Uninstalling the enabled version can call switchVersion to
 * enable another one. Downloads run on a background thread with ranged parallel requests, publish
 * progress over WebSocket, and hand the finished file to AppServiceImpl.serverAppSave.
 */
package cn.galritra.ops_server.app.service.impl;

import cn.galritra.ops_server.app.dto.ApiResponseDTO;
import cn.galritra.ops_server.app.dto.AppStoreDTO;
import cn.galritra.ops_server.app.dto.AppVersionDTO;
import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.app.enums.AppVersionEnums;
import cn.galritra.ops_server.app.enums.InstallEnum;
import cn.galritra.ops_server.app.enums.PackageTypeEnum;
import cn.galritra.ops_server.app.enums.PluginEnum;
import cn.galritra.ops_server.app.enums.ShellEnum;
import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppVersionsMapper;
import cn.galritra.ops_server.app.service.AppVersionsService;
import cn.galritra.ops_server.app.service.LogService;
import cn.galritra.ops_server.app.service.PackageService;
import cn.galritra.ops_server.common.config.properties.PlatformProperties;
import cn.galritra.ops_server.common.utils.AppZipUtil;
import cn.galritra.ops_server.common.utils.HttpClientUtil;
import cn.galritra.ops_server.common.utils.ResponseBean;
import cn.galritra.ops_server.common.utils.ResponseCode;
import cn.galritra.ops_server.common.utils.ScriptUtils;
import cn.galritra.ops_server.common.utils.ShellUtil;
import cn.galritra.ops_server.common.utils.SystemUtil;
import cn.galritra.ops_server.common.websocket.WsMessageSender;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service over the AppVersions table. ServiceImpl supplies the generic CRUD methods, and
 * the injected mappers are used directly for custom queries and updates.
 */
@Service
public class AppVersionsServiceImpl extends ServiceImpl<AppVersionsMapper, AppVersions> implements AppVersionsService {

    private static final Logger log = LogManager.getLogger(AppVersionsServiceImpl.class);


    @Autowired
    private AppVersionsMapper appVersionsMapper;

    @Autowired
    private AppMapper appMapper;

    @Autowired
    private PlatformProperties platformProperties;

    @Autowired
    private WsMessageSender wsMessageSender;

    @Autowired
    PackageService packageService;

    @Autowired
    private LogService logService;

    @Autowired
    private HttpClientUtil httpClientUtil;

    /**
     * A single shared instance; ObjectMapper is thread-safe for reading and writing once it is
     * configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Path on the app store host, appended to platformProperties.getApp_store() in getAppVersions.
     */
    private static final String versionsUrl = "/storage/release/versions";

    private static final String getFileName = "/storage/release/getFileName";

    private static final int NUM_THREADS = 4; // 并发线程数量
    private static final int BUFFER_SIZE = 4096; // 缓冲区大小
    private static final int CONNECTION_TIMEOUT = 15000; // 连接超时时间（毫秒）
    private static final int READ_TIMEOUT = 50000; // 读取数据超时时间（毫秒）
    private static final int PROGRESS_UPDATE_INTERVAL = 1000; // 进度更新间隔（毫秒）

    /**
     * URLs of downloads in progress. Background download threads write to it and request threads
     * read it in filterAndSortApps, so it is a concurrent list. downloadApp adds an entry when a
     * download starts and removes it on each path that ends the download.
     */
    private List<String> downloadingUrls = new CopyOnWriteArrayList<>();

    @Autowired
    private AppServiceImpl appServiceImpl;

    /**
     * Returns the versions of one app. tableType 1 (the default when null) reads non-deleted local
     * rows that are installing or installed, in ascending version order. tableType 2 queries the
     * remote app store and marks each entry with local state. Any other tableType gives an empty
     * list.
     */
    @Override
    public ResponseBean getAppVersions(String appId, String appName, Integer tableType, Integer pluginType,Integer isRelease, String lang, String compatible) {
        // 如果请求参数为空，则赋予使用自身版本参数
        if (tableType == null) {
            tableType = 1;
        }
        // 同步一次版本包删除状态
        syncDeleteStatus();
        // Stays empty when tableType is neither 1 nor 2, so the response then carries an empty
        // list, not null.
        List<AppVersionDTO> versionDTOS = new ArrayList<>();
        if (tableType == 1) {
            // Runs before the query so that is_enabled on ARCS rows matches the version ARCS is
            // actually using.
            syncArcsEnabledVersion();
            QueryWrapper<AppVersions> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("app_id", appId);
            queryWrapper.eq("is_del",AppVersionEnums.DeletionStatus.NOT_DELETED.getValue());
            queryWrapper.in("is_installed", InstallEnum.INSTALL_ING.getCode(), InstallEnum.INSTALL_SUCCESS.getCode());
            // The database sorts this as a column value, not with compareVersions. For text values
            // "1.10" sorts before "1.9".
            queryWrapper.orderByAsc("version");
            List<AppVersions> appVersions = appVersionsMapper.selectList(queryWrapper);
            versionDTOS = appVersions.stream()
                    .map(versions -> {
                        AppVersionDTO dto = new AppVersionDTO();
                        BeanUtils.copyProperties(versions, dto);
                        dto.setId(String.valueOf(versions.getId()));
                        dto.setAppId(String.valueOf(versions.getAppId()));
                        // One extra query per row to get the app name. It is also the fallback
                        // display name when no lang is given.
                        dto.setName(appVersionsMapper.getAppNameById(dto.getId()));
                        if (!StringUtils.isEmpty(lang)) {
                            dto.setDisplayName(appServiceImpl.getAppName(String.valueOf(versions.getId()), dto.getName(),dto.getVersion(), lang));
                        } else {
                            dto.setDisplayName(dto.getName());
                        }
                        return dto;
                    })
                    .collect(Collectors.toList());
        } else if (tableType == 2) {
            // A name stored for this appId replaces the caller's appName. The caller's value is
            // used only when no name is found.
            String appNameById = appMapper.getAppName(appId);
            if (!ObjectUtils.isEmpty(appNameById)) {
                appName = appNameById;
            }
            // pluginType must be non-null on this branch, because equals is called on it. The
            // server plugin code is sent under a different plugin label. Other codes are sent
            // under their own enum value.
            String url = platformProperties.getApp_store() + versionsUrl;
            Map<String, String> params = new HashMap<>();
            if (pluginType.equals(PluginEnum.PLUGIN_PN_SERVER.getCode())) {
                params.put("label", PluginEnum.PLUGIN_SJQ.getValue());
            } else {
                params.put("label", PluginEnum.getEnumValue(pluginType));
            }
            if (compatible != null && !compatible.isEmpty()) {
                params.put("compatible", compatible);
            }
            params.put("name", appName);
            params.put("release", "ALL");
            params.put("arch", SystemUtil.getArchType());
            // The query asks for every release state ("ALL") and the local machine's architecture.
            // Release filtering is done locally further down.
            ApiResponseDTO apiResponseDTO = httpClientUtil.get(url, null, params, ApiResponseDTO.class);
            // 下方为存储的app应用数据
            List<AppVersionDTO> localInstalledApp = appVersionsMapper.getAppVersions(appName);
            // When the store returns nothing usable, the response data is null rather than an
            // empty list. This differs from the tableType 1 path.
            if (ObjectUtils.isEmpty(apiResponseDTO) || ObjectUtils.isEmpty(apiResponseDTO.getData()) || !(apiResponseDTO.getData() instanceof List)) {
                return new ResponseBean(null, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
            }
            List<AppStoreDTO> appVersionList = new ArrayList<>();
            if (apiResponseDTO.getData() instanceof List<?>) {
                List<?> sourceList = (List<?>) apiResponseDTO.getData();
                // Maps each raw JSON object field by field. Elements that are not maps become
                // empty AppStoreDTOs. size and isRelease are parsed from their string form, so
                // numeric JSON values of any integer type are accepted.
                appVersionList = sourceList.stream()
                        .map(source -> {
                            AppStoreDTO target = new AppStoreDTO();
                            if (source instanceof Map) {
                                Map<?, ?> sourceMap = (Map<?, ?>) source;
                                target.setId((String) sourceMap.get("id"));
                                target.setName((String) sourceMap.get("name"));
                                target.setIcon((String) sourceMap.get("icon"));
                                target.setChangelog((String) sourceMap.get("changelog"));
                                target.setDescription((String) sourceMap.get("description"));
                                target.setVersion((String) sourceMap.get("version"));
                                target.setTags((List<String>) sourceMap.get("tags"));
                                target.setSize(sourceMap.get("size") != null ? Long.parseLong(sourceMap.get("size").toString()) : 0L);
                                target.setAuthorName((String) sourceMap.get("authorName"));
                                // This is a direct cast, so it expects the JSON number to have
                                // been read as a Long.
                                target.setUpdateTime(sourceMap.get("updateTime") != null ? (Long) sourceMap.get("updateTime") : 0L);
                                target.setUrl((String) sourceMap.get("url"));
                                target.setIsRelease(sourceMap.get("isRelease") != null ? Integer.parseInt(sourceMap.get("isRelease").toString()) : 0);
                            }
                            return target;
                        })
                        .collect(Collectors.toList());
            }
            // Marks local install state and sorts the entries newest-first. See filterAndSortApps.
            versionDTOS = filterAndSortApps(appVersionList, localInstalledApp);
            // An isRelease of null or 2 keeps every entry. Any other value keeps only entries with
            // that release flag.
            if (isRelease != null && isRelease != 2 ) {
                versionDTOS = versionDTOS.stream().filter(app-> app.getIsRelease() == isRelease).collect(Collectors.toList());
            }
        }
        return new ResponseBean(versionDTOS, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }

    /**
     * Works on store entries in place. Each entry takes isInstalled and isEnabled from the first
     * local row with an identical version string, or 0 and 0 when there is none. An entry whose
     * URL contains an in-progress download URL is then forced to isInstalled 1. The list is sorted
     * by version, highest first.
     */
    private List<AppVersionDTO> filterAndSortApps(List<AppStoreDTO> appList, List<AppVersionDTO> localApp) {
        // 复制应用列表，并标记本地安装状态；空列表不会报错
        List<AppStoreDTO> filteredList = appList.stream().collect(Collectors.toList());
        // A null local list is treated as empty, so every entry gets the 0/0 defaults.
        List<AppVersionDTO> installedVersions = Optional.ofNullable(localApp).orElse(Collections.emptyList());
        for (AppStoreDTO app : filteredList) {
            // Matching needs an exact string match: "1.0" and "1.0.0" count as different versions.
            Optional<AppVersionDTO> installedApp = installedVersions.stream().filter(installed -> installed.getVersion().equals(app.getVersion())).findFirst();
            log.info("installedApp: {}", installedApp);
            if (installedApp.isPresent()) {
                app.setIsInstalled(installedApp.get().getIsInstalled());
                app.setIsEnable(installedApp.get().getIsEnabled());
            } else {
                app.setIsEnable(0);
                app.setIsInstalled(0);
            }
            for (String listItem : downloadingUrls) {
                if (listItem != null && app.getUrl() != null && app.getIsInstalled() != 2
                        && Pattern.compile(Pattern.quote(listItem)).matcher(app.getUrl()).find()) {
                    app.setIsInstalled(1);
                }
            }
        }
        // Arguments are swapped to get descending order. For example, "2.0" sorts ahead of "1.10",
        // which sorts ahead of "1.9".
        filteredList.sort((app1, app2) -> compareVersions(app2.getVersion(), app1.getVersion()));
        return filteredList.stream()
                .map(this::convertToAppVersionDTO)
                .collect(Collectors.toList());
    }

    /**
     * 共用代码：return AppDTO
     *
     * @param appStore
     * @return
     */
    private AppVersionDTO convertToAppVersionDTO(AppStoreDTO appStore) {
        // Copies the store fields into the DTO returned by the API. The display name is always the
        // plain store name, with no language lookup.
        AppVersionDTO versionDTO = new AppVersionDTO();
        versionDTO.setName(appStore.getName());
        versionDTO.setVersion(appStore.getVersion());
        versionDTO.setIsInstalled(appStore.getIsInstalled());
        versionDTO.setUrl(appStore.getUrl());
        versionDTO.setIsEnabled(appStore.getIsEnable());
        versionDTO.setIsRelease(appStore.getIsRelease());
        versionDTO.setDisplayName(appStore.getName());
        // Math.toIntExact throws ArithmeticException when the size does not fit in an int, so
        // packages of 2 GiB or larger fail the whole listing.
        versionDTO.setSize(Math.toIntExact(appStore.getSize()));
        return versionDTO;
    }

    /**
     * 切换到指定版本
     *
     * @param appVersionId 要切换的版本的id
     * @return 切换结果
     */
    // 更新两个数据表，使用事务
    @Transactional
    @Override
    public ResponseBean switchVersion(String appVersionId) {
        // The old enabled version is read before any change, so the switch log can record the
        // from-version and the to-version.
        AppVersions appVersions = appVersionsMapper.selectById(appVersionId);
        App app = appMapper.selectById(appVersions.getAppId());
        Integer packageType = appVersions.getPackageType();
        // 获取当前启用的旧版本，用于记录切换日志
        QueryWrapper<AppVersions> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("app_id", appVersions.getAppId());
        queryWrapper.eq("is_enabled", AppVersionEnums.EnableStatus.ENABLED.getValue());
        queryWrapper.eq("is_del", AppVersionEnums.DeletionStatus.NOT_DELETED.getValue());
        // selectOne expects at most one enabled, non-deleted row per app. The two updates at the
        // end of this method are what keep that true.
        AppVersions oldAppVersion = appVersionsMapper.selectOne(queryWrapper);
        log.info("oldAppVersion: {}", oldAppVersion);
        String oldVersion = oldAppVersion == null ? null : oldAppVersion.getVersion();
        // 软件版本真实地址
        String appUrl = platformProperties.getInstall() + app.getName() + "/" + appVersions.getVersion();
        // Returns before any script runs or any row changes. The old-version lookup above has
        // already happened.
        if (packageType == null) {
            return new ResponseBean(0, "");
        }
        // Written to the app's is_restart column. It stays 1 unless the ARCS branch confirms the
        // new version and restarts successfully, which sets 2.
        Integer isRestart = 1;
        // ARCS packages run setup.sh from the ARCS directory with the install argument. Other
        // packages run the switch script found by packageService.
        if (packageType.equals(PackageTypeEnum.ARCS_TYPE.getCode())) {
            try {
                // arcs路径
                String filePath = platformProperties.getArcs() + appVersions.getVersion() + "/setup.sh";
                // If the script is missing, the method returns before anything is executed or
                // written.
                if (!ShellUtil.fileExists(filePath)) {
                    return new ResponseBean(ResponseCode.SHELL_ERROR.getCode(), ResponseCode.SHELL_ERROR.getMessage());
                }
                // The argument is appended only after the existence check, because the check needs
                // the bare script path.
                filePath = filePath + " install";
                // 切换
                Future<Integer> future = ShellUtil.executeShellCommand(filePath);
                // future.get() blocks until the script exits. A non-success status is returned as
                // is, and no database row changes.
                ResponseBean statusResponse = ScriptUtils.checkScriptStatus(future.get());
                if (statusResponse.getCode() != ResponseCode.SUCCESS.getCode()) {
                    return statusResponse;
                }
                // 调用sync命令
                ShellUtil.executeShellCommand("sync");
                // 再等待1s后读取arcs使用的版本
                TimeUnit.SECONDS.sleep(1);
                // The one-second pause after sync gives the script's changes time to show before
                // the active ARCS version is read back.
                String arcsVersion = ScriptUtils.getCurrentUseARCSVersion();
                // The switch is logged and ARCS restarted only when the running version now equals
                // the target. When it does not, the method still goes on to update the rows, with
                // isRestart left at 1.
                if (ObjectUtil.isNotEmpty(arcsVersion) && arcsVersion.equals(appVersions.getVersion())) {
                    logService.switchOperationLog(future.get(), String.valueOf(appVersions.getId()), oldVersion, appVersions.getVersion());
                    log.info("arcs版本切换脚本执行成功，版本ID：{}，状态码：{}", appVersions.getId(), future.get());
                    // A non-zero restart status aborts before the database updates, so the rows
                    // still show the old enabled version.
                    Integer restartStatus = ShellUtil.restartArcs();
                    if (restartStatus != 0) {
                        return new ResponseBean<>(ResponseCode.ARCS_RESTART_ERROR.getCode(),ResponseCode.ARCS_RESTART_ERROR.getMessage());
                    }
                    // Marks the app as already restarted, as opposed to the default value 1.
                    isRestart = 2;
                }
            } catch (InterruptedException | ExecutionException e) {
                // Wrapping in RuntimeException lets @Transactional roll back any database changes.
                // The script's effects on disk stay.
                throw new RuntimeException(e);
            }
        } else {
            try {
                // The script path is resolved from the version id, its install directory and the
                // switch script type.
                String filePath = packageService.getShellUrl(appVersions.getId(), appUrl, ShellEnum.SWITCH.getValue());
                if (!ShellUtil.fileExists(filePath)) {
                    return new ResponseBean(ResponseCode.SHELL_ERROR.getCode(), ResponseCode.SHELL_ERROR.getMessage());
                }
                // 切换
                Future<Integer> future = ShellUtil.executeShellCommand(filePath);
                // Same blocking wait and early return as the ARCS branch. The script exit code is
                // logged as the switch result.
                ResponseBean statusResponse = ScriptUtils.checkScriptStatus(future.get());
                if (statusResponse.getCode() != ResponseCode.SUCCESS.getCode()) {
                    return statusResponse;
                }
                log.debug("pn_server版本切换脚本执行成功，版本ID：{}，状态码：{}", appVersions.getId(), future.get());
                logService.switchOperationLog(future.get(), String.valueOf(appVersions.getId()), oldVersion, appVersions.getVersion());
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }

        }
        // 更新应用的is_restart状态
        UpdateWrapper<App> appUpdateWrapper = new UpdateWrapper<>();
        // Runs after the script, so a failed script leaves is_restart unchanged.
        appUpdateWrapper.eq("id", app.getId()).set("is_restart", isRestart);
        appMapper.update(null, appUpdateWrapper);
        // 先将同一应用的其他版本设置为未启用
        UpdateWrapper<AppVersions> disableOtherVersionsWrapper = new UpdateWrapper<>();
        // Disables every enabled row of the app, including the target, before the next update
        // enables the target. This keeps exactly one enabled row even when the target was already
        // enabled.
        disableOtherVersionsWrapper.eq("app_id", appVersions.getAppId()).eq("is_enabled", AppVersionEnums.EnableStatus.ENABLED.getValue()).eq("is_del", AppVersionEnums.DeletionStatus.NOT_DELETED.getValue()).set("is_enabled", AppVersionEnums.EnableStatus.DISABLED.getValue());
        appVersionsMapper.update(null, disableOtherVersionsWrapper);
        // 然后将指定版本设置为启用
        UpdateWrapper<AppVersions> enableSpecificVersionWrapper = new UpdateWrapper<>();
        // Does nothing if the target row has been marked deleted, which can leave the app with no
        // enabled version.
        enableSpecificVersionWrapper.eq("id", appVersionId).eq("is_del", AppVersionEnums.DeletionStatus.NOT_DELETED.getValue()).set("is_enabled", AppVersionEnums.EnableStatus.ENABLED.getValue());
        appVersionsMapper.update(null, enableSpecificVersionWrapper);
        return new ResponseBean(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }

    /**
     * 卸载指定版本
     *
     * @param versionId 版本的ID
     * @return 卸载结果
     */
    @Override
    public ResponseBean uninstallApp(String versionId) {
        // Returns VERSIONNULL_ERROR when the row is missing, already deleted, or its app is gone.
        AppVersions appVersions = appVersionsMapper.selectById(versionId);
        if (appVersions == null || appVersions.getIsDel() == 1) {
            return new ResponseBean(ResponseCode.VERSIONNULL_ERROR.getCode(), ResponseCode.VERSIONNULL_ERROR.getMessage());
        } else {
            // 版本存在且未被删除
            App app = appMapper.selectById(appVersions.getAppId());
            if (app == null) {
                return new ResponseBean(ResponseCode.VERSIONNULL_ERROR.getCode(), ResponseCode.VERSIONNULL_ERROR.getMessage());
            }
            // 是否为当前启用版本
            boolean uninstallingEnabledVersion = Objects.equals(appVersions.getIsEnabled(), AppVersionEnums.EnableStatus.ENABLED.getValue());
            // An enabled non-ARCS version can be uninstalled only while the app's status is not 1.
            // ARCS versions skip this check and are handled below.
            if (uninstallingEnabledVersion && Objects.equals(app.getStatus(), 1) && !PackageTypeEnum.ARCS_TYPE.getCode().equals(appVersions.getPackageType())) {
                return new ResponseBean(ResponseCode.UNINSTTALL_ERROR.getCode(), ResponseCode.UNINSTTALL_ERROR.getMessage());
            }
            // 获取版本卸载方式
            Integer packageType = appVersions.getPackageType();
            // 软件版本真实地址
            String appUrl = platformProperties.getInstall() + app.getName() + "/" + appVersions.getVersion();
            if (packageType == null) {
                return new ResponseBean(0, "");
            } else {
                if (packageType.equals(PackageTypeEnum.ARCS_TYPE.getCode())) {
                    // ARCS包，如果卸载的是当前启用版本，则不允许卸载
                    if (uninstallingEnabledVersion) {
                        // The enabled ARCS version is never removed, so ARCS always keeps the
                        // version it is running.
                        return new ResponseBean(ResponseCode.ARCS_UNINSTALL_ERROR.getCode(), ResponseCode.ARCS_UNINSTALL_ERROR.getMessage());
                    }
                    // ARCS versions are plain directories under the ARCS root and are deleted
                    // directly without running a script. The uninstall log records status 0.
                    File dir = new File(platformProperties.getArcs() + appVersions.getVersion());
                    // 递归删除版本包
                    ShellUtil.deleteDir(dir);
                    logService.operationLog(ShellEnum.UNINSTALL.getValue(), 0, String.valueOf(versionId));
                } else {
                    try {
                        // Other packages run their uninstall script first, and the install
                        // directory is deleted only after the script reports success.
                        String filePath = packageService.getShellUrl(appVersions.getId(), appUrl, ShellEnum.UNINSTALL.getValue());
                        if (!ShellUtil.fileExists(filePath)) {
                            return new ResponseBean(ResponseCode.SHELL_ERROR.getCode(), ResponseCode.SHELL_ERROR.getMessage());
                        }
                        // 卸载
                        Future<Integer> future = ShellUtil.executeShellCommand(filePath);
                        ResponseBean statusResponse = ScriptUtils.checkScriptStatus(future.get());
                        if (statusResponse.getCode() != ResponseCode.SUCCESS.getCode()) {
                            return statusResponse;
                        }
                        // 卸载成功，记录卸载日志
                        logService.operationLog(ShellEnum.UNINSTALL.getValue(), future.get(), versionId);
                        // Same path as appUrl above, built again here.
                        File dir = new File(platformProperties.getInstall() + app.getName() + "/" + appVersions.getVersion());
                        // 递归删除版本包
                        ShellUtil.deleteDir(dir);
                        log.info("应用卸载切换脚本执行成功，版本ID：{}，状态码：{}", versionId, future.get());
                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException(e);
                    }
                }
                UpdateWrapper<AppVersions> updateWrapper = new UpdateWrapper<>();
                // The row is kept but marked deleted, disabled and not installed. This happens
                // before the replacement search below, so the removed version cannot be chosen
                // again.
                updateWrapper.eq("id", versionId).set("is_del", AppVersionEnums.DeletionStatus.DELETED.getValue()).set("is_enabled", AppVersionEnums.EnableStatus.DISABLED.getValue()).set("is_installed",InstallEnum.INSTALL_NOT.getCode());
                appVersionsMapper.update(null, updateWrapper);
                // Only reached for a non-ARCS enabled version, because an enabled ARCS version
                // returns earlier.
                if (uninstallingEnabledVersion) {
                    QueryWrapper<AppVersions> queryWrapper = new QueryWrapper<>();
                    queryWrapper.eq("app_id", appVersions.getAppId())
                            .eq("is_del", AppVersionEnums.DeletionStatus.NOT_DELETED.getValue())
                            .eq("is_installed", InstallEnum.INSTALL_SUCCESS.getCode());
                    // Candidates are installed (not installing), non-deleted versions of the same
                    // app.
                    List<AppVersions> appVersionsList = appVersionsMapper.selectList(queryWrapper);
                    // Picks the highest version using compareVersions. For example, of "1.2",
                    // "1.10" and "1.9", "1.10" is chosen. Rows with an empty version are skipped.
                    Optional<AppVersions> latestInstalledVersion = appVersionsList.stream()
                            .filter(version -> !ObjectUtils.isEmpty(version.getVersion()))
                            .max((l, r) -> compareVersions(l.getVersion(), r.getVersion()));
                    if (latestInstalledVersion.isPresent()) {
                        AppVersions targetVersion = latestInstalledVersion.get();
                        log.info("启用版本已卸载，自动切换到最新已安装版本：versionId={}, version={}",
                                targetVersion.getId(), targetVersion.getVersion());
                        // A failed switch is returned to the caller, although the uninstall itself
                        // is already done and recorded.
                        ResponseBean switchResponse = switchVersion(String.valueOf(targetVersion.getId()));
                        if (switchResponse.getCode() != ResponseCode.SUCCESS.getCode()) {
                            log.error("启用版本卸载后自动切换失败：versionId={}, code={}, message={}",
                                    targetVersion.getId(), switchResponse.getCode(), switchResponse.getMessage());
                            return switchResponse;
                        }
                    } else {
                        log.warn("启用版本已卸载，但没有可自动切换的已安装版本：appId={}", appVersions.getAppId());
                    }
                }
                // Success is also returned when no other installed version exists and the app is
                // left with none enabled.
                return new ResponseBean(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
            }
        }
    }

    /**
     * Returns the enabled, non-deleted version row of every app, with no filter by app.
     */
    @Override
    public List<AppVersions> getAppVersionsList() {
        QueryWrapper<AppVersions> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("is_del", AppVersionEnums.DeletionStatus.NOT_DELETED.getValue());
        queryWrapper.eq("is_enabled", AppVersionEnums.EnableStatus.ENABLED.getValue());
        return appVersionsMapper.selectList(queryWrapper);
    }

    @Override
    public ResponseBean downloadApp(String fileURL, String appName, String version, Integer isUse) {
        // All the work runs on a new thread, so the caller gets "install started" at once. Results
        // reach the client only through WebSocket prompts and progress messages.
        new Thread(() -> {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("url", fileURL);
                String packageName = getFileNameFromURL(fileURL);
                log.info("packageName: {}", packageName);
                // The URL and app name are registered before any network call, so listings taken
                // during the download already show the entry as in progress.
                logService.newInstallByName(appName);
                // 更新简易安装信息
                downloadingUrls.add(fileURL);
                AppServiceImpl.downloadingAppNames.add(appName);
                // 创建保存目录的上级目录（如果不存在的话）
                String saveDir = platformProperties.getUpload();
                // Only the parent of the upload path is created. The download file itself is
                // created by RandomAccessFile in each DownloadTask.
                File uploadFile = new File(saveDir);
                File parentFile = uploadFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                // 解析文件名
                URL url = new URL(fileURL);
                Paths.get(url.getPath()).getFileName().toString();
                // 保存文件的完整路径
                Path savePath = Paths.get(saveDir, packageName);
                // 获取文件大小
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // A HEAD request only reads the size. HttpURLConnection reports -1 when the length
                // is unknown or larger than Integer.MAX_VALUE, which sends the download to the
                // failure branch.
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                int fileSize = connection.getContentLength();
                connection.disconnect();
                if (fileSize > 0) {
                    // 创建线程池
                    ExecutorService executorService = Executors.newFixedThreadPool(NUM_THREADS);
                    // 创建倒计时门闩
                    CountDownLatch latch = new CountDownLatch(NUM_THREADS);
                    // 创建一个AtomicLong来跟踪总的下载字节数
                    AtomicLong totalBytesRead = new AtomicLong(0);
                    // 每个线程下载的字节范围
                    long partSize = fileSize / NUM_THREADS;
                    // 启动进度打印线程
                    executorService.submit(new ProgressPrinter(totalBytesRead, fileSize, latch, appName, version));
                    // 启动下载任务
                    for (int i = 0; i < NUM_THREADS; i++) {
                        // Splits the file into NUM_THREADS ranges. For fileSize 10, partSize is 2,
                        // giving 0-1, 2-3, 4-5, and 6-10 for the last task, which also takes the
                        // remainder.
                        long startByte = i * partSize;
                        // The ProgressPrinter submitted above holds one of the NUM_THREADS pool
                        // threads until the latch reaches zero, so only three download tasks run
                        // at once and the fourth starts when one of them finishes.
                        long endByte;
                        // 检查是否是最后一个线程
                        if (i == NUM_THREADS - 1) {
                            // 最后一个线程下载到文件的末尾
                            endByte = fileSize;
                        } else {
                            // 计算结束位置
                            endByte = startByte + partSize - 1;
                        }
                        // Every task shares the same AtomicLong counter and latch. Each counts
                        // down in finally, so await returns even when a part fails.
                        DownloadTask task = new DownloadTask(url, savePath, startByte, endByte, totalBytesRead, fileSize, latch);
                        executorService.submit(task);
                    }
                    // 等待所有下载任务完成
                    latch.await();
                    // shutdown lets the progress task finish. It stops once the latch is zero.
                    executorService.shutdown();
                    AppServiceImpl.downloadingAppNames.remove(appName);
                    // Failed parts are found only by this byte count, because DownloadTask
                    // swallows its own IOException. Throwing here sends the download to the catch
                    // block, which cleans up and sends DOWNLOAD_URL_ERROR.
                    if (totalBytesRead.get() < fileSize) {
                        throw new IOException("下载不完整：" + totalBytesRead.get() + "/" + fileSize);
                    }
                    // Hands the finished file to AppServiceImpl for install. On failure the client
                    // receives a final progress message of 100 and an error prompt with the
                    // returned code.
                    ResponseBean bean = appServiceImpl.serverAppSave(savePath.toString(), isUse, appName, version);
                    if (bean.getCode() != ResponseCode.SUCCESS.getCode()) {
                        wsMessageSender.sendInstallProgress(appName, version, 100, 1);
                        wsMessageSender.sendPrompt(appName, bean.getCode());
                    }
                    downloadingUrls.remove(fileURL);
                } else {
                    // No parts are downloaded. Both in-progress lists are cleared and a URL error
                    // prompt is sent.
                    log.error("无法获取文件大小！");
                    downloadingUrls.remove(fileURL);
                    AppServiceImpl.downloadingAppNames.remove(appName);
                    wsMessageSender.sendPrompt(appName, ResponseCode.DOWNLOAD_URL_ERROR.getCode());
                }
            } catch (IOException | InterruptedException e) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                e.printStackTrace();
                // Also reached for IOExceptions from the HEAD request and from URL parsing, so
                // every failure clears both in-progress lists.
                log.error("下载失败: " + e.getMessage());
                downloadingUrls.remove(fileURL);
                AppServiceImpl.downloadingAppNames.remove(appName);
                wsMessageSender.sendPrompt(appName, ResponseCode.DOWNLOAD_URL_ERROR.getCode());
            }
        }).start();
        return new ResponseBean("安装发起成功");
    }

    @Override
    public ResponseBean delVersion(String version, String appId) {
        try {
            // Only an app named ARCS (any case) has versions deleted. For any other app the method
            // logs a warning and reports success without touching anything.
            App app = appMapper.selectById(appId);
            if(ObjectUtil.isNotEmpty(app) && "ARCS".equalsIgnoreCase(app.getName())){
                // The version is resolved against the fixed ARCS base and normalized before it is
                // used, so it cannot leave that directory.
                Path arcsBasePath = Paths.get("/opt/arcs").normalize();
                Path arcsVersionPath = arcsBasePath.resolve(version).normalize();
                // For example, "../etc" normalizes to "/etc" and "." normalizes to the base
                // itself. Both are rejected with FAILURE, before any row is deleted.
                if (!arcsVersionPath.startsWith(arcsBasePath) || arcsVersionPath.equals(arcsBasePath)) {
                    log.warn("非法的版本路径：{}", version);
                    return new ResponseBean(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
                }
                QueryWrapper<AppVersions> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("app_id", appId);
                queryWrapper.eq("version", version);
                // Rows are deleted outright, not marked deleted, and this happens before the
                // directory is checked. A missing directory therefore still counts as success.
                int delete = appVersionsMapper.delete(queryWrapper);
                log.info("移除系统版本数据：{}", delete);
                String arcsVersionPathStr = "/opt/arcs/" + version;
                File file = arcsVersionPath.toFile();
                if (!file.exists()) {
                    log.info("删除路径不存在： {}", arcsVersionPathStr);
                    return new ResponseBean(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
                }
                // Any exception from here, or from the database calls, is caught below and
                // returned as FAILURE. Rows deleted earlier are not restored.
                ShellUtil.forceDelete(file);
                log.info("已删除ARCS版本包：{}", arcsVersionPathStr);
                return new ResponseBean(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
            }
            log.warn("暂不支持其他应用版本删除（仅ARCS）");
            return new ResponseBean(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());

        } catch (Exception e) {
            log.error("删除版本失败：" +e.getMessage());
            e.printStackTrace();
            return new ResponseBean(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
        }
    }

    /**
     * 从URL中获取文件名
     *
     * @param url 下载链接
     * @return 文件名
     */
    private String getFileNameFromURL(String url) {
        int lastIndex = url.lastIndexOf('/');
        if (lastIndex != -1 && lastIndex < url.length() - 1) {
            return url.substring(lastIndex + 1);
        }
        return ""; // 如果URL中不包含文件名，则返回空字符串
    }

    /**
     * 下载任务类
     */
    private class DownloadTask implements Runnable {
        /**
         * Downloads one byte range and writes it at the same offset in the shared save file.
         * Several instances write to the file at once through separate RandomAccessFile handles,
         * each in its own range.
         */
        private URL url;
        private Path savePath;
        private long startByte;
        private long endByte;
        private AtomicLong totalBytesRead;
        /**
         * Not used inside run. The caller checks completeness against its own copy of the size.
         */
        private int fileSize;
        private CountDownLatch latch;


        public DownloadTask(URL url, Path savePath, long startByte, long endByte,
                            AtomicLong totalBytesRead, int fileSize, CountDownLatch latch) {
            this.url = url;
            this.savePath = savePath;
            this.startByte = startByte;
            this.endByte = endByte;
            this.totalBytesRead = totalBytesRead;
            this.fileSize = fileSize;
            this.latch = latch;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // The range is inclusive at both ends in HTTP, which is why the non-final ranges
                // end at startByte + partSize - 1.
                connection.setRequestProperty("Range", "bytes=" + startByte + "-" + endByte);
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.connect();

                // Opening in "rw" mode creates the file if it is missing and does not truncate it,
                // so parts written by other tasks survive.
                try (InputStream in = connection.getInputStream();
                     RandomAccessFile raf = new RandomAccessFile(savePath.toFile(), "rw")) {
                    raf.seek(startByte); // 将文件指针移动到正确的位置
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        raf.write(buffer, 0, bytesRead);
                        // Counts bytes as they arrive. The caller compares the total with fileSize
                        // to find parts that failed.
                        totalBytesRead.addAndGet(bytesRead); // 更新总的下载字节数
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // In finally so the latch reaches zero on both success and failure. Without it,
                // downloadApp would wait forever on a failed part.
                latch.countDown(); // 通知主线程此任务已完成
            }
        }
    }

    /**
     * 进度打印内部类
     */
    private class ProgressPrinter implements Runnable {
        /**
         * Reports download progress until every DownloadTask has counted down the shared latch. It
         * publishes to APP_SCHEDULE and WebSocket only when the whole percentage changes.
         */
        private AtomicLong totalBytesRead;
        private int fileSize;
        private CountDownLatch latch;
        /**
         * Updated only when a new percentage is published, so a stalled download can be
         * republished as soon as its percentage moves again.
         */
        private long lastUpdateTime = System.currentTimeMillis();

        private String appName;

        private String version;

        public ProgressPrinter(AtomicLong totalBytesRead, int fileSize, CountDownLatch latch, String appName, String version) {
            this.totalBytesRead = totalBytesRead;
            this.fileSize = fileSize;
            this.latch = latch;
            this.appName = appName;
            this.version = version;
        }

        /**
         * 添加保存之前上一次的进度，防止重复进度
         */
        private Integer lastProgress = 0;

        @Override
        public void run() {
            // Polls without sleeping, checking the time on every pass, until the latch reaches
            // zero.
            while (latch.getCount() != 0) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastUpdateTime >= PROGRESS_UPDATE_INTERVAL) {
                    long downloaded = totalBytesRead.get();
                    // Whole-number percentage. For example, 250 of 1000 bytes gives 25.
                    // Multiplying before dividing keeps the fraction.
                    int progress = (int) ((downloaded * 100) / fileSize);
                    // Compares Integer objects by reference. Integer.valueOf caches the values 0
                    // to 100, so repeated percentages are still recognized.
                    if (lastProgress != progress) {
                        lastProgress = progress;
                        log.info("下载进度: {}%", progress);
                        // Keyed by app name followed directly by version. For example, "demo" and
                        // "1.2" give "demo1.2".
                        AppZipUtil.APP_SCHEDULE.put(appName + version, Double.valueOf(progress));
                        lastUpdateTime = currentTime;
                        // 推送ws消息
                        wsMessageSender.sendInstallProgress(appName, version, progress, 0);
                        log.info("ws消息version+++{}", version);
                    }
                }
            }
            // 下载完成时打印最终进度
            log.info("下载进度: 100%\r");
        }
    }

    /**
     * Compares tokens that are runs of digits or runs of letters. Separators such as '.' and '-'
     * are ignored. For example, "1.10.0" against "1.9" gives 1 because 10 > 9, and "1.2" against
     * "1.2.1" gives -1. Letter and mixed-kind pairs use String.compareTo, so "1.0a" < "1.0b".
     */
    private int compareVersions(String version1, String version2) {
        Pattern pattern = Pattern.compile("(\\d+|[a-zA-Z]+)");
        Matcher matcher1 = pattern.matcher(version1);
        Matcher matcher2 = pattern.matcher(version2);
        boolean found1;
        boolean found2;
        // The non-short-circuit & makes both matchers advance on every pass, so found1 and found2
        // both show which string still had a token when the loop ended.
        while ((found1 = matcher1.find()) & (found2 = matcher2.find())) {
            String part1 = matcher1.group();
            String part2 = matcher2.group();
            if (isNumeric(part1) && isNumeric(part2)) {
                int num1 = Integer.parseInt(part1);
                int num2 = Integer.parseInt(part2);
                if (num1 != num2) return Integer.compare(num1, num2);
            } else if (!part1.equals(part2)) {
                return part1.compareTo(part2);
            }
        }
        // When all shared tokens are equal, the string with extra tokens ranks higher.
        if (found1) return 1;
        if (found2) return -1;
        return 0;
    }

    /**
     * True only for a non-empty run of ASCII or Unicode digits, as \d matches.
     */
    private boolean isNumeric(String str) {
        return str.matches("\\d+");
    }

    //ARCS应用的本地数据与arcs实际使用版本的校正
    public void syncArcsEnabledVersion() {
        // Does nothing when there is no app named ARCS or it has no non-deleted ARCS-type
        // versions.
        QueryWrapper<App> appQuery = new QueryWrapper<>();
        appQuery.eq("name", "ARCS");
        App arcs = appMapper.selectOne(appQuery);
        if (arcs == null) {
            return;
        }

        QueryWrapper<AppVersions> versionQuery = new QueryWrapper<>();
        versionQuery.eq("app_id", arcs.getId());
        versionQuery.eq("package_type", PackageTypeEnum.ARCS_TYPE.getCode());
        versionQuery.eq("is_del", AppVersionEnums.DeletionStatus.NOT_DELETED.getValue());

        List<AppVersions> versions = appVersionsMapper.selectList(versionQuery);
        if (versions.isEmpty()) {
            return;
        }

        // The rows are corrected only when the version ARCS reports is a non-deleted, successfully
        // installed row. An unknown version leaves every row as it is.
        String currentVersion = ScriptUtils.getCurrentUseARCSVersion();
        if (StringUtils.isEmpty(currentVersion) || versions.stream()
                .noneMatch(v -> (currentVersion.equals(v.getVersion()) && Objects.equals(v.getIsInstalled(), InstallEnum.INSTALL_SUCCESS.getCode())))) {
            return;
        }

        // Enables the row whose version matches and disables all others. Only rows whose value
        // changes are written. For example, rows 1.0 (enabled) and 1.1 with ARCS on 1.1 lead to
        // two updates.
        for (AppVersions version : versions) {
            int newEnabled = currentVersion.equals(version.getVersion()) ? AppVersionEnums.EnableStatus.ENABLED.getValue() : AppVersionEnums.EnableStatus.DISABLED.getValue();
            if (Objects.equals(version.getIsEnabled(),newEnabled)) {
                continue;
            }
            UpdateWrapper<AppVersions> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("id", version.getId());
            updateWrapper.set("is_enabled", newEnabled);
            appVersionsMapper.update(null, updateWrapper);
        }
    }

    // 同步版本包删除状态
    public void syncDeleteStatus(){
        // Checks every version row from getAllVersions and marks as deleted each one whose
        // directory is gone. It never marks a row as not deleted.
        List<AppVersionDTO> list = appVersionsMapper.getAllVersions();
        // 同步
        list.stream().forEach(app -> {
            Boolean exists = true;
            // ARCS versions are looked for as ARCS root/version. Other packages are looked for as
            // install root/app name/version.
            if(app.getPackageType().equals(PackageTypeEnum.ARCS_TYPE.getCode())){
                File file = new File(platformProperties.getArcs(), app.getVersion());
                exists = file.exists();
            }else{
                File filePath = new File(platformProperties.getInstall(), app.getName());
                exists = new File(filePath, app.getVersion()).exists();
            }
            // Only is_del changes here. is_enabled and is_installed keep their values.
            if(!exists){
                UpdateWrapper<AppVersions> updateWrapper = new UpdateWrapper<>();
                updateWrapper.eq("id", app.getId());
                updateWrapper.set("is_del", AppVersionEnums.DeletionStatus.DELETED.getValue());
                appVersionsMapper.update(null, updateWrapper);
                log.info("同步软件版本 {}:{} 为删除状态",app.getName(), app.getVersion());
            }
        });
    }
}
