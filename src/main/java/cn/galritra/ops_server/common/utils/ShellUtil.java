package cn.galritra.ops_server.common.utils;

import cn.galritra.ops_server.api.component.ThreadSafeExecutor;
import cn.galritra.ops_server.api.pojo.CommandConstants;
import cn.galritra.ops_server.app.enums.ArchEnums;
import cn.galritra.ops_server.app.enums.InstallEnum;
import cn.galritra.ops_server.app.service.AppService;
import cn.galritra.ops_server.app.service.LogService;
import cn.galritra.ops_server.common.config.properties.PlatformProperties;
import cn.galritra.ops_server.common.constants.TaskConstants;
import cn.galritra.ops_server.common.websocket.WsMessageSender;
import cn.hutool.core.io.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 脚本执行与应用文件操作
 */
@Component
public class ShellUtil {
    private static final Logger log = LogManager.getLogger(ShellUtil.class);

    private static PlatformProperties platformProperties;

    @Autowired
    private LogService logService;

    @Autowired
    private WsMessageSender wsMessageSender;

    @Lazy
    @Autowired
    private AppService appService;

    @Autowired
    public ShellUtil(PlatformProperties properties) {
        ShellUtil.platformProperties = properties;
    }

    /**
     * 执行命令行（脚本路径，可带参数），返回退出码
     */
    public static Future<Integer> executeShellCommand(String command) {
        return CompletableFuture.supplyAsync(() -> run(command, log::info));
    }

    /**
     * 执行命令，逐行处理输出，返回退出码；无法执行时为-1
     */
    private static int run(String command, Consumer<String> lineHandler) {
        try {
            Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lineHandler.accept(line);
                }
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            log.error("命令执行失败：{}，{}", command, e.getMessage());
            return -1;
        }
    }

    private static int runAndWait(String command) {
        return run(command, log::info);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public static String readFile(String path) {
        File file = new File(path);
        return file.isFile() ? FileUtil.readUtf8String(file) : "";
    }

    public static void deleteDir(File dir) {
        FileUtil.del(dir);
    }

    public static void deleteDirectoryContents(Path dir) {
        FileUtil.clean(dir.toFile());
    }

    public static void forceDelete(File file) {
        FileUtil.del(file);
    }

    /**
     * 解压后的应用文件设为可执行
     */
    public static void setChmod(String dir) {
        FileUtil.loopFiles(new File(dir)).forEach(file -> file.setExecutable(true, false));
    }

    /**
     * 将解压出的根目录 install/应用/根目录 重命名为 install/应用/版本
     */
    public static void mvApp(String appName, String installDirName, String version) {
        File appDir = new File(platformProperties.getInstall() + appName);
        File target = new File(appDir, version);
        if (installDirName == null || installDirName.equals(version)) {
            return;
        }
        FileUtil.del(target);
        FileUtil.rename(new File(appDir, installDirName), version, false);
    }

    /**
     * 安装目录剩余空间不足以安装包时返回错误信息，否则为null
     */
    public static String checkInstallSpace(String packagePath, String installDir) {
        File dir = new File(installDir).getAbsoluteFile();
        while (!dir.exists() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        long need = new File(packagePath).length();
        long free = dir.getUsableSpace();
        if (free < need) {
            return "安装空间不足，需要：" + need + " 字节，剩余：" + free + " 字节";
        }
        return null;
    }

    /**
     * 执行应用状态脚本，返回脚本输出的运行状态；无脚本时为null
     */
    public static String getStatus(String scriptPath) {
        if (!fileExists(scriptPath)) {
            return null;
        }
        StringBuilder output = new StringBuilder();
        run(scriptPath, output::append);
        return output.toString().trim();
    }

    public static Integer restartArcs() {
        boolean arm = ArchEnums.ARCH_AARCH64.getName().equals(SystemUtil.getArchType());
        return runAndWait(arm ? CommandConstants.ARCS_RESTART_ARM : CommandConstants.ARCS_RESTART_X86);
    }

    public static Integer pnServerOpen() {
        return runAndWait("systemctl start pn_server");
    }

    public static void restartRobotOps() {
        runAndWait("systemctl restart robot_ops");
    }

    /**
     * 备份pn_server版本目录到pn_server目录下
     */
    public static void pnServerCopy(String dir) {
        AppZipUtil.directoryCopier(dir, platformProperties.getPn_server() + new File(dir).getName());
    }

    /**
     * 执行应用安装脚本，输出写入安装日志并推送，返回退出码
     */
    public Integer installApp(String appId, String appName, String versionId, String scriptPath) {
        return run(scriptPath, line -> {
            logService.installOperationLog(versionId, line);
            wsMessageSender.sendLog(appId, appName, line);
        });
    }

    /**
     * 后台执行ARCS安装包，结束后标记安装成功或失败
     */
    public void installArcs(String appId, String appName, String runFilePath, String versionId, Integer isUse) {
        new Thread(() -> ThreadSafeExecutor.executeUniqueTask(TaskConstants.INSTALL_ARCS, () -> {
            int exitCode = installApp(appId, appName, versionId, "/bin/bash " + runFilePath);
            log.info("ARCS安装包执行结束，退出码：{}", exitCode);
            if (exitCode == 0) {
                appService.setInstallStatus(versionId, InstallEnum.INSTALL_SUCCESS.getCode(), appName, isUse);
            } else {
                appService.setInstallStatus(versionId, InstallEnum.INSTALL_FAIL.getCode(), appName, isUse);
                wsMessageSender.sendPrompt(appName, ScriptUtils.checkScriptStatus(exitCode).getCode());
            }
            return exitCode;
        })).start();
    }
}
