/*
 * Manages applications on this device: it lists installed apps, merges in the online store
 * catalog, runs each app's shell scripts, and installs packages. For installed apps, rows from the
 * app mapper are enriched with the active version and with icon, display name, feature and jump
 * data from the package service. Store entries come from an HTTP call and are checked by name
 * against local rows before sorting and paging. Packages arrive by upload or by server path.
 * saveAppVersion always records app, tag and version rows before installVersion runs.
 * installVersion marks the version as installing and then works synchronously for ARCS packages or
 * on a background thread for standard ones. Progress and results go out through the websocket
 * sender and the is_installed column.
 */
package cn.galritra.ops_server.app.service.impl;

import cn.galritra.ops_server.app.dto.ApiResponseDTO;
import cn.galritra.ops_server.app.dto.AppDTO;
import cn.galritra.ops_server.app.dto.AppStoreDTO;
import cn.galritra.ops_server.app.dto.AppVersionDTO;
import cn.galritra.ops_server.app.dto.JumptoDTO;
import cn.galritra.ops_server.app.dto.ServerAppDTO;
import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.entity.AppTag;
import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.app.entity.Tag;
import cn.galritra.ops_server.app.enums.AppVersionEnums;
import cn.galritra.ops_server.app.enums.InstallEnum;
import cn.galritra.ops_server.app.enums.LogLevelEnum;
import cn.galritra.ops_server.app.enums.PackageTypeEnum;
import cn.galritra.ops_server.app.enums.PluginEnum;
import cn.galritra.ops_server.app.enums.ShellEnum;
import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppTagMapper;
import cn.galritra.ops_server.app.mapper.AppVersionsMapper;
import cn.galritra.ops_server.app.mapper.TagMapper;
import cn.galritra.ops_server.app.model.PackageJson;
import cn.galritra.ops_server.app.service.AppService;
import cn.galritra.ops_server.app.service.AppTagService;
import cn.galritra.ops_server.app.service.LogService;
import cn.galritra.ops_server.app.service.PackageService;
import cn.galritra.ops_server.common.config.properties.PlatformProperties;
import cn.galritra.ops_server.common.utils.AppZipUtil;
import cn.galritra.ops_server.common.utils.HttpClientUtil;
import cn.galritra.ops_server.common.utils.ResponseBean;
import cn.galritra.ops_server.common.utils.ResponseCode;
import cn.galritra.ops_server.common.utils.ScriptUtils;
import cn.galritra.ops_server.common.utils.ShellUtil;
import cn.galritra.ops_server.common.utils.SnowflakeUtil;
import cn.galritra.ops_server.common.utils.SystemUtil;
import cn.galritra.ops_server.common.utils.USBRecognitionUtil;
import cn.galritra.ops_server.common.websocket.WsMessageSender;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;


/**
 * Spring singleton service. It inherits generic CRUD on App rows from ServiceImpl, and its own
 * methods reach App rows directly through appMapper.
 */
@Service
public class AppServiceImpl extends ServiceImpl<AppMapper, App> implements AppService {

    private static final Logger log = LogManager.getLogger(AppServiceImpl.class);

    @Autowired
    private AppMapper appMapper;

    @Autowired
    private AppVersionsMapper appVersionsMapper;

    @Autowired
    private AppTagService appTagService;

    @Autowired
    private PlatformProperties platformProperties;

    @Autowired
    private WsMessageSender wsMessageSender;

    @Autowired
    ShellUtil shellUtil;
    @Autowired
    PackageService packageService;
    @Autowired
    private LogService logService;
    @Autowired
    private HttpClientUtil httpClientUtil;
    @Autowired
    private TagMapper tagMapper;
    @Autowired
    private AppTagMapper appTagMapper;
    private final AppVersionsServiceImpl appVersionsService;

    @Autowired
    public AppServiceImpl(@Lazy AppVersionsServiceImpl appVersionsService) {
        this.appVersionsService = appVersionsService;
    }

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Path appended to the configured app store base URL to form the catalog endpoint that
     * getOnlineAppList requests.
     */
    private static final String appsUrl = "/storage/release/apps";
    /**
     * File name under install_log/<appName>/. It is used both for the logUrl handed to clients and
     * for appType 0 in getInstallLog.
     */
    private static final String installLog = "install.log";
    /**
     * Run log file name, selected by appType 1 in getInstallLog.
     */
    private static final String operateLog = "operate.log";
    /**
     * Prefix of the icon URLs built in getIconUrl, which take the form
     * /icon/<name>/<version>/<iconFile>.
     */
    private static final String icon = "/icon";
    /**
     * Static, shared by all callers and safe to read while other threads modify it.
     * filterAndSortApps treats each entry as a literal substring of an app name and shows matching
     * store apps as installing (isInstalled 1).
     */
    public static List<String> downloadingAppNames = new CopyOnWriteArrayList<>();
    /**
     * Page size used when the installed list fetches the store catalog for update checks. Page 1
     * with 999 entries covers every store app up to that count.
     */
    private final static Integer MAX = 999;


    /**
     * 获取上架列表数据
     *
     * @param name
     * @param isInstalled
     * @param pluginType
     * @param pageNum
     * @param pageSize
     * @return
     */
    @Override
    public ResponseBean getAppList(String name, Integer isInstalled, Integer pluginType, Integer isUpdatable, Integer pageNum, Integer pageSize, Integer tableType, Integer isUpdate, String lang, String status, String compatible) {
        // A null isInstalled is treated as 0, which sends the request to the online store branch
        // instead of the local one.
        if (isInstalled == null) {
            isInstalled = 0;
        }
        //先同步标志文件的删除操作
        appVersionsService.syncDeleteStatus();


        // Stays empty only if neither branch fills it.
        List<AppDTO> appDtos = new ArrayList<>();
        Long total = 0L;

        //已上架
        if (isInstalled == 1) {
            //同步arcs默认启用应用(应用列表中默认启用arcs)
            appVersionsService.syncArcsEnabledVersion();

            // Paged query over installed app rows. Name, pluginType and status filters are applied
            // in SQL, not in Java.
            List<App> appList = appMapper.selectAppList(name, isInstalled, pluginType, pageNum, pageSize, status);
            //查询应用版本表，封装属性
            appDtos = appList.stream().map(app -> {
                AppDTO dto = new AppDTO();
                BeanUtils.copyProperties(app, dto);
                // Set by hand because copyProperties skips properties whose types differ, here the
                // numeric entity id and the String DTO id.
                dto.setId(String.valueOf(app.getId()));
                //查询已启用的版本，若没有，取最大版本
                AppVersionDTO versionDTO = getInstalledVersionByAppId(dto.getId());
                // An app with no enabled or installed version, and no fallback row from the
                // mapper, yields null here. The nonNull filter below then drops it from the page.
                if (ObjectUtils.isEmpty(versionDTO)) {
                    return null;

                }
                String versionId = versionDTO.getId();
                String version = versionDTO.getVersion();
                dto.setVersion(version);

                // Yields at most one tag, the plugin type's enum name; stored tag rows are not
                // read here.
                List<String> tags = getTags(dto.getPluginType(), String.valueOf(dto.getId()));
                dto.setTags(tags);
                dto.setRunStatus(null);

                //获取app文件中的应用icon文件名称
                dto.setIcon(getIconUrl(versionId, dto.getName(), version));
                // Points at install_log/<name>/install.log, the same file getInstallLog reads for
                // appType 0.
                dto.setLogUrl(platformProperties.getInstall_log() + "/" + app.getName() + "/" + installLog);
                // Without a language, the raw app name doubles as the display name.
                if (!StringUtils.isEmpty(lang)) {
                    //获取应用对应语言的显示名称
                    dto.setDisplayName(getAppName(versionId, dto.getName(), version, lang));
                } else {
                    dto.setDisplayName(dto.getName());
                }


                // The list returned must be mutable because JUMPTO may be appended below when the
                // package defines jump data.
                List<String> features = getFeatures(versionId, dto.getName());
                //获取前端展示items跳转数据
                JumptoDTO jumptoDTO = packageService.getJumpto(Long.valueOf(versionId));
                if (!ObjectUtils.isEmpty(jumptoDTO)) {
                    features.add(ShellEnum.JUMPTO.getValue());
                    dto.setJumptoDTO(jumptoDTO);
                }
                dto.setFeatures(features);

                // Reassigned because packageService.getApp hands back the DTO to use from here on.
                dto = packageService.getApp(dto, Long.valueOf(versionId));

                // The size stays 0.0 when the package reports none. Otherwise the bytes are passed
                // to the double overload, which formats to two decimals: 5,242,880 bytes becomes
                // 5.0.
                Double size = 0.0;
                if (dto.getSize() != null) {
                    size = bytesToMB(dto.getSize().doubleValue());
                }
                dto.setSize(size);

                return dto;
            }).filter(Objects::nonNull) // 过滤掉空值
            .collect(Collectors.toList());

            // isUpdate为null 不查询是否可升级
            if (!ObjectUtils.isEmpty(isUpdate)) {
                //获取最新版本列表
                List<AppDTO> onlineAppDtos = (List<AppDTO>) getOnlineAppList(name, pluginType, isUpdatable, 1, MAX, tableType, isUpdate, lang, compatible)
                        .getData();

                //更新isUpdate标志
                if (!ObjectUtils.isEmpty(onlineAppDtos)) {
                    // Compares each installed app with its store entry by id and overwrites
                    // isUpdate, newUrl and newVersion. Apps absent from the store keep the
                    // isUpdate value copied from their row.
                    updateIsUpdateFlag(onlineAppDtos, appDtos);
                }
                // Keeps only apps whose isUpdate equals the requested flag. This runs after
                // paging, so a page can come back shorter than pageSize.
                appDtos = appDtos.stream()
                        .filter(app -> app.getIsUpdate() == isUpdate)
                        .collect(Collectors.toList());
            }

            // Total comes from a separate count by name, isInstalled and pluginType. The status
            // and isUpdate filters applied above do not take part in it.
            total = appMapper.getListTotal(name, isInstalled, pluginType);
        } else {
            //未上架，获取在线应用列表
            ResponseBean onlineList = getOnlineAppList(name, pluginType, isUpdatable, pageNum, pageSize, tableType, isUpdate, lang, compatible);
            // The store branch passes through both the page and the total computed by
            // getOnlineAppList.
            appDtos = (List<AppDTO>) onlineList.getData();
            total = onlineList.getTotal();
        }

        return new ResponseBean<>(appDtos, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage(), total);
    }

