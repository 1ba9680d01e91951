/*
 * Keeps a single system configuration row, syncs the ARCS version records with the version
 * directories on disk, runs uploaded self-upgrade installers, reboots the host, and reports
 * software and interface versions. At startup, initialization prepares the upload directory and
 * database and marks interrupted installs as failed. On first start it seeds the ARCS App and
 * AppVersions rows; on later starts it reconciles them and bumps the startup counter. uploadRobot
 * saves the installer and runs it on a background thread, which then restarts the service. The
 * volatile uploadStatus flag is shared between that thread, the script runners and
 * getUploadStatus. getSystemInfo reads versions from files next to the install, falling back to
 * getSysConfig.
 */
package cn.galritra.ops_server.app.service.impl;

import cn.galritra.ops_server.app.dto.SysConfigDTO;
import cn.galritra.ops_server.app.dto.SystemInfoDto;
import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.app.entity.SysConfigs;
import cn.galritra.ops_server.app.enums.AppVersionEnums;
import cn.galritra.ops_server.app.enums.InstallEnum;
import cn.galritra.ops_server.app.enums.PackageTypeEnum;
import cn.galritra.ops_server.app.enums.PlatformEnum;
import cn.galritra.ops_server.app.enums.PluginEnum;
import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppVersionsMapper;
import cn.galritra.ops_server.app.mapper.SysConfigsMapper;
import cn.galritra.ops_server.app.model.PackageJson;
import cn.galritra.ops_server.app.service.AppService;
import cn.galritra.ops_server.app.service.SysConfigsService;
import cn.galritra.ops_server.common.config.properties.PlatformProperties;
import cn.galritra.ops_server.common.constants.SystemEnvConstants;
import cn.galritra.ops_server.common.utils.AppZipUtil;
import cn.galritra.ops_server.common.utils.DatabaseUtil;
import cn.galritra.ops_server.common.utils.ResponseBean;
import cn.galritra.ops_server.common.utils.ResponseCode;
import cn.galritra.ops_server.common.utils.ScriptUtils;
import cn.galritra.ops_server.common.utils.ShellUtil;
import cn.galritra.ops_server.common.utils.SnowflakeUtil;
import cn.galritra.ops_server.common.utils.SystemUtil;
import cn.galritra.ops_server.common.utils.Version;
import cn.galritra.ops_server.common.websocket.WsMessageSender;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.URI;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class SysConfigsServiceImpl extends ServiceImpl<SysConfigsMapper, SysConfigs> implements SysConfigsService {
    private static final Logger log = LogManager.getLogger(SysConfigsServiceImpl.class);
    final String appUrl = "/root/arcs_ws/extensions/";
    final String arcsUrl = SystemEnvConstants.URL_ARCS;
    final String pnServerUrl = SystemEnvConstants.URL_PN_SERVER;
    @Autowired
    SysConfigsMapper sysConfigsMapper;
    @Autowired
    AppService appService;
    @Autowired
    AppVersionsMapper appVersionsMapper;
    @Autowired
    AppMapper appMapper;
    @Autowired
    private PlatformProperties platformProperties;
    @Autowired
    private WsMessageSender wsMessageSender;
    @Autowired
    PlatformProperties properties;
    @Value("${spring.datasource.url}")
    private String dataSourceUrl;
    @Autowired
    private AppVersionsServiceImpl appVersionsServiceImpl;
    /**
     * Set to false when an upload is accepted and back to true on the failure paths of the script
     * runners. A successful run leaves it false. It is volatile because the upgrade threads write
     * it while request threads read it through getUploadStatus.
     */
    volatile Boolean uploadStatus = true;
    /**
     * Checked by the upload thread after the installer returns to decide whether to call
     * ShellUtil.restartRobotOps.
     */
    Boolean isRestart = true;

    @Override
    @Transactional
    @PostConstruct
    public void initialization() {
        log.info("================ 初始化流程开始 ================");
        // The database file path depends on the OS. Windows uses a fixed constant, and Linux takes
        // the path from the configured JDBC URL.
        String dbPath = "";
        if (SystemUtil.getOSName().equals(PlatformEnum.Windows)) {
            dbPath = SystemEnvConstants.URL_DB;
        } else if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            String prefix = "jdbc:sqlite:";
            // Strips the 12-character "jdbc:sqlite:" prefix, so "jdbc:sqlite:/opt/ops/ops.db"
            // becomes "/opt/ops/ops.db". The URL is assumed to start with that prefix.
            dbPath = dataSourceUrl.substring(prefix.length());
        }
        // upload路径初始化
        Path path = Paths.get(platformProperties.getUpload());
        try {
            // createDirectories does nothing when the directory already exists, and a failure is
            // only printed, so startup carries on.
            Files.createDirectories(path);
            log.info("初始化upload目录：{}", path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before the repair step and the selectOne below, because both query tables in
        // this database.
        DatabaseUtil.createDatabaseIfNotExists(dbPath);// 无库时创建数据库，有库不处理
        repairInterruptedInstallStatus();
        log.info("初始化数据库：{}", dbPath);
        // Expects zero or one row. MyBatis-Plus selectOne raises an error when the empty wrapper
        // matches more than one row.
        SysConfigs sysConfig = sysConfigsMapper.selectOne(new QueryWrapper<>());  // 只会有一条记录
        // Pushes status 0 to connected clients at startup; uploadRobot pushes 1 after accepting a
        // package.
        wsMessageSender.sendUpgradeStatus(0);
        log.info("界面提示初始化信息");
        // 初始化逻辑
        String arcsVersion = ScriptUtils.getCurrentUseARCSVersion();
        Path rootPathByArcs = Paths.get(arcsUrl);
        List<PackageJson> packageJsonsByArcs = scanForPackageJsonsByArcs(rootPathByArcs);
        // 当前0条记录，代表首次初始化, 同步ARCS应用和版本数据
        if (ObjectUtil.isEmpty(sysConfig)) {
            // Seeding needs both a known active version and at least one scanned directory;
            // otherwise only the configuration row is written.
            if (ObjectUtil.isNotEmpty(arcsVersion) && CollectionUtil.isNotEmpty(packageJsonsByArcs)) {
                // The App row is built from the first scanned entry. Directory iteration order is
                // unspecified, but every entry is named ARCS.
                PackageJson packageJson = packageJsonsByArcs.get(0);
                Long appId = appService.saveApp(packageJson);// 保存App表
                log.info("新增ARCS应用, ID: {}", appId);
                UpdateWrapper<App> appWrapperArcs = new UpdateWrapper<>();
                appWrapperArcs.eq("id", appId);
                appWrapperArcs.set("status", 1); // 初始化状态
                appWrapperArcs.set("is_restart", 2); // 初始化是否重启
                appMapper.update(null, appWrapperArcs);
                log.info("更新应用信息");
                // Each scanned directory becomes one installed row, and only the row whose version
                // equals arcsVersion is enabled. Two directories with the same VERSION line
                // produce two rows.
                for (PackageJson pkgJson : packageJsonsByArcs) {
                    AppVersions appVersions = AppVersions.builder()
                            .id(SnowflakeUtil.nextId())
                            .appId(appId)
                            .isInstalled(InstallEnum.INSTALL_SUCCESS.getCode()) // 已安装状态
                            .isDel(AppVersionEnums.DeletionStatus.NOT_DELETED.getValue())
                            .packageType(PackageTypeEnum.ARCS_TYPE.getCode())
                            .size(null)
                            .version(pkgJson.getVersion())
                            .appNamePackage(pkgJson.getVersion())
                            .createTime(new Date())
                            .updateTime(new Date())
                            .build();
                    if (pkgJson.getVersion().equals(arcsVersion)) {
                        appVersions.setIsEnabled(AppVersionEnums.EnableStatus.ENABLED.getValue());// 使用状态
                    } else {
                        appVersions.setIsEnabled(AppVersionEnums.EnableStatus.DISABLED.getValue());
                    }
                    log.info("已安装的ARCS版本: {}", pkgJson.getVersion());
                    appVersionsMapper.insert(appVersions);// 保存进APP_versions表
                }
            }
            // 记录初始化
            SysConfigs newSys = SysConfigs.builder().id(1).isInitialized(1).build();
            sysConfigsMapper.insert(newSys);
            log.info("记录初始化数据状态");
            UpdateWrapper<App> updateWrapper = new UpdateWrapper<>();
            // This update_time is what getSysConfig returns as the update time.
            updateWrapper.eq("id", 10001); // robot_ops应用ID
            updateWrapper.set("update_time", new Date()); // 更新操作时间
            appMapper.update(null, updateWrapper);
        } else {
            QueryWrapper<App> appQuery = new QueryWrapper<>();
            appQuery.eq("name", "ARCS");
            App app = appMapper.selectOne(appQuery);
            // A missing ARCS row returns early, so sys_version and the startup counter are not
            // updated on this start.
            if (ObjectUtil.isEmpty(app)) {
                log.warn("数据库存在数据异常，没有找到ARCS应用");
                return;
            }
            Long appId = app.getId();
            QueryWrapper<AppVersions> versionQuery = new QueryWrapper<AppVersions>();
            versionQuery.eq("app_id", appId);
            List<AppVersions> versions = appVersionsMapper.selectList(versionQuery);
            // Reconciliation is skipped when the active version is unknown or no directory was
            // scanned, which leaves the stored rows as they are.
            if (ObjectUtil.isNotEmpty(arcsVersion) && CollectionUtil.isNotEmpty(packageJsonsByArcs)) {
                List<String> dbVersions = versions.stream().map(AppVersions::getVersion).collect(Collectors.toList());
                List<String> localVersions = packageJsonsByArcs.stream().map(PackageJson::getVersion).collect(Collectors.toList());
                // The database versions that findExtraElements reports against the local list have
                // their rows deleted.
                List<String> dbRemove = Version.findExtraElements(dbVersions, localVersions);
                // Matches rows by version string, so every row holding a removed version is
                // collected, duplicates included.
                Set<Long> removeIds = getIdsByVersions(versions, dbRemove); // 获取待移除的ID
                if (!removeIds.isEmpty()) {
                    appVersionsMapper.deleteBatchIds(removeIds);
                    log.info("移除不存在的ARCS版本数据：{} 条", removeIds.size());
                    dbRemove.forEach(log::info);
                }
                // 重新获取数据
                QueryWrapper<AppVersions> currentQuery = new QueryWrapper<AppVersions>();
                currentQuery.eq("app_id", appId);
                currentQuery.eq("is_enabled", AppVersionEnums.EnableStatus.ENABLED.getValue());
                List<AppVersions> currentVersions = appVersionsMapper.selectList(currentQuery);
                // Uses dbVersions as captured before the deletion; the list was not refreshed.
                List<String> dbInsert = Version.findExtraElements(localVersions, dbVersions);
                for (String version : dbInsert) {
                    AppVersions appVersions = AppVersions.builder()
                            .id(SnowflakeUtil.nextId())
                            .appId(appId)
                            .isInstalled(InstallEnum.INSTALL_SUCCESS.getCode()) // 已安装状态
                            .isDel(AppVersionEnums.DeletionStatus.NOT_DELETED.getValue())
                            .packageType(PackageTypeEnum.ARCS_TYPE.getCode())
                            .size(null)
                            .version(version)
                            .appNamePackage(version)
                            .createTime(new Date())
                            .updateTime(new Date())
                            .build();
                    if (version.equals(arcsVersion)) {
                        appVersions.setIsEnabled(AppVersionEnums.EnableStatus.ENABLED.getValue());// 使用状态
                    } else {
                        appVersions.setIsEnabled(AppVersionEnums.EnableStatus.DISABLED.getValue());
                    }
                    log.info("同步已安装的ARCS版本数据: {}", version);
                    appVersionsMapper.insert(appVersions);// 保存进APP_versions表
                }
                // 清除当前使用版本
                if (!currentVersions.isEmpty()) {
                    for (AppVersions currentVersion : currentVersions) {
                        UpdateWrapper<AppVersions> updateWrapper = new UpdateWrapper<>();
                        updateWrapper.eq("id", currentVersion.getId());
                        updateWrapper.set("is_enabled", AppVersionEnums.EnableStatus.DISABLED.getValue());
                        appVersionsMapper.update(null, updateWrapper);
                        log.info("清除运维系统当前的使用版本（数据同步）: {}", currentVersion);
                    }
                }
                // 设置正在使用版本
                if (ObjectUtil.isNotEmpty(arcsVersion)) {
                    UpdateWrapper<AppVersions> updateWrapper = new UpdateWrapper<>();
                    updateWrapper.eq("app_id", appId);
                    updateWrapper.eq("version", arcsVersion);
                    updateWrapper.set("is_enabled", AppVersionEnums.EnableStatus.ENABLED.getValue());
                    appVersionsMapper.update(null, updateWrapper);
                    log.info("同步当前系统正在使用的ARCS版本数据: {}", arcsVersion);
                }
            }

            //直接获取当前active版本
            String currentUseRobotOpsVersion = ScriptUtils.getCurrentUseRobotOpsVersion();
            // is_initialized acts as a startup counter: a stored 3 becomes 4.
            int initializedNum = sysConfig.getIsInitialized() + 1;
            UpdateWrapper<SysConfigs> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("id", sysConfig.getId());
            updateWrapper.set("sys_version", currentUseRobotOpsVersion);
            updateWrapper.set("is_initialized", initializedNum);
            log.info("记录初始化数据状态变化：sys_version - {}, is_initialized - {}", currentUseRobotOpsVersion, initializedNum);
            sysConfigsMapper.update(null, updateWrapper);

        }
        log.info("================ 初始化流程结束 ================");
    }

    /**
     * Rows still marked as installing at startup belong to an install the previous process never
     * finished. They are all set to failed in one IN update. Any error is only logged, so startup
     * is never blocked by this step.
     */
    private void repairInterruptedInstallStatus() {
        try {
            QueryWrapper<AppVersions> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("is_installed", InstallEnum.INSTALL_ING.getCode());
            queryWrapper.eq("is_del", AppVersionEnums.DeletionStatus.NOT_DELETED.getValue());
            List<AppVersions> installingVersions = appVersionsMapper.selectList(queryWrapper);
            if (CollectionUtil.isEmpty(installingVersions)) {
                return;
            }
            List<Long> ids = installingVersions.stream()
                    .map(AppVersions::getId)
                    .collect(Collectors.toList());
            UpdateWrapper<AppVersions> updateWrapper = new UpdateWrapper<>();
            updateWrapper.in("id", ids);
            updateWrapper.set("is_installed", InstallEnum.INSTALL_FAIL.getCode());
            updateWrapper.set("update_time", new Date());
            appVersionsMapper.update(null, updateWrapper);
            for (AppVersions version : installingVersions) {
                log.info("同步中断的应用安装状态为安装失败，appId: {}, version: {}", version.getAppId(), version.getVersion());
            }
        } catch (Exception e) {
            log.error("启动时修复中断安装状态失败", e);
        }
    }

    /**
     * 查找目录下各子目录中的package.json文件
     */
    private static List<PackageJson> scanForPackageJsons(Path rootPath) {
        List<PackageJson> packageJsons = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootPath)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    Path packageJsonPath = entry.resolve("package.json");
                    if (Files.exists(packageJsonPath)) {
                        //读取package.json文件
                        JSONObject json = null;
                        try (BufferedReader reader = Files.newBufferedReader(packageJsonPath)) {
                            // Joins the file's lines and parses the result with Hutool's
                            // JSONObject.
                            String jsonContent = reader.lines().collect(Collectors.joining("\n"));
                            json = new JSONObject(jsonContent);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        PackageJson packageJson = new PackageJson();
                        packageJson.setName(json.get("name").toString());
                        packageJson.setVersion(json.get("version").toString());
                        packageJson.setDescription(json.get("description").toString());
                        packageJson.setPluginType(AppZipUtil.getPluginType(packageJson.getName()));
                        // The package name is name.version.app; for example, name "demo" and
                        // version "1.2.0" give "demo.1.2.0.app".
                        packageJson.setAppNamePackage(packageJson.getName() + "." + packageJson.getVersion() + ".app");
                        packageJson.setPackageType(PackageTypeEnum.OLD_TYPE.getCode());
                        packageJsons.add(packageJson);
                    }
                }
            }
        } catch (IOException | DirectoryIteratorException e) {
            e.printStackTrace();
        }
        return packageJsons;
    }

    /**
     * 查找ARCS目录下各子目录中的VERSION文件，获取已安装的ARCS版本（仅Linux）
     */
    private static List<PackageJson> scanForPackageJsonsByArcs(Path rootPath) {
        List<PackageJson> packageJsons = new ArrayList<>();
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootPath)) {
                for (Path entry : stream) {
                    if (Files.isDirectory(entry)) {
                        Path versionPath = entry.resolve("VERSION");
                        if (Files.exists(versionPath)) {
                            // The first line is used verbatim as the version, without trimming. An
                            // empty file gives null and is skipped, while a file whose first line
                            // is blank yields an empty version.
                            String firstLine = readFirstLine(versionPath);
                            if (firstLine != null) {
                                PackageJson packageJson = new PackageJson();
                                packageJson.setName("ARCS");
                                packageJson.setVersion(firstLine);
                                packageJson.setAppNamePackage(firstLine);
                                packageJson.setPackageType(PackageTypeEnum.ARCS_TYPE.getCode());
                                packageJson.setPluginType(PluginEnum.PLUGIN_ARCS.getCode());
                                packageJsons.add(packageJson);
                            }
                        }
                    }
                }
            } catch (IOException | DirectoryIteratorException e) {
                e.printStackTrace();
            }
        }
        return packageJsons;
    }

    // 拷贝备份PN-server文件，同时返回版本信息
    private static List<PackageJson> scanForPackageJsonsByPnServer(Path rootPath) {
        List<PackageJson> packageJsons = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootPath)) {
            stream.forEach(entry -> {
                if (Files.isDirectory(entry)) {
                    Path versionPath = entry.resolve("VERSION");
                    if (Files.exists(versionPath)) {
                        String firstLine = readFirstLine(versionPath);
                        if (firstLine != null) {
                            log.info("当前目录：" + entry.toAbsolutePath());
                            ShellUtil.pnServerCopy(entry.toAbsolutePath().toString());
                            PackageJson packageJson = new PackageJson();
                            packageJson.setName("pn_server");
                            packageJson.setVersion(firstLine);
                            packageJson.setAppNamePackage(firstLine);
                            packageJson.setPackageType(PackageTypeEnum.STANDARD_TYPE.getCode());
                            packageJson.setPluginType(PluginEnum.PLUGIN_PN_SERVER.getCode());
                            packageJsons.add(packageJson);
                        }
                    }
                }
            });
        } catch (IOException | DirectoryIteratorException e) {
            e.printStackTrace();
        }
        return packageJsons;
    }


    /**
     * Files.newBufferedReader decodes as UTF-8. It returns null both for an empty file and after a
     * read error, which callers treat the same way.
     */
    public static String readFirstLine(Path filePath) {
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            return reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 系统配置查询
     */
    @Override
    public ResponseBean getSysConfig() {
        App app = appMapper.selectById(10001);
        SysConfigDTO dto = new SysConfigDTO();
        //使用version单独配置获取
        String version = ScriptUtils.getCurrentUseRobotOpsVersion();
        dto.setVersion(version);
        dto.setUpdateTime(app.getUpdateTime());
        return new ResponseBean<>(dto);
    }

    /**
     * 运维系统上传升级包
     */
    @Transactional
    @Override
    public ResponseBean uploadRobot(MultipartFile file) {
        try {
            String originalFilename = file.getOriginalFilename();
            if (originalFilename == null ||
                    ((!originalFilename.endsWith(".sh")) && (!originalFilename.endsWith(".run"))) ||
                    (!originalFilename.contains("robot_ops"))) {
                return new ResponseBean(ResponseCode.PACKAGE_EXCEPTION.getCode(), ResponseCode.PACKAGE_EXCEPTION.getMessage());
            }
            // Rejecting separators keeps the saved file directly inside the upload directory.
            if (originalFilename.contains("/") || originalFilename.contains("\\")) {
                return new ResponseBean(ResponseCode.PACKAGE_EXCEPTION.getCode(), ResponseCode.PACKAGE_EXCEPTION.getMessage());
            }
            // Joined by plain concatenation, so the configured upload directory must end with a
            // separator for the file to land inside it.
            String fileUploadPath = platformProperties.getUpload() + originalFilename;
            File uploadFile = new File(fileUploadPath);
            File parentFile = uploadFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs(); // 创建文件夹
            }
            // 保存文件到服务器
            file.transferTo(uploadFile);
            // Cleared only after the file is saved. A failure while saving returns FAILURE with
            // the flag unchanged and no thread started.
            uploadStatus = false;
            // 启动新线程执行后续操作
            new Thread(() -> {
                try {
                    // 异步执行安装自升级脚本
                    log.info("异步执行安装自升级脚本");
                    if (originalFilename.endsWith(".sh")) {
                        log.info("进入shell脚本执行逻辑");
                        executeShellScript(fileUploadPath);//执行脚本
                    } else if (originalFilename.endsWith(".run")) {
                        executeRunScript(fileUploadPath);//执行脚本
                    }
                    log.info("自升级执行完毕，执行重启命令");
                    // Reached once the runner method returns. For .sh that is when the script
                    // ends; for .run it is when the script ends or the 30-minute wait expires.
                    if (isRestart) {
                        ShellUtil.restartRobotOps();
                    }
                    Thread.sleep(2L);
                } catch (InterruptedException e) {
                    uploadStatus = true;
                    e.printStackTrace();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
        }
        //更新数据库
        UpdateWrapper<App> updateWrapperApp = new UpdateWrapper<>();
        updateWrapperApp.eq("id", 10001);
        updateWrapperApp.set("update_time", new Date());
        appMapper.update(null, updateWrapperApp);
        // 推送升级状态
        wsMessageSender.sendUpgradeStatus(1);
        return new ResponseBean(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }

    @Override
    public ResponseBean getUploadStatus() {
        return new ResponseBean(uploadStatus, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }

    @Override
    public ResponseBean reboot() {
        try {
            log.info("准备重启设备");
            if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
                String command = "reboot";
                //Runtime.getRuntime()执行系统命令,返回一个process进程
                Process process = Runtime.getRuntime().exec(command);
                //等待命令执行完成
                process.waitFor();
            } else if (SystemUtil.getOSName().equals(PlatformEnum.Windows)) {
                log.warn("暂时不做windows版本重启功能");
            }
            return new ResponseBean(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return new ResponseBean(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
        }

    }

    // 执行shell脚本，输出中出现disable时重启服务；60秒内未拿到进程视为执行完毕
    private void executeShellScript(String fileName) {
        log.info("开始执行 shell 脚本");
        String[] command = {"bash", fileName};
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Process process = executor.submit(() -> {
                Process p = new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
                // 开启新线程打印输出
                new Thread(() -> {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            log.info(line);
                            if (line.contains("disable")) {
                                log.info("自升级执行重启命令");
                                ShellUtil.restartRobotOps();
                            }
                        }
                    } catch (IOException e) {
                        log.error("读取脚本输出时出错", e);
                    }
                }).start();
                return p;
            }).get(60L, TimeUnit.SECONDS);  // 60 秒超时
            process.waitFor();
        } catch (TimeoutException e) {
            log.info("Shell 脚本执行完毕");
        } catch (Exception e) {
            // Any other failure, including an interrupted waitFor, resets the flag so the client
            // sees the upgrade as finished.
            uploadStatus = true;
            log.error("执行 shell 脚本时出错", e);
        } finally {
            // shutdownNow interrupts the executor thread if the start task is still running after
            // a timeout.
            executor.shutdownNow();
        }
    }


    // run 脚本执行超时时间
    private static final long UPGRADE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(30);

    /**
     * Runs the installer as "/bin/bash '<absolute path>' install" and waits up to 30 minutes. A
     * zero exit leaves uploadStatus false. Any other code resets it, including -1 from a timeout
     * or an interrupt.
     */
    private void executeRunScript(String fileName) {
        String script = Paths.get(fileName).toAbsolutePath().toString();
        String shellCommand = "/bin/bash " + shellQuote(script) + " install";
        try {
            log.info("开始执行 run 脚本（独立会话，不受当前服务重启影响）: {}", fileName);
            Process process = startUpgradeProcess(shellCommand);
            int exitCode = waitForUpgrade(process);
            log.info("run 脚本执行结束，退出码: {}", exitCode);
            if (exitCode != 0) {
                uploadStatus = true;
                // 143 is 128 plus signal 15, which is how a shell reports a child killed by
                // SIGTERM; a bare 15 is logged the same way.
                if (exitCode == 143 || exitCode == 15) {
                    log.error("run 脚本被外部信号终止（退出码 {}，SIGTERM），安装可能未完成", exitCode);
                } else {
                    log.error("run 脚本执行失败（退出码 {}）", exitCode);
                }
            }
        } catch (IOException e) {
            uploadStatus = true;
            log.error("执行 run 脚本失败: {}", e.getMessage(), e);
        }
    }

    /**
     * 有 systemd 时用 systemd-run 把 run 脚本拉起到独立的瞬时 systemd service 里，
     * 使其不随本服务停止而被清理；
     * 没有 systemd 时依次尝试 setsid、chpst；都失败时回退到继承会话的普通方式。
     */
    private Process startUpgradeProcess(String shellCommand) throws IOException {
        // A /run/systemd/system directory means systemd is running. In that case systemd-run
        // starts the script as a transient unit, and --wait keeps systemd-run alive until the unit
        // ends. The millisecond suffix keeps unit names distinct. Only an IOException while
        // starting moves on to the next candidate; a command that starts and then fails is not
        // retried.
        List<List<String>> candidates = new ArrayList<>();
        if (Files.isDirectory(Paths.get("/run/systemd/system"))) {
            candidates.add(Arrays.asList("systemd-run",
                    "--unit=robot_ops-upgrade-" + System.currentTimeMillis(),
                    "--collect",
                    "--wait",
                    "--property=KillMode=process",
                    "/bin/bash", "-c", shellCommand));
        } else {
            candidates.add(Arrays.asList("setsid", "/bin/bash", "-c", shellCommand));
            candidates.add(Arrays.asList("chpst", "-b", "/bin/bash", "-c", shellCommand));
        }
        IOException lastError = null;
        for (List<String> command : candidates) {
            log.info("升级进程启动命令: {}", String.join(" ", command));
            try {
                return new ProcessBuilder(command).redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start();
            } catch (IOException e) {
                lastError = e;
                log.warn("使用 {} 启动升级进程失败，尝试下一种方式: {}", command.get(0), e.getMessage());
            }
        }
        log.warn("未能创建独立会话，回退到普通方式执行（服务重启时脚本仍可能被终止）: {}",
                lastError == null ? "unknown" : lastError.getMessage());
        // The last resort runs bash in this service's own session.
        return new ProcessBuilder("/bin/bash", "-c", shellCommand).redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start();
    }

    /**
     * Returns the script's exit code, or -1 when the 30-minute wait expires (the process is left
     * running) or the thread is interrupted. The interrupt flag is restored so the calling thread
     * can still see it.
     */
    private int waitForUpgrade(Process process) {
        try {
            if (!process.waitFor(UPGRADE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                log.error("run 脚本执行超时（{} 分钟），脚本可能仍在后台运行",
                        TimeUnit.MILLISECONDS.toMinutes(UPGRADE_TIMEOUT_MS));
                return -1;
            }
            return process.exitValue();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, /tmp/a'b.run becomes '/tmp/a'\''b.run'.
     */
    private String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 根据版本号列表, 找到对应的ID集合
     */
    public Set<Long> getIdsByVersions(List<AppVersions> appVersionsList, List<String> versions) {
        Set<String> targetVersions = versions.stream().collect(Collectors.toSet());
        return appVersionsList.stream()
                .filter(appVersion -> targetVersions.contains(appVersion.getVersion()))
                .map(AppVersions::getId)
                .collect(Collectors.toSet());
    }


    /**
     * 获取系统程序版本号
     */
    @Override
    public ResponseBean getSystemInfo() {
        SystemInfoDto dto = new SystemInfoDto();
        // 获取当前运行的jar包路径
        try {
            String jarPath = System.getProperty("java.class.path");
            // 使用Path类来处理不同操作系统的路径不同
            Path normalizePath = Paths.get(jarPath).normalize();
            log.info("Read the jar package location: {}", normalizePath);
            // VERSION文件在jar包所在目录的上一级目录中
            String versionDir = normalizePath.getParent().getParent().toString();
            // 构建VERSION文件的完整路径
            Path file = Paths.get(versionDir, "VERSION");
            List<String> lines = Files.readAllLines(file);
            if (!lines.isEmpty()) {
                // 如果lines非空，提取第一行
                dto.setSoftware_version(lines.get(0).trim());
            }
            log.info("Current running software version: {}", dto.getSoftware_version());
        } catch (Exception e) {
            log.warn("Failed to read jar package location: {}", e.getMessage());
            // 直接使用读取文件获取当前使用版本
            ResponseBean responseBean = getSysConfig();
            SysConfigDTO sysConfig = (SysConfigDTO) responseBean.getData();
            dto.setSoftware_version(sysConfig.getVersion());
            log.info("Read the file to obtain the currently running software version: {}", dto.getSoftware_version());
        }
        dto.setInterface_version(getInterfaceVersion());
        return new ResponseBean<>(dto);
    }

    /**
     * Returns the first non-blank INTERFACE_VERSION value and skips blank lines and # comments.
     * For example, "INTERFACE_VERSION= 2.3 " gives "2.3". Splitting with limit 2 keeps later '='
     * signs, so "INTERFACE_VERSION=a=b" gives "a=b". A missing file, no usable line or a read
     * error all give the default constant.
     */
    private String getInterfaceVersion() {
        Path configPath = getInterfaceVersionConfigPath();
        if (!Files.exists(configPath)) {
            log.info("Interface version config not found, use default value: {}", configPath);
            return SystemEnvConstants.DEFAULT_INTERFACE_VERSION;
        }
        try (BufferedReader reader = Files.newBufferedReader(configPath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("INTERFACE_VERSION=")) {
                    String version = line.split("=", 2)[1].trim();
                    if (!version.isEmpty()) {
                        return version;
                    }
                }
            }
        } catch (Exception e) {
            log.info("Failed to read interface version config, use default value: {}, path: {}", e.getMessage(), configPath);
        }
        return SystemEnvConstants.DEFAULT_INTERFACE_VERSION;
    }

    /**
     * Resolved in order: the PREFIX/VERSION directory from the robot_ops config, then two levels
     * above this class's code source, then the working directory.
     */
    private Path getInterfaceVersionConfigPath() {
        Path installDir = getInstallDirFromRobotOpsConfig();
        if (installDir != null) {
            return installDir.resolve(SystemEnvConstants.INTERFACE_VERSION_CONFIG).normalize();
        }
        try {
            URI location = SysConfigsServiceImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path classPath = Paths.get(location).normalize();
            Path libOrTargetDir = classPath.getParent();
            // For a code source of /opt/robot_ops/1.2.0/lib/ops.jar, the parent is lib and the
            // install directory is /opt/robot_ops/1.2.0.
            installDir = libOrTargetDir == null ? null : libOrTargetDir.getParent();
            if (installDir != null) {
                return installDir.resolve(SystemEnvConstants.INTERFACE_VERSION_CONFIG).normalize();
            }
        } catch (Exception e) {
            log.info("Failed to resolve interface version config path, use working directory: {}", e.getMessage());
        }
        return Paths.get(System.getProperty("user.dir"), SystemEnvConstants.INTERFACE_VERSION_CONFIG).normalize();
    }

    /**
     * Both PREFIX and VERSION must be present and non-blank; they are trimmed and joined, so
     * PREFIX=/opt/robot_ops and VERSION=1.2.0 give /opt/robot_ops/1.2.0. A missing file, a missing
     * key or a read error returns null so the caller falls back.
     */
    private Path getInstallDirFromRobotOpsConfig() {
        Path robotOpsConfig = Paths.get(SystemEnvConstants.ROBOT_OPS_CONFIG);
        if (!Files.exists(robotOpsConfig)) {
            return null;
        }
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(robotOpsConfig)) {
            properties.load(reader);
            String prefix = properties.getProperty("PREFIX");
            String version = properties.getProperty("VERSION");
            if (prefix == null || prefix.trim().isEmpty() || version == null || version.trim().isEmpty()) {
                return null;
            }
            return Paths.get(prefix.trim(), version.trim()).normalize();
        } catch (Exception e) {
            log.info("Failed to read robot_ops config, use jar location: {}, path: {}", e.getMessage(), robotOpsConfig);
            return null;
        }
    }

}
