/*
 * Writes per-application logs under the install_log root. Operation and switch calls resolve a
 * version id to an AppDTO via getAppByVersionId, build a timestamped, level-tagged entry, emit it
 * through SLF4J, append it to <appName>/operate.log and return it. Install messages are appended
 * raw to <appName>/install.log, which newInstallLog and newInstallByName delete so later appends
 * start fresh. Write failures are printed and swallowed; deletion failures are rethrown unchecked,
 * except a missing file in newInstallByName.
 */
package cn.galritra.ops_server.app.service.impl;

import cn.galritra.ops_server.app.dto.AppDTO;
import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.app.enums.ShellEnum;
import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppVersionsMapper;
import cn.galritra.ops_server.app.service.LogService;
import cn.galritra.ops_server.common.config.properties.PlatformProperties;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogServiceImpl implements LogService {
    /**
     * Log4j logger for install and housekeeping messages; the SLF4J logger below emits the
     * formatted entries built by logInfo and logError.
     */
    private static final Logger log = LogManager.getLogger(LogServiceImpl.class);

    // 定义一个静态的Logger实例，用于记录日志

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(LogServiceImpl.class);

    // 定义一个日期时间格式化器，用于格式化日志时间
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    /**
     * Joined directly after install_log and the app name, so install_log must end with a
     * separator: install_log "base/" and app "demo" give base/demo/operate.log.
     */
    private static final String operate = "/operate.log";

    /**
     * Same layout as operate, giving base/demo/install.log; the two reset methods delete this file
     * and installLogToFile appends to it.
     */
    private static final String install = "/install.log";
    @Autowired
    AppMapper appMapper;
    @Autowired
    AppVersionsMapper appVersionsMapper;

    @Autowired
    PlatformProperties platformProperties;
    
    /**
     * 记录操作日志的方法
     * 
     * @param type      操作类型
     * @param state     操作状态，0 表示成功
     * @param versionId 应用版本id
     */
    @Override
    public String operationLog(String type, Integer state, String versionId) {
        // getAppByVersionId gives null when the version row or its app row is missing; then a
        // fixed string is returned and nothing is logged or written.
        Optional<AppDTO> appDTOOptional = Optional.ofNullable(getAppByVersionId(versionId));
        if (!appDTOOptional.isPresent()) {
            return "\u5e94\u7528\u672a\u627e\u5230";
        }
        AppDTO appDTO = appDTOOptional.get();
        // type is matched against each ShellEnum value and the enum's name goes into the message;
        // a type matching no constant falls through to the fixed string at the end without writing
        // anything.
        for (ShellEnum shellEnum : ShellEnum.values()) {
            if (shellEnum.getValue().equals(type)) {
                // The == 0 comparison unboxes state, so a null state throws NullPointerException;
                // 0 yields an INFO entry and any other value, e.g. 1, an ERROR entry.
                String result = state == 0 ? "\u6210\u529f" : "\u5931\u8d25";
                String message = buildLogMessage(appDTO.getName(), shellEnum.getName(), result, appDTO.getVersion());
                String entry = (state == 0) ? logInfo(message) : logError(message);
                logToFile(appDTO.getName(), entry);
                return entry;
            }
        }
        return "\u672a\u77e5\u64cd\u4f5c";
    }

    @Override
    public String switchOperationLog(Integer state, String versionId, String oldVersion, String newVersion) {
        Optional<AppDTO> appDTOOptional = Optional.ofNullable(getAppByVersionId(versionId));
        if (!appDTOOptional.isPresent()) {
            return "\u5e94\u7528\u672a\u627e\u5230";
        }
        AppDTO appDTO = appDTOOptional.get();
        String result = state == 0 ? "\u6210\u529f" : "\u5931\u8d25";
        // Here the versions come from the oldVersion and newVersion arguments, not from the
        // resolved row; versionId only locates the app name and log file.
        String message = buildLogMessage(appDTO.getName(), ShellEnum.SWITCH.getName(), result, oldVersion, newVersion);
        String entry = (state == 0) ? logInfo(message) : logError(message);
        logToFile(appDTO.getName(), entry);

        return entry;
    }

    @Override
    public void installOperationLog(String versionId, String message) {
        // An unresolved version id is skipped silently; the message is written as given, with no
        // timestamp or level tag.
        AppDTO appByVersionId = getAppByVersionId(versionId);
        if (ObjectUtil.isNotEmpty(appByVersionId)) {
            installLogToFile(appByVersionId.getName(), message);
            log.debug("\u5df2\u8bb0\u5f55\u5e94\u7528\u5b89\u88c5\u65e5\u5fd7\u3002");
        }
    }

    @Override
    public void newInstallLog(String versionId) {
        // Removing install.log lets the next installLogToFile start a fresh file; if the version
        // does not resolve nothing is deleted, yet the completion debug line is still logged.
        AppDTO appByVersionId = getAppByVersionId(versionId);
        if (ObjectUtil.isNotEmpty(appByVersionId)) {
            String logFile = platformProperties.getInstall_log() + appByVersionId.getName() + install;
            // 检查文件是否存在并删除
            Path path = Paths.get(logFile);
            try {
                if(Files.exists(path)) {
                    Files.delete(path);
                    log.info("\u5b89\u88c5\u65e5\u5fd7\u6587\u4ef6\u5df2\u5220\u9664");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        log.debug("\u521b\u5efa\u5b89\u88c5\u65e5\u5fd7\u8def\u5f84\u5b8c\u6210\uff01");
    }

    @Override
    public void newInstallByName(String appName) {
        // No database lookup is made: the path is built straight from the given name, so no
        // version row is needed.
        String logFile = platformProperties.getInstall_log() + appName + install;
        Path path = Paths.get(logFile);
        // 删除文件，文件不存在时只记录错误
        try {
            Files.delete(path);
            log.info("\u6587\u4ef6\u5df2\u5220\u9664");
        } catch (NoSuchFileException e) {
            log.error("\u6587\u4ef6\u4e0d\u5b58\u5728");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public AppDTO getAppByVersionId(String versionId) {
        QueryWrapper<AppVersions> queryWrapper = new QueryWrapper<>();
        // Two single-row lookups: the version by its id, then the app by that version's appId.
        queryWrapper.eq("id", versionId);
        AppVersions appVersions = appVersionsMapper.selectOne(queryWrapper);
        if (appVersions == null) {
            return null;
        }
        QueryWrapper<App> query = new QueryWrapper<>();
        query.eq("id", appVersions.getAppId());
        App app = appMapper.selectOne(query);

        // The DTO mixes sources: id is the app id as a string and version comes from the version
        // row, other fields from the app; a missing app also yields null.
        return ObjectUtil.isNotEmpty(app) ? AppDTO.builder()
                .id(String.valueOf(app.getId()))
                .name(app.getName())
                .authorName(app.getAuthorName())
                .version(appVersions.getVersion())
                .description(app.getDescription())
                .status(app.getStatus())
                .runStatus(app.getRunStatus())
                .isRestart(app.getIsRestart())
                .pluginType(app.getPluginType())
                .build() : null;
    }

    // 记录信息级别的日志
    private String logInfo(String message) {
        // Entries look like "[yyyy/MM/dd HH:mm:ss] [INFO] - message" with the current local time;
        // the same string is logged and returned so callers can write it to file.
        String info = formatLogMessage("INFO", message);
        logger.info(info);
        return info;
    }

    // 记录错误级别的日志
    private String logError(String message) {
        String error = formatLogMessage("ERROR", message);
        logger.error(error);
        return error;
    }

    // 格式化日志消息
    private String formatLogMessage(String logLevel, String message) {
        // 获取当前时间并按照定义的格式化器格式化
        String timestamp = LocalDateTime.now().format(formatter);
        // 使用String.format方法格式化日志消息
        return String.format("[%s] [%s] - %s", timestamp, logLevel, message);
    }

    // 将日志消息写入到指定文件
    private void logToFile(String appName, String message) {
        // 构建日志文件路径
        String logFile = platformProperties.getInstall_log() + appName + operate;
        // Parent directories are created on every call; text is appended with a platform line
        // separator in the default charset, and an IOException is only printed, not propagated.
        try {
            // 创建父目录（如果不存在）
            Files.createDirectories(Paths.get(logFile).getParent());
            // 将日志消息写入文件，如果文件不存在则创建，如果存在则追加
            Files.write(Paths.get(logFile), (message + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            // 打印堆栈跟踪信息
            e.printStackTrace();
        }
    }

    private void installLogToFile(String appName, String message) {
        // 构建日志文件路径
        String logFile = platformProperties.getInstall_log() + appName + install;
        try {
            Path parent = Paths.get(logFile).getParent();
            if (!Files.exists(parent)) {
                Files.createDirectories(parent);
                log.info("\u5e94\u7528\u5b89\u88c5\u65e5\u5fd7\u76ee\u5f55\u4e0d\u5b58\u5728\uff0c\u521b\u5efa\u76ee\u5f55\uff1a{}", platformProperties.getInstall_log() + appName);
            }
            // 将日志消息写入文件，如果文件不存在则创建，如果存在则追加
            Files.write(Paths.get(logFile), (message + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            log.debug("\u8bb0\u5f55\u5e94\u7528\u5b89\u88c5\u65e5\u5fd7\uff01");
        } catch (IOException e) {
            log.warn("\u8bb0\u5f55\u5e94\u7528\u5b89\u88c5\u65e5\u5fd7\u9519\u8bef\uff1a{}", e.getMessage());
            // 打印堆栈跟踪信息
            e.printStackTrace();
        }
    }

    // 构建日志消息的辅助方法
    private String buildLogMessage(String appName, String operationName, String result, String version) {
        // Parts are concatenated with no separator between app name, operation name and result;
        // only the version gets a fixed label and space before it.
        return appName + operationName + result + " \u5f53\u524d\u7248\u672c\uff1a" + version;
    }

    private String buildLogMessage(String appName, String operationName, String result,  String oldVersion, String newVersion) {
        return appName + operationName + result + " \u539f\u59cb\u7248\u672c\uff1a" + oldVersion + " \u76ee\u6807\u7248\u672c\uff1a"+ newVersion;
    }
}