    /**
     * 获取在线应用列表
     *
     * @param name
     * @param pluginType
     * @param pageNum
     * @param pageSize
     * @return
     */
    @Override
    public ResponseBean getOnlineAppList(String name, Integer pluginType, Integer isUpdatable, Integer pageNum, Integer pageSize, Integer tableType, Integer isUpdate, String lang, String compatible) {
        List<AppDTO> appDtos = new ArrayList<>();
        Long total = 0L;


        // Sent as the arch query parameter, so the catalog request is tied to this machine's
        // architecture.
        String archType = SystemUtil.getArchType();
        String url = platformProperties.getApp_store() + appsUrl;
        // A search starting with '#' is a number lookup: "#42" sends number=42 and clears name, so
        // no local name filter applies.
        String number = (name != null && !name.isEmpty() && name.charAt(0) == '#') ? name.substring(1) : null;
        name = (number != null) ? null : name;
        // Only arch is always sent; number is added just for '#' searches.
        Map<String, String> params = new HashMap<>();
        if (number != null) params.put("number", number);
        params.put("arch", archType);

        //请求http
        ApiResponseDTO apiResponseDTO = httpClientUtil.get(url, null, params, ApiResponseDTO.class);
        //获取本地应用列表
        List<AppDTO> localInstalledApp = appMapper.getAppInstalled();


        // The response data must be a non-empty list. In any other case the page stays empty and
        // the total stays 0.
        if (!ObjectUtils.isEmpty(apiResponseDTO) && !ObjectUtils.isEmpty(apiResponseDTO.getData()) && apiResponseDTO.getData() instanceof List) {
            List<AppStoreDTO> appStoreList = new ArrayList<>();

            if (apiResponseDTO.getData() instanceof List<?>) {
                List<?> sourceList = (List<?>) apiResponseDTO.getData();
                // Each element is expected to be a JSON object decoded to a Map. Any other element
                // yields an AppStoreDTO with no fields set.
                appStoreList = sourceList.stream()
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
                                // Numeric fields are read through toString, so any JSON number
                                // width parses. A missing value defaults to 0.
                                target.setSize(sourceMap.get("size") != null ? Long.parseLong(sourceMap.get("size").toString()) : 0L);
                                target.setAuthorName((String) sourceMap.get("authorName"));
                                target.setUpdateTime(sourceMap.get("updateTime") != null ? (Long) sourceMap.get("updateTime") : 0L);
                                target.setUrl((String) sourceMap.get("url"));
                                // Flag fields default to 0 when absent, so a missing isInstalled
                                // reads as not installed until filterAndSortApps recomputes it.
                                target.setIsInstalled(sourceMap.get("isInstalled") != null ? Integer.parseInt(sourceMap.get("isInstalled").toString()) : 0);
                                target.setIsUpdate(sourceMap.get("isUpdate") != null ? Integer.parseInt(sourceMap.get("isUpdate").toString()) : 0);
                                target.setIsEnable(sourceMap.get("isEnable") != null ? Integer.parseInt(sourceMap.get("isEnable").toString()) : 0);
                                target.setIsRelease(sourceMap.get("isRelease") != null ? Integer.parseInt(sourceMap.get("isRelease").toString()) : 0);
                                target.setNewVersion((String) sourceMap.get("newVersion"));
                                target.setStatus(sourceMap.get("status") != null ? Integer.parseInt(sourceMap.get("status").toString()) : 0);
                                target.setApplicationId((String) sourceMap.get("applicationId"));
                                target.setPluginType((String) sourceMap.get("pluginType"));
                                target.setIsAppShow(sourceMap.get("isAppShow") != null ? Integer.parseInt(sourceMap.get("isAppShow").toString()) : 0);
                            }
                            return target;
                        })
                        .filter(app -> {
                            // Ordinary listings hide entries with isAppShow equal to 1. A '#'
                            // number lookup keeps them.
                            if (number == null) {
                                return !Objects.equals(app.getIsAppShow(), 1); // 安全的比较
                            }
                            return true; // 如果 number 不为空，保留所有元素
                        })
                        .filter(app -> !isAppType(app)) // 过滤掉类型为 PLUGIN_APP 的应用
                        .collect(Collectors.toList());

            }

            // 处理过滤和映射逻辑
            appDtos = filterAndSortApps(
                    appStoreList,  // 确保传入的是 List<AppStoreDTO>
                    name,
                    PluginEnum.getEnumValue(pluginType),
                    pageNum,
                    pageSize,
                    localInstalledApp
            );
            // Copied into a fresh variable because name was reassigned above, and the lambda needs
            // an effectively final value.
            String keyword = name;
            // Counts every catalog entry matching name and plugin type before paging. The isUpdate
            // filter below is not reflected in this total.
            total = appStoreList.stream().filter(app -> isMatchByName(app, keyword) && isMatchByPluginType(app, PluginEnum.getEnumValue(pluginType))).count();
        }

        //isUpdate为null 不查询是否可升级
        if (isUpdate != null) {
            // The isUpdate filter runs on the current page only, after paging.
            appDtos = appDtos.stream()
                    .filter(app -> app.getIsUpdate() == isUpdate)
                    .collect(Collectors.toList());
        }


        return new ResponseBean<>(appDtos, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage(), total);
    }


    /**
     * Online ids line up with local ones because filterAndSortApps copies the local app id onto
     * store entries that are installed by name. If two online entries share an id, the later one
     * wins in the map.
     */
    private void updateIsUpdateFlag(List<AppDTO> onlineAppDtos, List<AppDTO> appDtos) {
        // 创建一个映射，方便通过 id 查找对应的 AppDTO
        Map<String, AppDTO> onlineAppDtoMap = new HashMap<>();
        for (AppDTO appDTO : onlineAppDtos) {
            onlineAppDtoMap.put(appDTO.getId(), appDTO);
        }

        // 检查是否需要更新 isUpdate 标志
        for (AppDTO appDTO : appDtos) {
            if (onlineAppDtoMap.containsKey(appDTO.getId())) {
                AppDTO matchedAppDTO = onlineAppDtoMap.get(appDTO.getId());
                // The update check uses the highest installed version, not the enabled version
                // shown in the list. An app showing 1.0 but also holding 2.0 installed compares
                // the store against 2.0.
                String maxVersion = getMaxInstalledVersionByAppId(appDTO.getId());
                log.info("name:{},v1:{},v2:{}", appDTO.getName(), matchedAppDTO.getNewVersion(), maxVersion);
                // Example: store "1.10.0" against local "1.9.2". The second tokens give 10 > 9, so
                // isUpdate becomes 1. Equal or older store versions give 0.
                if (compareVersions(matchedAppDTO.getNewVersion(), maxVersion) > 0) {
                    appDTO.setIsUpdate(1);
                } else {
                    appDTO.setIsUpdate(0);
                }
                appDTO.setNewUrl(matchedAppDTO.getUrl());
                appDTO.setNewVersion(matchedAppDTO.getNewVersion());
            }
        }
    }


    /**
     * ARCS entries get no icon URL and return null. For other apps the icon file name is resolved
     * from the installed version directory.
     */
    private String getIconUrl(String versionId, String appName, String version) {
        String url = null;
        if (!"ARCS".equals(appName)) {
            // Install root, then app name, then version. The same layout is used for scripts and
            // display names elsewhere in this class.
            String appUrl = platformProperties.getInstall() + appName + "/" + version;
            String iconName = packageService.getIconName(Long.valueOf(versionId), appUrl);
            log.info("version1-" + version);
            url = icon + "/" + appName + "/" + version + "/" + iconName;
        }
        return url;
    }


    /**
     * ARCS keeps its fixed name. Other apps use the package's localized name for lang and fall
     * back to the raw app name when that is empty.
     */
    String getAppName(String versionId, String appName, String version, String lang) {

        String name = null;
        if ("ARCS".equals(appName)) {
            name = "ARCS";
        } else {
            String appUrl = platformProperties.getInstall() + appName + "/" + version;
            String showName = packageService.getAppName(Long.valueOf(versionId), appUrl, lang);
            if (StringUtils.isEmpty(showName)) {
                return appName;
            }
            name = showName;
        }
        return name;
    }

    /**
     * Builds the action list offered for an app from the scripts its package defines.
     */
    private List<String> getFeatures(String versionId, String appName) {
        List<String> features = new ArrayList<>();
        // ARCS offers only restart and is not looked up in the package.
        if ("ARCS".equals(appName)) {
            features.add("restart");
        } else {
            String open = packageService.getFeatures(Long.valueOf(versionId), ShellEnum.START.getValue());
            String close = packageService.getFeatures(Long.valueOf(versionId), ShellEnum.STOP.getValue());
            String restart = packageService.getFeatures(Long.valueOf(versionId), ShellEnum.RESTART.getValue());
            String enable = packageService.getFeatures(Long.valueOf(versionId), ShellEnum.ENABLED.getValue());
            String disable = packageService.getFeatures(Long.valueOf(versionId), ShellEnum.DISABLED.getValue());

            // Start/stop is offered only when both scripts exist. One without the other adds
            // nothing.
            if (!StringUtils.isEmpty(open) && !StringUtils.isEmpty(close)) {
                features.add(ShellEnum.START.getValue());
            }

            if (!StringUtils.isEmpty(restart)) {
                features.add(ShellEnum.RESTART.getValue());
            }

            // Enable/disable likewise needs both scripts present.
            if (!StringUtils.isEmpty(enable) && !StringUtils.isEmpty(disable)) {
                features.add(ShellEnum.ENABLED.getValue());
            }
        }

        return features;
    }

    /**
     * 根据应用id开启应用
     *
     * @param appId
     * @return
     */
    @Transactional
    @Override
    public ResponseBean openApp(String appId) {
        //获取应用信息
        App app = appMapper.selectById(appId);
        //获取应用版本信息
        String version = appVersionsMapper.getVersion(appId);
        // Version string and version id come from two separate lookups keyed by appId. An app with
        // no version id fails here inside Long.valueOf before any script runs.
        Long versionId = Long.valueOf(appVersionsMapper.getVersionId(appId));
        String appUrl = platformProperties.getInstall() + app.getName() + "/" + version;
        //获取应用执行脚本路径
        String filePath = packageService.getShellUrl(versionId, appUrl, ShellEnum.START.getValue());

        // A missing start script returns SHELL_ERROR before anything executes or changes in the
        // database.
        if (!ShellUtil.fileExists(filePath)) {
            return new ResponseBean<>(ResponseCode.SHELL_ERROR.getCode(), ResponseCode.SHELL_ERROR.getMessage());
        }

        try {
            Future<Integer> future = ShellUtil.executeShellCommand(filePath);

            // future.get() blocks until the script exits. The exit code is recorded in the
            // operation log before it is interpreted.
            logService.operationLog(ShellEnum.START.getValue(), future.get(), String.valueOf(versionId));

            // checkScriptStatus maps the exit code to a response. Any non-success code is returned
            // as is, and open_status stays unchanged.
            ResponseBean statusResponse = ScriptUtils.checkScriptStatus(future.get());

            if (statusResponse.getCode() != ResponseCode.SUCCESS.getCode()) {
                return statusResponse;
            }

            // open_status becomes 1 only after the start script reported success.
            UpdateWrapper<App> appUpdateWrapper = new UpdateWrapper<>();
            appUpdateWrapper.eq("id", appId);
            appUpdateWrapper.set("open_status", 1);
            appMapper.update(null, appUpdateWrapper);

        } catch (Exception e) {
            // Interruption or execution failure from the future, and any other exception, is
            // reported as FAILURE.
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
        }
        return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }

    /**
     * 根据应用id关闭应用
     *
     * @param appId
     * @return
     */
    @Override
    public ResponseBean closeApp(String appId) {
        //获取应用信息
        App app = appMapper.selectById(appId);
        //获取应用版本信息
        String version = appVersionsMapper.getVersion(appId);
        // Same lookup sequence as openApp, but it runs the stop script and clears open_status.
        Long versionId = Long.valueOf(appVersionsMapper.getVersionId(appId));
        String appUrl = platformProperties.getInstall() + app.getName() + "/" + version;
        //获取应用执行脚本路径
        String filePath = packageService.getShellUrl(versionId, appUrl, ShellEnum.STOP.getValue());

        // A missing stop script returns SHELL_ERROR without touching the database.
        if (!ShellUtil.fileExists(filePath)) {
            return new ResponseBean<>(ResponseCode.SHELL_ERROR.getCode(), ResponseCode.SHELL_ERROR.getMessage());
        }

        try {
            Future<Integer> future = ShellUtil.executeShellCommand(filePath);

            logService.operationLog(ShellEnum.STOP.getValue(), future.get(), String.valueOf(versionId));

            // A non-success exit code leaves open_status as it was.
            ResponseBean statusResponse = ScriptUtils.checkScriptStatus(future.get());
            if (statusResponse.getCode() != ResponseCode.SUCCESS.getCode()) {
                return statusResponse;
            }

            // open_status goes to 0 only after a successful stop script.
            UpdateWrapper<App> appUpdateWrapper = new UpdateWrapper<>();
            appUpdateWrapper.eq("id", appId);
            appUpdateWrapper.set("open_status", 0);
            appMapper.update(null, appUpdateWrapper);

        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
        }
        return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }

    /**
     * 根据应用id，修改应用状态：控制后台服务程序自动启动/关闭
     *
     * @param appId
     * @return
     */
    @Override
    public ResponseBean updateStatus(String appId, Integer status) {
        //获取应用信息
        App app = appMapper.selectById(appId);

        // Apps with no package type get an empty (0, "") response before any version lookup or
        // script.
        Integer packageType = appVersionsMapper.getPackageType(appId);
        if (packageType == null) {
            return new ResponseBean<>(0, "");
        }
        //获取应用版本信息
        String version = appVersionsMapper.getVersion(appId);
        Long versionId = Long.valueOf(appVersionsMapper.getVersionId(appId));
        String appUrl = platformProperties.getInstall() + app.getName() + "/" + version;

        try {
            // 1 runs the enable script and 0 the disable script. Any other value runs no script
            // but is still written to status below. A null status throws when unboxed and lands in
            // the catch as SHELL_ERROR.
            if (status == 1) {
                //获取应用执行脚本路径
                String filePath = packageService.getShellUrl(versionId, appUrl, ShellEnum.ENABLED.getValue());
                if (!ShellUtil.fileExists(filePath)) {
                    return new ResponseBean<>(ResponseCode.SHELL_ERROR.getCode(), ResponseCode.SHELL_ERROR.getMessage());
                }

                Future<Integer> future = ShellUtil.executeShellCommand(filePath);
                // Calling get() again after the first wait returns the stored exit code at once;
                // the script does not run a second time.
                log.info("应用安装切换脚本执行成功1，状态码：{},路径：{}", future.get(), filePath);
                logService.operationLog(ShellEnum.ENABLED.getValue(), future.get(), String.valueOf(versionId));

                ResponseBean statusResponse = ScriptUtils.checkScriptStatus(future.get());
                if (statusResponse.getCode() != ResponseCode.SUCCESS.getCode()) {
                    return statusResponse;
                }
            } else if (status == 0) {
                String filePath = packageService.getShellUrl(versionId, appUrl, ShellEnum.DISABLED.getValue());
                if (!ShellUtil.fileExists(filePath)) {
                    return new ResponseBean<>(ResponseCode.SHELL_ERROR.getCode(), ResponseCode.SHELL_ERROR.getMessage());
                }

                Future<Integer> future = ShellUtil.executeShellCommand(filePath);
                log.info("应用安装切换脚本执行成功2，状态码：{},路径：{}", future.get(), filePath);
                logService.operationLog(ShellEnum.DISABLED.getValue(), future.get(), String.valueOf(versionId));

                ResponseBean statusResponse = ScriptUtils.checkScriptStatus(future.get());
                if (statusResponse.getCode() != ResponseCode.SUCCESS.getCode()) {
                    return statusResponse;
                }
            }
        } catch (Exception e) {
            // Any failure while locating or running the script becomes SHELL_ERROR, and the status
            // column keeps its old value.
            log.error("执行应用启用/禁用脚本失败，appId：{}，status：{}", appId, status, e);
            return new ResponseBean<>(ResponseCode.SHELL_ERROR.getCode(), ResponseCode.SHELL_ERROR.getMessage());
        }

        //更新应用状态
        UpdateWrapper updateWrapper = new UpdateWrapper<>();
        // Reached only when the chosen script succeeded or none was run. The status column then
        // mirrors the requested value.
        updateWrapper.eq("id", appId);
        updateWrapper.set("status", status);
        appMapper.update(null, updateWrapper);

        return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }

    /**
     * 通过url读取安装包配置文件
     *
     * @param appUrl
     * @return
     */
    @Override
    public ResponseBean fileUploadByUrl(String appUrl) {


        // Only checks that a JSON config can be read from the given location. No app or version
        // rows are created, and the content is discarded.
        String appJsonString = AppZipUtil.getJsonFile(appUrl);
        if (appJsonString == null) return new ResponseBean<>(0, "");

        return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }


    /**
     * 通过本地上传安装包保存并解压读取配置文件
     *
     * @param file
     * @return
     */
    @Transactional
    @Override
    public ResponseBean fileUploadApp(MultipartFile file) {

        try {
            // The client-supplied name becomes part of a path under the upload directory, so it
            // must be a bare file name.
            String originalFilename = file.getOriginalFilename();
            if (!isPlainFileName(originalFilename)) {
                return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
            }
            // The upload root is joined to the name by plain string concatenation.
            String fileUploadPath = platformProperties.getUpload() + originalFilename;

            File uploadFile = new File(fileUploadPath);
            File parentFile = uploadFile.getParentFile();

            // The upload directory is created on first use.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            //上传文件至upload目录
            file.transferTo(uploadFile);

            //读取yml安装包中的配置文件
            PackageJson packageJson;
            try {
                // Reads the package's YAML config from the stored file, then refuses a name and
                // version pair that is already recorded.
                packageJson = AppZipUtil.getYmlFile(fileUploadPath, originalFilename);
                Integer num = appVersionsMapper.getNumByVersion(packageJson.getName(), packageJson.getVersion());
                if (num > 0) {
                    return new ResponseBean<>(ResponseCode.VERSION_EXISTS.getCode(), ResponseCode.VERSION_EXISTS.getMessage());
                }
            } catch (Exception e) {
                // Any failure while reading the config, including a null result that fails on
                // getName, is reported as YML_ERROR.
                log.error(e);
                return new ResponseBean<>(ResponseCode.YML_ERROR.getCode(), ResponseCode.YML_ERROR.getMessage());
            }

            //添加应用信息，安装包信息到库；返回待安装的appVersionId
            Long versionId = saveAppVersion(packageJson);

            // Reached after saveAppVersion has inserted the app, tag and version rows. The version
            // id it returned is what installApp receives next.
            log.info("文件下载入库成功，文件名：{}，安装路径：{}", originalFilename, fileUploadPath);

            //应用安装
            return installApp(String.valueOf(versionId));
        } catch (Exception e) {
            // Exceptions from the transfer, saving or install fall through to the FAILURE response
            // below.
            e.printStackTrace();
        }

        return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
    }


    /**
     * 判断文件名是否为单一文件名（不含目录部分）
     *
     * @param name
     * @return
     */
    private static boolean isPlainFileName(String name) {
        // Rejects null, empty, any name with '/' or '\\', and any embedded NUL. "../a.zip" fails
        // on '/', while "app.zip" passes.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.indexOf('\0') >= 0) {
            return false;
        }
        // A bare "." or ".." would name a directory rather than a file, so both are refused.
        return !".".equals(name) && !"..".equals(name);
    }


    /**
     * 应用安装
     *
     * @param versionId
     */
    @Transactional
    @Override
    public ResponseBean installApp(String versionId) {
        // Passes a null isUse, so setInstallStatus never switches to the new version after this
        // install succeeds.
        return installVersion(versionId, null);
    }

    /**
     * 自定义服务器路径
     *
     * @return
     */
    @Override
    public ResponseBean getServerUrl() {
        // Configured server directories come as one comma-separated value. Each part is offered as
        // is, followed by any detected USB paths.
        List<String> serverUrl = Arrays.stream(platformProperties.getApps().split(",")).collect(Collectors.toList());
        serverUrl.addAll(USBRecognitionUtil.getUSBPaths());
        return new ResponseBean<>(serverUrl);
    }

    /**
     * 服务器路径下zip安装包列表
     *
     * @param path
     * @return
     */
    @Override
    public ResponseBean getServerApp(String path) {
        //先同步标志文件的删除操作
        appVersionsService.syncDeleteStatus();


        // Brings delete flags into the database first so that the isInstalled values read below
        // reflect them.
        List<ServerAppDTO> serverAppDTOS = AppZipUtil.listAppFiles(path);
        List<ServerAppDTO> appDtos = serverAppDTOS.stream().map((app) -> {
            ServerAppDTO dto = new ServerAppDTO();
            BeanUtils.copyProperties(app, dto);

            // Installed state is looked up by the app name parsed from the package. When nothing
            // matches, the entry is reported as not installed (0).
            AppVersionDTO installedVersion = appVersionsMapper.getNumByName(app.getAppName());
            if (!ObjectUtils.isEmpty(installedVersion)) {
                dto.setIsInstalled(installedVersion.getIsInstalled());
            } else {
                dto.setIsInstalled(0);
            }
            return dto;
        }).collect(Collectors.toList());
        return new ResponseBean<>(appDtos);
    }

    /**
     * 服务器路径下zip安装包安装
     *
     * @param path 文件绝对路径
     * @return
     */
    @Transactional
    @Override
    public ResponseBean serverAppSave(String path, Integer isUse) {
        // Delegates with null appName and version, leaving both to be read from the package
        // itself.
        return serverAppSave(path, isUse, null, null);
    }

    /**
     * appName and version are passed through to getYmlFile alongside the path and file name.
     */
    @Transactional
    public ResponseBean serverAppSave(String path, Integer isUse, String appName, String version) {
        // The path must name an existing regular file; a missing path or a directory gives
        // FILE_NOT_EXIST.
        Path checkPath = Paths.get(path);
        if (!Files.exists(checkPath) || Files.isDirectory(checkPath)) {
            return new ResponseBean<>(ResponseCode.FILE_NOT_EXIST.getCode(), ResponseCode.FILE_NOT_EXIST.getMessage());
        }

        String originalFilename = AppZipUtil.getFileName(path);

        //读取yml安装包中的配置文件
        PackageJson packageJson;
        try {
            packageJson = AppZipUtil.getYmlFile(path, originalFilename, appName, version);
            // A null config means the package could not be described, which is reported as
            // YML_ERROR like any exception.
            if (packageJson == null) {
                return new ResponseBean<>(ResponseCode.YML_ERROR.getCode(), ResponseCode.YML_ERROR.getMessage());
            }
            // The same name and version cannot be recorded twice. A duplicate returns
            // VERSION_EXISTS before any row is written.
            Integer num = appVersionsMapper.getNumByVersion(packageJson.getName(), packageJson.getVersion());

            if (num > 0) {
                return new ResponseBean<>(ResponseCode.VERSION_EXISTS.getCode(), ResponseCode.VERSION_EXISTS.getMessage());
            }

        } catch (Exception e) {
            return new ResponseBean<>(ResponseCode.YML_ERROR.getCode(), ResponseCode.YML_ERROR.getMessage());
        }

        //添加应用信息，安装包信息到库；返回待安装的appVersionId
        Long versionId = saveAppVersion(packageJson);

        // Reloaded so installVersion below receives the id exactly as stored.
        AppVersions appVersions = appVersionsMapper.selectById(versionId);

        log.info("文件下载入库成功，文件名：{}，安装路径：{}", originalFilename, path);

        //复制文件目录至upload
        Path sourcePath = Paths.get(path);
        // The copy must come before installVersion, which reads the package from the upload
        // directory.
        Path targetPath = Paths.get(platformProperties.getUpload() + originalFilename);

        try {
            // An earlier file with the same name in the upload directory is overwritten.
            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            // The version row was already inserted. On a copy failure it is marked failed and
            // flagged deleted, and the app row remains.
            setInstallStatus(String.valueOf(versionId), InstallEnum.INSTALL_FAIL.getCode(), packageJson.getName(), isUse);
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
        }

        //安装应用版本
        ResponseBean responseBean = installVersion(String.valueOf(appVersions.getId()), isUse);

        // Non-success results from installVersion, such as insufficient space, are passed back
        // unchanged.
        if (responseBean.getCode() != ResponseCode.SUCCESS.getCode()) {
            return responseBean;
        }

        return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }

    /**
     * ARCS软件重启  软件服务重启
     *
     * @param appId
     * @return
     */
    @Override
    public ResponseBean restartArcs(String appId) {

        // Parsed before the package-type check, so an app with no version id throws here even when
        // it would otherwise get the empty response.
        Long versionId = Long.valueOf(appVersionsMapper.getVersionId(appId));

        //获取应用信息
        App app = appMapper.selectById(appId);

        Integer packageType = appVersionsMapper.getPackageType(appId);
        if (packageType == null) {
            return new ResponseBean<>(0, "");
        }

        // Non-ARCS apps run their own restart script synchronously and set is_restart to 2 once it
        // succeeds.
        if (packageType != PackageTypeEnum.ARCS_TYPE.getCode()) {
            try {
                //获取应用版本信息
                String version = appVersionsMapper.getVersion(appId);
                String appUrl = platformProperties.getInstall() + app.getName() + "/" + version;
                //获取应用执行脚本路径
                String filePath = packageService.getShellUrl(versionId, appUrl, ShellEnum.RESTART.getValue());
                if (!ShellUtil.fileExists(filePath)) {
                    return new ResponseBean<>(ResponseCode.SHELL_ERROR.getCode(), ResponseCode.SHELL_ERROR.getMessage());
                }
                Future<Integer> future = ShellUtil.executeShellCommand(filePath);
                logService.operationLog(ShellEnum.RESTART.getValue(), future.get(), String.valueOf(versionId));

                ResponseBean statusResponse = ScriptUtils.checkScriptStatus(future.get());
                if (statusResponse.getCode() != ResponseCode.SUCCESS.getCode()) {
                    return statusResponse;
                }

                // is_restart 2 is written only after a successful restart script.
                UpdateWrapper<App> appUpdateWrapper = new UpdateWrapper<>();
                appUpdateWrapper.eq("id", appId);
                appUpdateWrapper.set("is_restart", 2);
                appMapper.update(null, appUpdateWrapper);

            } catch (Exception e) {
                e.printStackTrace();
                return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
            }
            return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
        }

        // ARCS restarts on a new thread, so the SUCCESS below goes out before the restart
        // finishes. A failed restart leaves the database untouched and only appears in the
        // background.
        new Thread(() -> {
            //服务重启脚本
            Integer num = ShellUtil.restartArcs();
            // Exit code 0 from the ARCS restart is the only case that writes back.
            if (num == 0) {
                UpdateWrapper<App> appUpdateWrapper = new UpdateWrapper<>();
                appUpdateWrapper.eq("id", appId);
                appUpdateWrapper.set("is_restart", 2);
                appMapper.update(null, appUpdateWrapper);

                //PN服务默认开启
                if (ShellUtil.pnServerOpen() == 0) {
                    UpdateWrapper updateWrapper = new UpdateWrapper<>();
                    updateWrapper.eq("plugin_type", PluginEnum.PLUGIN_PN_SERVER.getCode());
                    updateWrapper.set("open_status", 1);
                    appMapper.update(null, updateWrapper);
                }

                // Logs exit code 0 because this branch is only reached on success.
                logService.operationLog(ShellEnum.RESTART.getValue(), 0, String.valueOf(versionId));
            }
        }).start();

        return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }


    /**
     * 保存应用信息
     *
     * @param packageJson
     * @return
     */
    @Override
    public Long saveApp(PackageJson packageJson) {

        // Looks up the app by name and returns its id. A new row is inserted with status 0,
        // runStatus 1 and isRestart 1. Unlike saveAppVersion, it sets no display name and creates
        // no version row.
        QueryWrapper<App> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("name", packageJson.getName());
        App app = appMapper.selectOne(queryWrapper);
        //应用首次安装,则初始化message.app信息；否则获取该应用已有的app_id
        Long appId;
        if (app == null) {
            appId = SnowflakeUtil.nextId();

            app = App.builder().id(appId)
                    .name(packageJson.getName())
                    .description(packageJson.getDescription())
                    .status(0)
                    .runStatus(1)
                    .pluginType(packageJson.getPluginType())
                    .isRestart(1)
                    .authorName(packageJson.getAuthorName())
                    .createTime(new Date())
                    .updateTime(new Date())
                    .build();
            appMapper.insert(app);
        } else {
            appId = app.getId();
        }
        return appId;
    }


    /**
     * 保存应用以及应用版本信息
     *
     * @param packageJson
     * @return
     */
    private Long saveAppVersion(PackageJson packageJson) {
        // Looks up the app by name, inserts it if missing, replaces its tags when labels are
        // present, and always inserts a new not-installed version row. It returns the new version
        // id.
        QueryWrapper<App> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("name", packageJson.getName());
        App app = appMapper.selectOne(queryWrapper);
        //应用首次安装,则初始化message.app信息；否则获取该应用已有的app_id
        Long appId;

        Integer isEnabled;

        // A new app gets a snowflake id. Its first version is recorded as enabled.
        if (app == null) {
            appId = SnowflakeUtil.nextId();
            app = App.builder().id(appId)
                    .name(packageJson.getName())
                    .description(packageJson.getDescription())
                    .status(0)
                    .runStatus(1)
                    .pluginType(packageJson.getPluginType())
                    .isRestart(1)
                    .authorName(packageJson.getAuthorName())
                    .displayName(packageJson.getDisplayName())
                    .createTime(new Date())
                    .updateTime(new Date())
                    .build();
            appMapper.insert(app);
            isEnabled = AppVersionEnums.EnableStatus.ENABLED.getValue();
        } else {
            appId = app.getId();
            // For an existing app, a positive count from getNumByApp makes the new version
            // disabled. A zero count makes it enabled.
            Integer num = appVersionsMapper.getNumByApp(String.valueOf(appId));
            if (num > 0) {
                isEnabled = AppVersionEnums.EnableStatus.DISABLED.getValue();
            } else {
                isEnabled = AppVersionEnums.EnableStatus.ENABLED.getValue();
            }
        }

        // Labels are split on commas and replace all of the app's tags. Empty or missing labels
        // leave the current tags in place.
        if (!StringUtils.isEmpty(packageJson.getLabels())) {
            //tags
            saveTags(appId, Arrays.asList(packageJson.getLabels().split(",")));
        }

        //版本信息
        Long versionId = SnowflakeUtil.nextId();
        // Each call creates a version row with a fresh id and is_installed INSTALL_NOT.
        // installVersion later moves it to installing, success or failure.
        AppVersions appVersions = AppVersions.builder()
                .id(versionId)
                .appId(appId)
                .isEnabled(isEnabled)
                .appNamePackage(packageJson.getAppNamePackage())
                .version(packageJson.getVersion())
                .isInstalled(InstallEnum.INSTALL_NOT.getCode())
                .isDel(AppVersionEnums.DeletionStatus.NOT_DELETED.getValue())
                .createTime(new Date())
                .updateTime(new Date())
                .packageType(packageJson.getPackageType())
                .size(packageJson.getSize())
                .build();
        Integer num = appVersionsMapper.insert(appVersions);

        log.info("执行结果：{}，执行ID：{}", num, versionId);
        return versionId;
    }


    /**
     * 保存应用与标签的关联
     *
     * @param appId
     * @param tagNames 标签名称列表
     */
    private void saveTags(Long appId, List<String> tagNames) {
        // 删除原有标签关联
        QueryWrapper delWrapper = new QueryWrapper<>();
        // All existing tag links for the app are removed first, so the result is exactly the given
        // list.
        delWrapper.eq("app_id", appId);
        appTagMapper.delete(delWrapper);

        // 保存标签
        for (String tagName : tagNames) {
            //根据标签名称查id
            QueryWrapper queryWrapper = new QueryWrapper();
            // Only active tags (status 1) are reused. A name with no active tag gets a new tag
            // row.
            queryWrapper.eq("status", 1);
            queryWrapper.eq("name", tagName);
            Tag tag = tagMapper.selectOne(queryWrapper);

            // Names are used exactly as split, so "a, b" produces the tag name " b" with its
            // leading space.
            if (tag == null) {
                tag = new Tag();
                tag.setId(SnowflakeUtil.nextId());
                tag.setName(tagName);
                tag.setStatus(1);
                tag.setUpdateTime(new Date());
                tag.setCreateTime(new Date());
                tagMapper.insert(tag);
            }

            //插入映射表
            AppTag appTag = new AppTag();
            appTag.setId(SnowflakeUtil.nextId());
            appTag.setAppId(appId);
            appTag.setTagId(tag.getId());
            appTag.setUpdateTime(new Date());
            appTag.setCreateTime(new Date());
            appTagMapper.insert(appTag);
        }
    }


    /**
     * 获取上架应用标签列表信息
     *
     * @param pluginType
     * @param appId
     * @return
     */
    private List<String> getTags(Integer pluginType, String appId) {
        // The result holds at most one element, the plugin type's enum name, and is empty when the
        // enum has none for this code.
        List<String> tags = new ArrayList<>();
        if (!ObjectUtils.isEmpty(PluginEnum.getEnumName(pluginType))) {
            tags.add(PluginEnum.getEnumName(pluginType));
        }
        return tags;
    }


    /**
     * 安装日志查询
     *
     * @param appName
     * @param appType
     * @param level
     * @return
     */
    @Override
    public ResponseBean getInstallLog(String appName, Integer appType, Integer level) {
        // Only types 0 (install log) and 1 (run log) map to a file. Any other type returns a
        // response with null data.
        String typeUrl = getLogFileName(appType);
        if (typeUrl == null) {
            return new ResponseBean(null);
        }

        // Both log types sit in the same per-app directory under install_log.
        String fileUrl = platformProperties.getInstall_log() + "/" + appName + "/" + typeUrl;
        String logs = ShellUtil.readFile(fileUrl);

        // Install logs are capped to their last 20,000 characters. A 25,000-character log returns
        // the substring starting at index 5,000.
        if (appType == 0) {
            //当前获取安装日志
            if (logs.length() > 20000) {
                return new ResponseBean(logs.substring(logs.length() - 20000));
            }
        } else if (appType == 1) {
            //运行日志
            if (!ObjectUtils.isEmpty(level)) {
                // Run logs are filtered only when a level is given. An unknown level code makes
                // the data null.
                logs = getLogsByLevel(logs, level);
            }
        }

        return new ResponseBean(logs);
    }

    /**
     * Maps appType to the log file name. A null appType throws when the switch unboxes it.
     */
    private String getLogFileName(Integer appType) {
        switch (appType) {
            case 0:
                return installLog;
            case 1:
                return operateLog;
            default:
                return null;
        }
    }

    /**
     * Resolves the level code and keeps only lines tagged with that level. Unknown codes give null
     * rather than the full log.
     */
    private String getLogsByLevel(String logs, Integer level) {
        LogLevelEnum logLevelEnum = LogLevelEnum.fromCode(level);
        if (logLevelEnum == null) {
            return null;
        }

        // Lines are split on '\n' only, so any '\r' at line ends stays in the kept lines.
        String[] logLines = logs.split("\n");
        switch (logLevelEnum) {
            case LEVEL_WARN:
                return filterLogsByLevel(logLines, LogLevelEnum.LEVEL_WARN.getName());
            case LEVEL_INFO:
                return filterLogsByLevel(logLines, LogLevelEnum.LEVEL_INFO.getName());
            case LEVEL_ERROR:
                return filterLogsByLevel(logLines, LogLevelEnum.LEVEL_ERROR.getName());
            default:
                return null;
        }
    }

    /**
     * Keeps lines containing the level name in square brackets. For example, only lines with
     * "[ERROR]" survive the error filter.
     */
    private String filterLogsByLevel(String[] logLines, String level) {
        List<String> filteredLogs = new ArrayList<>();
        for (String log : logLines) {
            if (log.contains("[" + level + "]")) {
                filteredLogs.add(log);
            }
        }
        // Kept lines are joined with a space before each newline, so the output differs slightly
        // from the original text.
        return String.join(" \n", filteredLogs);
    }


    /**
     * arcs升级过程需要修改安装状态
     *
     * @param versionId
     * @param installStatus
     */
    @Override
    public void setInstallStatus(String versionId, Integer installStatus, String appName, Integer isUse) {
        // The version string is needed only for the websocket progress message on success.
        String version = appVersionsMapper.getVersionById(versionId);
        // Success writes the status and, when isUse is 1, switches the app to this version. It
        // then pushes 100% progress and a 200 prompt.
        if (installStatus == InstallEnum.INSTALL_SUCCESS.getCode()) {
            UpdateWrapper updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("id", versionId);
            updateWrapper.set("is_installed", installStatus);
            appVersionsMapper.update(null, updateWrapper);

            //启用高版本
            if (!ObjectUtils.isEmpty(isUse) && isUse == 1)
                appVersionsService.switchVersion(versionId);
            //推送安装进度
            wsMessageSender.sendInstallProgress(appName, version, 100.0, 1);
            //推送安装成功提示
            wsMessageSender.sendPrompt(appName, 200);
        } else if (installStatus == InstallEnum.INSTALL_FAIL.getCode()) {
            //安装失败，直接删除
            UpdateWrapper updateWrapper = new UpdateWrapper<>();
            // Failure flags the version row deleted and failed in a single update. No prompt is
            // sent from here, so callers push their own.
            updateWrapper.eq("id", versionId);
            updateWrapper.set("is_del", AppVersionEnums.DeletionStatus.DELETED.getValue());
            updateWrapper.set("is_installed", installStatus);
            appVersionsMapper.update(null, updateWrapper);
        } else {
            // Any other state, such as INSTALL_ING, only updates is_installed.
            UpdateWrapper updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("id", versionId);
            updateWrapper.set("is_installed", installStatus);
            appVersionsMapper.update(null, updateWrapper);
        }
    }

    /**
     * 应用安装核心业务
     *
     * @param versionId
     * @param isUse     升级用于控制安装之后是否启用应用
     * @return
     */
    @Transactional
    @Override
    public ResponseBean installVersion(String versionId, Integer isUse) {
        //获取待安装的版本信息
        AppVersions appVersions = appVersionsMapper.selectById(versionId);

        //获取待安装的应用信息
        App app = appMapper.selectById(appVersions.getAppId());

        // A missing version id makes selectById return null, and the following lines fail before
        // any status is written.
        Integer packageType = appVersions.getPackageType();
        String appNamePackage = appVersions.getAppNamePackage();

        String appUrl = platformProperties.getInstall() + app.getName() + "/" + appVersions.getVersion();

        // No package type means nothing can be installed. The empty response goes back without any
        // status being written.
        if (packageType == null) {
            return new ResponseBean<>(0, "");
        }

        //判断升级空间是否充足
        String spaceError = ShellUtil.checkInstallSpace(platformProperties.getUpload() + appNamePackage, platformProperties.getInstall());
        // A non-null message means the space check failed. The message is logged against the
        // version, the version is marked failed, and the text is returned to the caller.
        if (spaceError != null) {
            logService.installOperationLog(versionId, spaceError);
            //修改appVersion的安装状态为失败
            setInstallStatus(versionId, InstallEnum.INSTALL_FAIL.getCode(), app.getName(), isUse);
            return new ResponseBean<>(ResponseCode.SHELL_INSUFFICIENT_SPACE.getCode(), spaceError);
        }


        //标记正在安装
        setInstallStatus(versionId, InstallEnum.INSTALL_ING.getCode(), null, isUse);
        // ARCS packages are installed synchronously. Any exception is rethrown unchecked, which
        // lets the surrounding transaction roll back under Spring's default rules.
        if (packageType.equals(PackageTypeEnum.ARCS_TYPE.getCode())) {
            //arcs安装
            try {
                shellUtil.installArcs(String.valueOf(app.getId()), app.getName(), platformProperties.getUpload() + appNamePackage,
                        versionId, isUse);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (packageType.equals(PackageTypeEnum.STANDARD_TYPE.getCode())) {
            //应用解压安装
            new Thread(() -> {
                //解压至安装目录
                try {
                    // Standard packages are handled on a new thread, so the caller gets SUCCESS
                    // right away. The outcome arrives later through setInstallStatus and websocket
                    // prompts. Database writes on this thread are not part of the request's
                    // transaction.
                    String installDirPath = AppZipUtil.extract(
                            platformProperties.getInstall() + app.getName() + "/" + appVersions.getAppNamePackage(),
                            platformProperties.getUpload() + appVersions.getAppNamePackage(),
                            platformProperties.getInstall() + app.getName() + "/",
                            app.getName(), appVersions.getVersion(), wsMessageSender);

                    //移动文件
                    ShellUtil.mvApp(app.getName(), installDirPath, appVersions.getVersion());
                    //设置权限
                    ShellUtil.setChmod(platformProperties.getInstall() + app.getName() + "/" + appVersions.getVersion());

                    //获取安装脚本路径
                    String filePath = packageService.getShellUrl(Long.valueOf(versionId), appUrl, ShellEnum.INSTALL.getValue());

                    // No install script means the package cannot be set up. The version is marked
                    // failed and the client is told INSTALLATION_SCRIPT_EXCEPTION.
                    if (!ShellUtil.fileExists(filePath)) {
                        setInstallStatus(versionId, InstallEnum.INSTALL_FAIL.getCode(), app.getName(), isUse);
                        wsMessageSender.sendPrompt(app.getName(), ResponseCode.INSTALLATION_SCRIPT_EXCEPTION.getCode());
                        return;
                    }

                    //执行应用安装脚本
                    Integer exitCode = shellUtil.installApp(String.valueOf(app.getId()), app.getName(), String.valueOf(appVersions.getId()), filePath);
                    log.info("应用安装切换脚本执行成功，状态码：{}", exitCode);


                    // Exit code 0 is the only success. Any other code marks the version failed,
                    // sends the mapped prompt code and empties the extracted version directory.
                    if (exitCode == 0) {
                        setInstallStatus(versionId, InstallEnum.INSTALL_SUCCESS.getCode(), app.getName(), isUse);
                    } else {
                        //安装失败则标记安装状态
                        setInstallStatus(versionId, InstallEnum.INSTALL_FAIL.getCode(), app.getName(), isUse);
                        //推送安装失败提示
                        ResponseBean statusResponse = ScriptUtils.checkScriptStatus(exitCode);
                        wsMessageSender.sendPrompt(app.getName(), statusResponse.getCode());

                        String fileUrl = platformProperties.getInstall() + "/" + app.getName() + "/" + appVersions.getVersion();
                        //删除已解压文件
                        ShellUtil.deleteDirectoryContents(Paths.get(fileUrl));
                    }

                    //更新应用状态，若该应用无其他正常版本，则上架
                    Integer num = appVersionsMapper.getNumByApp(String.valueOf(app.getId()));

                    // A zero count from getNumByApp triggers updateStatus with 1, which runs the
                    // enable script and sets the app's status column.
                    if (num == 0) {
                        updateStatus(String.valueOf(app.getId()), 1);
                    }

                } catch (Exception e) {
                    // Any exception here marks the version failed and sends a prompt. It is then
                    // rethrown on this worker thread, which ends the thread; the HTTP caller never
                    // sees it.
                    log.error("应用安装失败，错误信息：{}", e.getMessage(), e);
                    setInstallStatus(versionId, InstallEnum.INSTALL_FAIL.getCode(), app.getName(), isUse);
                    //推送安装失败提示
                    wsMessageSender.sendPrompt(app.getName(), ResponseCode.INSTALLATION_SCRIPT_EXCEPTION.getCode());

                    throw new RuntimeException(e);
                }
            }).start();
        }
        // A package type that is neither ARCS nor standard also reaches this SUCCESS, with the
        // version left in the installing state.
        return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }


    /**
     * 分页查询排除已安装应用列表
     *
     * @param appList
     * @param name
     * @param pluginType
     * @param pageNum
     * @param pageSize
     * @return
     */
    private List<AppDTO> filterAndSortApps(List<AppStoreDTO> appList, String name, String pluginType, int pageNum, int pageSize, List<AppDTO> localApp) {
        // 过滤列表
        List<AppStoreDTO> filteredList = appList.stream()
                .filter(app -> isMatchByName(app, name))
                .filter(app -> isMatchByPluginType(app, pluginType))
                .collect(Collectors.toList());

        // 检查是否安装
        List<AppDTO> installedApps = Optional.ofNullable(localApp).orElse(Collections.emptyList());

        // Installed state is decided by exact name match against the local rows, not by store id.
        filteredList.forEach(app -> {
            Optional<AppDTO> installedApp = installedApps.stream()
                    .filter(installed -> installed.getName().equals(app.getName()))
                    .findFirst();

            // isInstalled 2 marks an app present locally. The local id and status replace the
            // store's values, which is what lets updateIsUpdateFlag match by id later.
            if (installedApp.isPresent()) {
                app.setIsInstalled(2);
                app.setId(installedApp.get().getId());
                app.setStatus(installedApp.get().getStatus());

                //仅当前安装的版本<在线版本，则提示可升级
                AppVersionDTO localAppVersion = getInstalledVersionByAppId(app.getId());
                // A local row with no resolvable version counts as not installed (0), and isUpdate
                // is left as the store sent it.
                if (ObjectUtils.isEmpty(localAppVersion)) {
                    app.setIsInstalled(0);
                } else {
                    // Example: store "2.1" against local "2.0" gives 1 > 0, so isUpdate becomes 1.
                    if (compareVersions(app.getVersion(), localAppVersion.getVersion()) > 0) {
                        app.setIsUpdate(1);
                    } else {
                        app.setIsUpdate(0);
                    }

                    //版本号显示当前版本
                    String version = localAppVersion.getVersion();
                    String newVersion = app.getVersion();

                    // The entry now shows the local version, and the store version moves into
                    // newVersion for display.
                    app.setVersion(version);
                    app.setNewVersion(newVersion);
                }
            } else {
                app.setIsInstalled(0);
            }


            // A download in progress overrides the state computed above with 1. Names match as
            // literal substrings, so an entry "cam" also marks "camera".
            for (String listItem : downloadingAppNames) {
                // Skip null list items or apps without a name
                if (listItem == null || app.getName() == null) {
                    continue;
                }
                // Use Pattern.quote to escape special regex characters
                Pattern pattern = Pattern.compile(Pattern.quote(listItem));
                Matcher matcher = pattern.matcher(app.getName());
                if (matcher.find()) {
                    app.setIsInstalled(1);
                }
            }
        });
        // 排序列表：已安装的在前，其余按更新时间倒序
        filteredList.sort((a, b) -> {
            // Apps installed by name sort first. Within each group, newer updateTime comes first,
            // and entries without one default to 0 and sort last.
            boolean aIsInstalled = installedApps.stream().anyMatch(installed -> Objects.equals(installed.getName(), a.getName()));
            boolean bIsInstalled = installedApps.stream().anyMatch(installed -> Objects.equals(installed.getName(), b.getName()));

            if (aIsInstalled != bIsInstalled) {
                return aIsInstalled ? -1 : 1;
            } else {
                return Long.compare(b.getUpdateTime(), a.getUpdateTime());
            }
        });


        // 分页
        int start = (pageNum - 1) * pageSize;
        // Pages are 1-based: pageNum 2 with pageSize 10 skips 10 entries and keeps the next 10.
        return filteredList.stream()
                .skip(start)
                .limit(pageSize)
                .map(this::convertToAppDTO)
                .collect(Collectors.toList());
    }

    /**
     * Copies store fields into the list DTO. The display name is always the raw store name, and
     * runStatus and isRestart are fixed at 0.
     */
    private AppDTO convertToAppDTO(AppStoreDTO appStore) {
        AppDTO appDTO = new AppDTO();
        // Entries with no id get the placeholder id "1", so several such entries share it.
        if (appStore.getId() == null) {
            appDTO.setId("1");
        } else {
            appDTO.setId(appStore.getId());
        }
        appDTO.setName(appStore.getName());
        appDTO.setDisplayName(appStore.getName());
        appDTO.setVersion(appStore.getVersion());
        appDTO.setStatus(appStore.getStatus());
        appDTO.setIsInstalled(appStore.getIsInstalled());
        appDTO.setIsRestart(0);

        // The plugin type comes first from the first tag. A non-empty explicit pluginType then
        // overrides it.
        if (!ObjectUtils.isEmpty(appStore.getTags())) {
            appDTO.setPluginType(PluginEnum.getEnumCode(appStore.getTags().get(0)));
        }
        if (appStore.getPluginType() != null && !appStore.getPluginType().isEmpty()) {
            appDTO.setPluginType(PluginEnum.getEnumCode(appStore.getPluginType()));
        }
        appDTO.setTags(appStore.getTags());
        appDTO.setAuthorName(appStore.getAuthorName());
        // updateTime is taken as epoch milliseconds; the 0 default becomes the epoch start.
        appDTO.setUpdateTime(new Date(appStore.getUpdateTime()));
        appDTO.setIsUpdate(appStore.getIsUpdate());
        // The Long size unboxes to the static long overload, which rounds with Math.round.
        appDTO.setSize(bytesToMB(appStore.getSize()));
        appDTO.setRunStatus(0);
        appDTO.setUrl(appStore.getUrl());
        // newUrl starts equal to url; updateIsUpdateFlag later copies the store URL onto installed
        // rows.
        appDTO.setNewUrl(appStore.getUrl());
        appDTO.setNewVersion(appStore.getNewVersion());
        if (!ObjectUtils.isEmpty(appStore.getChangelog())) {
            appDTO.setChangelog(appStore.getChangelog());
        }
        if (!ObjectUtils.isEmpty(appStore.getDescription())) {
            appDTO.setDescription(appStore.getDescription());
        }
        return appDTO;
    }


    /**
     * Rounds to two decimals with Math.round. 3,000,000 bytes is 2.861 MB, which becomes 2.86, and
     * 0 bytes gives 0.0.
     */
    public static Double bytesToMB(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        mb = Math.round(mb * 100.0) / 100.0;
        return mb;
    }


    /**
     * 比较版本
     *
     * @param version1
     * @param version2
     * @return
     */
    private int compareVersions(String version1, String version2) {
        // Nulls sort below any version, and two nulls are equal.
        if (version1 == null && version2 == null) {
            return 0;
        }
        if (version1 == null) {
            return -1;
        }
        if (version2 == null) {
            return 1;
        }


        // Tokens are runs of digits or runs of letters. Dots, dashes and other characters only
        // separate them, so "1.2-beta" becomes 1, 2, beta.
        Pattern pattern = Pattern.compile("(\\d+|[a-zA-Z]+)");
        Matcher matcher1 = pattern.matcher(version1);
        Matcher matcher2 = pattern.matcher(version2);

        boolean found1;
        boolean found2;
        // The non-short-circuit & advances both matchers on every pass, so found1 and found2 show
        // which side still had a token when the loop stopped.
        while ((found1 = matcher1.find()) & (found2 = matcher2.find())) {
            String part1 = matcher1.group();
            String part2 = matcher2.group();

            // Two digit runs compare as numbers, so "10" beats "9". A run too long for an int
            // throws NumberFormatException.
            if (isNumeric(part1) && isNumeric(part2)) {
                int num1 = Integer.parseInt(part1);
                int num2 = Integer.parseInt(part2);
                if (num1 != num2) {
                    return Integer.compare(num1, num2);
                }
            } else {
                // Otherwise the tokens compare as strings: "beta" beats "alpha", and a digit token
                // sorts before a letter token because '0'-'9' come before letters.
                if (!part1.equals(part2)) {
                    return part1.compareTo(part2);
                }
            }
        }

        // With equal shared tokens, the side with more tokens is greater: "1.2.0" against "1.2"
        // gives 1.
        if (found1) {
            return 1;
        }
        if (found2) {
            return -1;
        }
        return 0;
    }


    /**
     * True only for a non-empty run made up entirely of digits.
     */
    private boolean isNumeric(String value) {
        return value.matches("\\d+");
    }


    /**
     * 根据应用id，获取已安装启用的版本信息（有一个）
     *
     * @param appId
     * @return
     */
    private AppVersionDTO getInstalledVersionByAppId(String appId) {
        //根据appId查询已安装的版本列表
        List<AppVersionDTO> versions = getInstalledVersionsByAppId(appId);

        // 查找并返回已启用的版本
        Optional<AppVersionDTO> enabledVersion = findEnabledVersion(versions);
        // The highest enabled installed version is preferred.
        if (enabledVersion.isPresent()) {
            return enabledVersion.get();
        }

        // 查找并返回最新的版本
        Optional<AppVersionDTO> matchedVersion = findMaxVersion(versions);
        // Failing that, the highest installed version is used.
        if (matchedVersion.isPresent()) {
            return matchedVersion.get();
        }
        // findMaxVersion is empty only for an empty list, so in practice this always takes the
        // mapper fallback, and only when no installed version exists.
        return versions.isEmpty() ? appVersionsMapper.getVersionByAppId(appId) : null;
    }

    /**
     * Returns the highest installed version string, or the mapper's max version when nothing is
     * installed.
     */
    private String getMaxInstalledVersionByAppId(String appId) {
        //根据appId查询已安装的版本列表
        List<AppVersionDTO> versions = getInstalledVersionsByAppId(appId);

        Optional<AppVersionDTO> matchedVersion = findMaxVersion(versions);
        if (matchedVersion.isPresent()) {
            return matchedVersion.get().getVersion();
        }
        return versions.isEmpty() ? appVersionsMapper.getMaxVersionById(appId) : null;
    }

    /**
     * 从版本列表中查找最大版本
     */
    private Optional<AppVersionDTO> findMaxVersion(List<AppVersionDTO> versions) {
        // Orders by compareVersions, so "1.10" counts as higher than "1.9".
        return versions.stream()
                .max((a, b) -> compareVersions(a.getVersion(), b.getVersion()));
    }

    /**
     * 从版本列表中查找已启用版本
     */
    private Optional<AppVersionDTO> findEnabledVersion(List<AppVersionDTO> versions) {
        // Keeps only enabled versions and returns the highest of them by compareVersions.
        return versions.stream()
                .filter(version -> Objects.equals(version.getIsEnabled(), AppVersionEnums.EnableStatus.ENABLED.getValue()))
                .max((a, b) -> compareVersions(a.getVersion(), b.getVersion()));
    }

    /**
     * 根据appId获取已安装的版本列表
     */
    private List<AppVersionDTO> getInstalledVersionsByAppId(String appId) {
        // Only versions not flagged deleted and marked INSTALL_SUCCESS are returned. Installing,
        // failed and not-installed rows are left out.
        QueryWrapper<AppVersions> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("app_id", appId);
        queryWrapper.eq("is_del", AppVersionEnums.DeletionStatus.NOT_DELETED.getValue());
        queryWrapper.eq("is_installed", InstallEnum.INSTALL_SUCCESS.getCode());

        List<AppVersions> appVersions = appVersionsMapper.selectList(queryWrapper);

        return appVersions.stream()
                .map(version -> {
                    AppVersionDTO dto = new AppVersionDTO();
                    dto.setId(String.valueOf(version.getId()));
                    dto.setAppId(String.valueOf(version.getAppId()));
                    dto.setVersion(version.getVersion());
                    dto.setIsInstalled(version.getIsInstalled());
                    dto.setIsEnabled(version.getIsEnabled());
                    dto.setPackageType(version.getPackageType());
                    return dto;
                })
                .collect(Collectors.toList());
    }

    /**
     * 检查应用名称是否匹配
     */
    private boolean isMatchByName(AppStoreDTO app, String name) {
        // A null name matches everything. Otherwise it is a case-sensitive substring match, so
        // "cam" matches "camera".
        return name == null || (app.getName() != null && app.getName().contains(name));
    }

    /**
     * 检查应用插件类型是否匹配
     */
    private boolean isMatchByPluginType(AppStoreDTO app, String pluginType) {
        // A null type matches everything. Otherwise the tags must contain it as an exact element,
        // or the pluginType string must contain it as a substring.
        return pluginType == null ||
                (app.getTags() != null && app.getTags().contains(pluginType)) ||
                (app.getPluginType() != null && app.getPluginType().contains(pluginType));
    }

    /**
     * 检查应用是否属于 PLUGIN_APP 类型
     */
    private boolean isAppType(AppStoreDTO app) {

        // Entries of this plugin type are removed from the store list in getOnlineAppList.
        String appType = PluginEnum.PLUGIN_APP.getValue();
        return appType.equals(app.getPluginType());
    }

    /**
     * 将字节转换为MB
     */
    private double bytesToMB(double bytes) {
        // Formats to two decimals with DecimalFormat's default half-even rounding and parses the
        // text back. 0 bytes formats as ".00", which parses to 0.0.
        double mb = bytes / (1024.0 * 1024.0);
        DecimalFormat df = new DecimalFormat("#.00");
        return Double.parseDouble(df.format(mb));
    }

}
