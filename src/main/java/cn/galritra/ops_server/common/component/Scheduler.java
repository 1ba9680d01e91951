/*
 * Every 30 seconds, builds a running-status list for installed app versions and pushes it through
 * WsMessageSender, even when the list is empty. Each version from AppVersionsService is matched to
 * its App. It is kept only if it is INSTALL_SUCCESS, isRestart is 2 and the plugin type is not
 * PLUGIN_ARCS. Apps whose status is 1 get the output of their status script, found through
 * PackageService. Any other status is reported as "0". The two private helpers run a state.sh
 * script and return its exit code as text, or null when anything fails.
 */
package cn.galritra.ops_server.common.component;

import cn.galritra.ops_server.app.dto.MessageDTO;
import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.app.enums.InstallEnum;
import cn.galritra.ops_server.app.enums.PluginEnum;
import cn.galritra.ops_server.app.enums.ShellEnum;
import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppVersionsMapper;
import cn.galritra.ops_server.app.service.AppVersionsService;
import cn.galritra.ops_server.app.service.PackageService;
import cn.galritra.ops_server.common.config.properties.PlatformProperties;
import cn.galritra.ops_server.common.utils.ShellUtil;
import cn.galritra.ops_server.common.websocket.WsMessageSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时任务
 */
@EnableScheduling
@Component
public class Scheduler {
    private static final Logger log = LogManager.getLogger(Scheduler.class);

    @Autowired
    AppVersionsService appVersionsService;
    @Autowired
    AppMapper appMapper;
    @Autowired
    AppVersionsMapper appVersionsMapper;
    @Autowired
    private PlatformProperties platformProperties;
    @Autowired
    PackageService packageService;
    @Autowired
    private WsMessageSender wsMessageSender;

    /**
     * With fixedRate, each run is due 30 000 ms after the previous run started, not after it
     * finished.
     */
    @Scheduled(fixedRate = 30000)
    public void startScheduledTask() {
        // Declared outside the try so that entries collected before an exception are still sent at
        // the end.
        List<MessageDTO.StatusValue> values = new ArrayList<>();
        try {
            List<AppVersions> data = appVersionsService.getAppVersionsList();
            for (AppVersions entity : data) {
                // One database lookup per version row, so N versions cost N queries each run.
                App app = appMapper.selectById(entity.getAppId());
                // A version failing any of these three checks is left out of the message entirely
                // rather than reported as "0".
                if (Objects.equals(entity.getIsInstalled(), InstallEnum.INSTALL_SUCCESS.getCode()) && app.getIsRestart() == 2 && !Objects.equals(app.getPluginType(), PluginEnum.PLUGIN_ARCS.getCode())) {
                    if (app.getStatus() == 1) {
                        MessageDTO.StatusValue value = new MessageDTO.StatusValue();
                        // The id is the app id, not the version row id, so two qualifying versions
                        // of one app give two entries with the same id.
                        value.setId(String.valueOf(entity.getAppId()));
                        // 执行 status.sh 脚本，获取状态
                        String version = entity.getVersion();
                        // No separator is added between the install prefix and the app name. For
                        // example, prefix "/opt/apps/", name "demo" and version "1.2" give
                        // "/opt/apps/demo/1.2", so the prefix must end with "/".
                        String appUrl = platformProperties.getInstall() + app.getName() + "/" + version;
                        // getShellUrl receives the version row id, while the status entry carries
                        // the app id.
                        String filePath = packageService.getShellUrl(entity.getId(), appUrl, ShellEnum.STATUS.getValue());
                        String status = ShellUtil.getStatus(filePath);
                        // A null script result drops this app from the current round instead of
                        // sending an empty status.
                        if (status != null) {
                            value.setStatus(status);
                            values.add(value);
                        }
                    } else {
                        MessageDTO.StatusValue value = new MessageDTO.StatusValue();
                        value.setId(String.valueOf(entity.getAppId()));
                        // Any status value other than 1 is reported as "0" without running a
                        // script.
                        value.setStatus("0");
                        values.add(value);
                    }
                }
            }
        } catch (Exception e) {
            // An exception in one iteration ends the loop, so later versions are missing from this
            // round's message.
            e.printStackTrace();
        }

        wsMessageSender.sendRunningStatus(values);
    }

    /**
     * 执行 Shell 脚本获取状态
     *
     * @param appNamePackage app包名
     * @return 脚本执行结果
     */
    private String executeShellScript(String appNamePackage, String appName) {
        // Takes the version as the package name up to its last dot, so "1.2.0.zip" becomes
        // "1.2.0". A name with no dot makes substring throw, which is caught here and yields null.
        // future.get() blocks until the script exits, and the exit code comes back as text such as
        // "0".
        try {
            // 移除后缀名，获取版本
            String version = appNamePackage.substring(0, appNamePackage.lastIndexOf('.'));
            // 使用 executeShellCommand 方法调用shell脚本
            Future<Integer> future = ShellUtil.executeShellCommand(platformProperties.getInstall() + appName + "/" + version + "/state.sh");
            // 获取脚本执行的返回结果
            return String.valueOf(future.get());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 执行 Shell 脚本获取状态
     *
     * @param version 版本
     * @return 脚本执行结果
     */
    private String executeShellScriptByPnServer(String version) {
        // Same as executeShellScript, but the script path starts from the pn_server prefix and the
        // version is used as given.
        try {
            // 使用 executeShellCommand 方法调用shell脚本
            Future<Integer> future = ShellUtil.executeShellCommand(platformProperties.getPn_server() + version + "/state.sh");
            // 获取脚本执行的返回结果
            return String.valueOf(future.get());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
