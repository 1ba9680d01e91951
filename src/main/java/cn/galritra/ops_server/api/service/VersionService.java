/*
 * Manages versions of the ARCS application only: listing installed versions or the enabled one,
 * switching, installing from an uploaded package, and deleting. Any other app name gets a success
 * response and nothing is done. Each request first loads the App row by name and then works on its
 * AppVersions rows through MyBatis-Plus wrappers. Installation first marks the version row as
 * installing and runs the install script. It then caches a progress callback in CallbackCache
 * under the version string and starts a thread that polls the row until it reaches a final state.
 * getProgress reads that same cached callback. Switching decides success by the ARCS version a
 * script reports as running, not by whether the switch call threw.
 */
package cn.galritra.ops_server.api.service;

import cn.galritra.ops_server.api.component.CallbackCache;
import cn.galritra.ops_server.api.component.DynamicScheduler;
import cn.galritra.ops_server.api.component.ThreadSafeExecutor;
import cn.galritra.ops_server.api.pojo.AppVersionVo;
import cn.galritra.ops_server.api.pojo.ProgressEnum;
import cn.galritra.ops_server.api.service.impl.ProgressCallbackImpl;
import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.app.enums.AppVersionEnums;
import cn.galritra.ops_server.app.enums.InstallEnum;
import cn.galritra.ops_server.app.enums.PackageTypeEnum;
import cn.galritra.ops_server.app.enums.SystemEnums;
import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppVersionsMapper;
import cn.galritra.ops_server.app.service.AppVersionsService;
import cn.galritra.ops_server.common.constants.TaskConstants;
import cn.galritra.ops_server.common.utils.HttpClientUtil;
import cn.galritra.ops_server.common.utils.ResponseBean;
import cn.galritra.ops_server.common.utils.ResponseCode;
import cn.galritra.ops_server.common.utils.ScriptUtils;
import cn.galritra.ops_server.common.utils.ShellUtil;
import cn.galritra.ops_server.common.utils.SnowflakeUtil;
import cn.galritra.ops_server.common.utils.SystemUtil;
import cn.galritra.ops_server.common.utils.Version;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VersionService {
    private static final Logger log = LogManager.getLogger(VersionService.class);
    @Autowired
    private AppMapper appMapper;
    @Autowired
    private AppVersionsMapper appVersionsMapper;
    @Autowired
    private AppVersionsService appVersionsService;
    @Autowired
    private ShellUtil shellUtil;
    /**
     * Scheduler whose task the install poller stops once the version row reaches success or
     * failure.
     */
    @Autowired
    private DynamicScheduler scheduledService;
    /**
     * Progress callbacks keyed by version string, shared by installByAppAndFile, getProgress and
     * the polling thread.
     */
    @Autowired
    private CallbackCache callbackCache;

    /**
     * 获取已安装的版本列表, 或者获取应用的当前的版本信息
     * @param appName
     * @return
     */
    public ResponseBean getAppVersions(String appName, Integer enable) {
        try {
            // The name check ignores case, but getAppByName queries with appName exactly as given.
            if ("ARCS".equalsIgnoreCase(appName)) {
                App app = getAppByName(appName);
                if (ObjectUtil.isEmpty(app)) {
                    log.error("没有找到应用数据：{}", appName);
                    return new ResponseBean<>(ResponseCode.ARCS_ERROR.getCode(), "没有找到ARCS应用数据");
                }

                // Only a null enable selects the installed-version list. Any non-null value, even
                // 0, returns the single enabled version instead.
                if (ObjectUtil.isEmpty(enable)) { // 获取已安装的版本列表
                    QueryWrapper<AppVersions> versionWrapper = new QueryWrapper<>();
                    versionWrapper.eq("app_id", app.getId());
                    versionWrapper.eq("is_installed", InstallEnum.INSTALL_SUCCESS.getCode());
                    List<AppVersions> appVersions = appVersionsMapper.selectList(versionWrapper);

                    // 组装展示应用版本数据
                    List<AppVersionVo> versionVos = appVersions.stream().map(av -> convertToAppVersionVo(av, app)).collect(Collectors.toList());
                    // 对结果数据进行排序
                    versionVos.sort((a, b) -> Version.compare(a.getVersion(), b.getVersion()));

                    // The total is the size of the raw query result, which equals the list size
                    // because each row maps to exactly one element.
                    return new ResponseBean<>(
                            versionVos,
                            ResponseCode.SUCCESS.getCode(),
                            ResponseCode.SUCCESS.getMessageCn(),
                            Long.valueOf(appVersions.size()));
                } else { // 获取当前版本
                    // 查询应用已启用的版本
                    QueryWrapper<AppVersions> versionWrapper = new QueryWrapper<>();
                    versionWrapper.eq("app_id", app.getId());
                    versionWrapper.eq("is_enabled", AppVersionEnums.EnableStatus.ENABLED.getValue());
                    // selectOne expects at most one enabled row. With none, convertToAppVersionVo
                    // returns null and the response carries a null payload with a success code.
                    // With several, selectOne throws and the outer catch turns that into a FAILURE
                    // response.
                    AppVersions appVersions = appVersionsMapper.selectOne(versionWrapper);

                    // 组装返回结果
                    AppVersionVo appVersionVo = convertToAppVersionVo(appVersions, app);

                    return new ResponseBean<>(
                            appVersionVo,
                            ResponseCode.SUCCESS.getCode(),
                            ResponseCode.SUCCESS.getMessageCn());
                }
            } else {
                log.info("暂不支持其他应用版本查询（仅ARCS）");
                // Unsupported apps get a SUCCESS code with no data rather than an error.
                return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 版本切换
     *
     * @param appName
     * @param version
     * @return ResponseBean
     */
    public ResponseBean switchByAppAndVersion(String appName, String version) {
        try {
            if ("ARCS".equalsIgnoreCase(appName)) {
                App app = getAppByName(appName);
                if (ObjectUtil.isEmpty(app)) {
                    log.error("没有找到应用数据：{}", appName);
                    return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "没有找到ARCS应用数据");
                }

                // 获取该应用对应的版本
                QueryWrapper<AppVersions> versionWrapper = new QueryWrapper<>();
                versionWrapper.eq("app_id", app.getId());
                versionWrapper.eq("is_installed", InstallEnum.INSTALL_SUCCESS.getCode());
                versionWrapper.eq("version", version);
                // Only versions marked as successfully installed for this app can be switched to.
                AppVersions versions = appVersionsMapper.selectOne(versionWrapper);
                if (ObjectUtil.isEmpty(versions)) {
                    log.error("没有找到对应的版本：{}", version);
                    return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "没有找到对应的版本：" + version);
                }

                // 执行版本切换脚本
                String arcsVersion = "";
                try {
                    // buildroot系统下确保nginx临时目录存在
                    if (SystemUtil.getPlatformType().equals(SystemEnums.SYSTEM_BUILDROOT.getName())) {
                        String nginxTmpPath = "/var/tmp/nginx/client-body";
                        Path path = Paths.get(nginxTmpPath);
                        if (!Files.exists(path)) {
                            Files.createDirectories(path);
                            log.info("目录不存在，已生成路径：{}", nginxTmpPath);
                        }
                    }

                    // 调用版本切换方法
                    appVersionsService.switchVersion(String.valueOf(versions.getId()));
                } catch (Exception e) {
                    // A failed switch call is not final. If ARCS already reports the target
                    // version, ARCS is restarted. Either way, the outcome is decided by the
                    // version check below, not by this exception.
                    log.warn("switchVersion函数异常：{}", e.getMessage());

                    // 查看当前使用的ARCS版本
                    arcsVersion = ScriptUtils.getCurrentUseARCSVersion();
                    if (arcsVersion.equals(version)) { // 版本一致就重启arcs服务
                        ShellUtil.restartArcs();
                        log.info("切换版本成功，补充执行ARCS重启！");
                    }
                    e.printStackTrace();
                }

                // 查看当前使用的ARCS版本，判断版本切换是否成功
                arcsVersion = ScriptUtils.getCurrentUseARCSVersion();
                if (arcsVersion.equals(version)) {
                    // 更新启用状态(取消原来启用的数据)
                    QueryWrapper<AppVersions> enableQueryWrapper = new QueryWrapper<>();
                    enableQueryWrapper.eq("app_id", app.getId());
                    enableQueryWrapper.eq("is_enabled", AppVersionEnums.EnableStatus.ENABLED.getValue());
                    List<AppVersions> currentVersions = appVersionsMapper.selectList(enableQueryWrapper);
                    // Every currently enabled row is disabled before the target is enabled, so at
                    // most one row ends up enabled, which getAppVersions' selectOne depends on. If
                    // the target was already enabled, it is disabled and then enabled again.
                    for (AppVersions currentVersion : currentVersions) {
                        UpdateWrapper<AppVersions> updateWrapper = new UpdateWrapper<>();
                        updateWrapper.eq("id", currentVersion.getId());
                        updateWrapper.set("is_enabled", AppVersionEnums.EnableStatus.DISABLED.getValue());
                        appVersionsMapper.update(null, updateWrapper);
                        log.info("数据启用数据同步: {}", currentVersion.getVersion());
                    }
                    // 更新切换目标的版本数据
                    UpdateWrapper<AppVersions> enableWrapper = new UpdateWrapper<>();
                    enableWrapper.eq("id", versions.getId());
                    enableWrapper.set("is_enabled", AppVersionEnums.EnableStatus.ENABLED.getValue());
                    appVersionsMapper.update(null, enableWrapper);
                    log.info("更新切换目标的版本数据: {}", version);
                } else {
                    return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "版本切换失败：" + version);
                }

                return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            } else {
                log.warn("暂不支持其他应用版本切换（仅ARCS）");
                return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 版本安装
     *
     * @param appName
     * @param fileName
     * @return
     */
    public synchronized ResponseBean installByAppAndFile(String appName, String fileName) {
        // The method is synchronized on this service bean, so two install requests cannot
        // interleave their cache check and row writes. The polling thread it starts runs outside
        // this lock.
        try {
            // The name is converted before the version is parsed, so the version comes from the
            // converted name.
            fileName = SystemUtil.convertFileName(fileName);
            if ("ARCS".equalsIgnoreCase(appName)) {
                App app = getAppByName(appName);
                if (ObjectUtil.isEmpty(app)) {
                    log.warn("没有找到应用数据：{}", appName);
                    return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "没有找到ARCS应用数据");
                }

                String version = getVersionForFilename(fileName);
                if (ObjectUtil.isEmpty(version)) {
                    log.warn("通过文件名获取版本失败：{}", fileName);
                    return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "通过文件名获取版本失败：" + fileName);
                }

                // 文件路径
                String tmpDir = SystemUtil.generatorTmpDir();
                String filePathStr = tmpDir + "/" + fileName;
                Path filePath = Paths.get(filePathStr);
                Path baseDir = Paths.get(tmpDir).toAbsolutePath().normalize();
                Path normalizedFilePath = filePath.toAbsolutePath().normalize();
                // Normalizing removes '..' segments, so a name that resolves outside the temp
                // directory, or to the directory itself, is refused with the same message as a
                // missing file.
                if (!normalizedFilePath.startsWith(baseDir) || normalizedFilePath.equals(baseDir)) {
                    log.warn("安装文件路径不在临时目录内，路径：{}", filePathStr);
                    return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "没有找到需要安装的相关文件");
                }
                if (!Files.exists(filePath)) {
                    log.warn("没有找到即将安装的相关文件，路径：{}", filePathStr);
                    return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "没有找到需要安装的相关文件");
                }

                // 正在安装提示
                HttpClientUtil.ProgressCallback callback = callbackCache.get(version);
                // While a cached callback for this version is still in the installing state, a new
                // request returns early with SUCCESS and points to the progress query instead of
                // starting a second install. Callbacks in a finished state do not block a
                // reinstall.
                if (ObjectUtil.isNotEmpty(callback) && callback.getStatus() == InstallEnum.INSTALL_ING.getCode()) {
                    return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), "版本正在安装中： " + version + "，请查看安装进度。");
                }

                // 检索版本数据
                QueryWrapper<AppVersions> versionWrapper = new QueryWrapper<>();
                versionWrapper.eq("app_id", app.getId());
                versionWrapper.eq("version", version);
                AppVersions versions = appVersionsMapper.selectOne(versionWrapper);
                if (ObjectUtil.isEmpty(versions)) { // 没有找到版本数据，就重新创建数据
                    // A new row starts as installing, not deleted and disabled. Its size is the
                    // package byte count narrowed to int, and the version string doubles as the
                    // package name.
                    Long id = SnowflakeUtil.nextId();
                    versions = AppVersions.builder()
                            .id(id)
                            .appId(app.getId())
                            .isInstalled(InstallEnum.INSTALL_ING.getCode())
                            .isDel(AppVersionEnums.DeletionStatus.NOT_DELETED.getValue())
                            .isEnabled(AppVersionEnums.EnableStatus.DISABLED.getValue())
                            .packageType(PackageTypeEnum.ARCS_TYPE.getCode())
                            .size((int) Files.size(filePath))
                            .version(version)
                            .appNamePackage(version)
                            .createTime(new Date())
                            .updateTime(new Date())
                            .build();
                    log.info("安装新的版本: {}", version);
                    appVersionsMapper.insert(versions);
                    // The generated id is set again so the object passed to the install script
                    // below carries the snowflake id.
                    versions.setId(id);
                } else {
                    // An existing row, including one that failed before, is reset to installing
                    // with a fresh update time. Its other columns, such as size, are kept.
                    UpdateWrapper<AppVersions> updateWrapper = new UpdateWrapper<>();
                    updateWrapper.eq("app_id", app.getId());
                    updateWrapper.eq("version", version);
                    updateWrapper.set("is_installed", InstallEnum.INSTALL_ING.getCode());
                    updateWrapper.set("update_time", new Date());
                    appVersionsMapper.update(null, updateWrapper);
                }

                // 调用安装脚本
                try {
                    log.info("开始执行ARCS安装脚本：{}", filePathStr);
                    // The script gets the app id, app name, package path and version row id.
                    // pollInstallStatus then watches that row's is_installed column for the
                    // outcome.
                    shellUtil.installArcs(String.valueOf(app.getId()), appName, filePathStr, String.valueOf(versions.getId()), null);
                } catch (Exception e) {
                    e.printStackTrace();
                    log.warn("执行ARCS安装脚本异常：{}", e.getMessage());
                    // If the script call throws, the row has already been set to installing and no
                    // callback is cached, so the row stays in that state.
                    return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "执行ARCS安装脚本异常：" + e.getMessage());
                }

                // 创建回调
                ProgressCallbackImpl progressCallback =
                        new ProgressCallbackImpl(ProgressEnum.INSTALL.getCode(), InstallEnum.INSTALL_ING.getCode());
                // 缓存回调
                callbackCache.put(version, progressCallback);

                // 异步获取安装状态
                new Thread(() -> {
                    // The callback is cached before the poller starts, so getProgress can find it
                    // at once, and it replaces any earlier callback for this version. A separate
                    // thread does the polling, so the request returns without waiting for the
                    // install to finish.
                    try {
                        pollInstallStatus(app, version, progressCallback);
                    } catch (Exception e) {
                        log.warn("回调安装状态检测失败：{}", e.getMessage());
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }).start();

                // SUCCESS here means the install was started. The result is read later through
                // getProgress.
                return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            } else {
                log.warn("暂不支持其他应用版本切换（仅ARCS）");
                return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 获取进度
     *
     * @param fileName
     * @return
     */
    public ResponseBean getProgress(String fileName) {
        int type = ProgressEnum.INSTALL.getCode();
        // The version is parsed with the same pattern used during install. Unlike
        // installByAppAndFile, the name is not passed through SystemUtil.convertFileName first. A
        // name without a version gives a null key.
        String version = getVersionForFilename(fileName);

        HttpClientUtil.ProgressCallback callback = callbackCache.get(version);
        // Only callbacks of the install type are reported. A callback of another type under the
        // same key counts as not found.
        if (ObjectUtil.isNotEmpty(callback) && Objects.equals(callback.getType(), type)) {
            return new ResponseBean<>(callback.convertToProgressVo(), ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
        } else {
            log.warn("没有找到安装版本状态：{}", version);
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "没有找到安装版本状态");
        }
    }

    /**
     * 根据应用名称和版本，删除对应的版本
     *
     * @param appName
     * @param version
     * @return
     */
    public ResponseBean removeVersion(String appName, String version) {
        try {
            if ("ARCS".equalsIgnoreCase(appName)) {
                App app = getAppByName(appName);
                if (ObjectUtil.isEmpty(app)) {
                    log.warn("没有找到应用数据：{}", appName);
                    return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "没有找到ARCS应用数据");
                }

                // 检索版本数据
                QueryWrapper<AppVersions> versionWrapper = new QueryWrapper<>();
                versionWrapper.eq("app_id", app.getId());
                versionWrapper.eq("version", version);
                AppVersions versions = appVersionsMapper.selectOne(versionWrapper);
                // A missing version is reported with a SUCCESS code, so removing an already
                // removed version is not an error. Otherwise the actual deletion is delegated to
                // delVersion with the version string and app id.
                if (ObjectUtil.isEmpty(versions)) {
                    log.warn("没有找到应用版本：{}", version);
                    return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), "没有找到应用版本：" + version);
                }

                // 删除对应的版本
                return appVersionsService.delVersion(version, String.valueOf(app.getId()));
            } else {
                log.warn("暂不支持其他应用版本删除（仅ARCS）");
                return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 返回文件路径中的版本
     *
     * @param fileName
     * @return
     */
    public String getVersionForFilename(String fileName) {
        // The pattern matches the first run of digits followed by at least one dot-and-digits
        // group, plus an optional hyphen suffix of letters, digits and dots. For example,
        // arcs_1.2.0.tar.gz gives 1.2.0, because ".tar" is not a dot followed by digits.
        // arcs-1.2.0-rc1.zip gives 1.2.0-rc1.zip, because the suffix also takes in the dot and
        // extension. A name such as v2 without a dotted number gives null.
        Pattern pattern = Pattern.compile("\\d+(\\.\\d+)+(-[a-zA-Z0-9\\.]+)?");
        Matcher matcher = pattern.matcher(fileName);

        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;  // 如果没有找到匹配项，返回null
        }
    }

    /**
     * 轮询数据库中的安装状态，并更新回调状态
     *
     * @param app
     * @param version
     * @param progressCallback
     */
    private void pollInstallStatus(App app, String version, ProgressCallbackImpl progressCallback) throws InterruptedException {
        // polled stays false on the first pass, so a task that has not started running yet is not
        // taken as finished right away.
        boolean polled = false;
        while (true) {
            // 先于查询读取安装任务是否在执行，以免错过任务结束前写入的状态
            boolean installing = ThreadSafeExecutor.getTaskState(TaskConstants.INSTALL_ARCS).isRunning();
            // 版本查询
            QueryWrapper<AppVersions> versionWrapper = new QueryWrapper<>();
            versionWrapper.eq("app_id", app.getId());
            versionWrapper.eq("version", version);
            // The row is used without a null check, so if it has been deleted, the access below
            // throws and ends the loop through the thread's catch block.
            AppVersions versionState = appVersionsMapper.selectOne(versionWrapper);

            log.debug("获取安装状态: {}", versionState.getIsInstalled());
            if (Objects.equals(versionState.getIsInstalled(), InstallEnum.INSTALL_SUCCESS.getCode())) {
                progressCallback.setStatus(InstallEnum.INSTALL_SUCCESS.getCode());
                scheduledService.stopTask(); // 执行完毕，停止任务
                log.debug("安装ARCS版本已完成: {}", version);
                return;
            } else if (Objects.equals(versionState.getIsInstalled(), InstallEnum.INSTALL_FAIL.getCode())) {
                progressCallback.setStatus(InstallEnum.INSTALL_FAIL.getCode());
                scheduledService.stopTask(); // 执行完毕，停止任务
                log.debug("安装ARCS版本异常: {}", version);
                return;
            } else if (polled && !installing) { // 安装任务已结束或未能执行（如另一ARCS安装正在执行），状态仍为安装中
                progressCallback.setStatus(InstallEnum.INSTALL_FAIL.getCode());
                UpdateWrapper<AppVersions> failWrapper = new UpdateWrapper<>();
                // The update only applies while is_installed is still installing, so a final state
                // written between the read above and this update is not overwritten.
                failWrapper.eq("app_id", app.getId()).eq("version", version).eq("is_installed", InstallEnum.INSTALL_ING.getCode());
                failWrapper.set("is_installed", InstallEnum.INSTALL_FAIL.getCode());
                appVersionsMapper.update(null, failWrapper);
                return;
            }
            polled = true;
            // There is no limit on attempts. The loop ends only on a final state, on the task no
            // longer running after the first pass, or on an exception.
            Thread.sleep(10000); // 10秒后再次运行
        }
    }

    private AppVersionVo convertToAppVersionVo(AppVersions appVersion, App app) {
        // Returns null for a missing row so callers can pass an empty selectOne result straight
        // through. isRelease and url are always left null, and ids are turned into strings.
        if (ObjectUtil.isEmpty(appVersion)) {
            log.warn("组装展示应用版本数据失败，没有找到原始数据");
            return null;
        }

        return AppVersionVo.builder()
                .id(String.valueOf(appVersion.getId()))
                .name(app.getName())
                .version(appVersion.getVersion())
                .isInstalled(appVersion.getIsInstalled())
                .isEnabled(appVersion.getIsEnabled())
                .appId(String.valueOf(app.getId()))
                .size(appVersion.getSize())
                .isRelease(null)
                .url(null)
                .build();
    }

    /**
     * 查询 name 是 appName 的行记录
     *
     * @param appName
     * @return
     */
    private App getAppByName(String appName) {
        // If more than one App row has this name, selectOne throws. Every caller runs this inside
        // its outer try and returns a FAILURE response instead.
        QueryWrapper<App> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("name", appName);
        return appMapper.selectOne(queryWrapper);
    }
}
