package cn.galritra.ops_server.common.utils;

import cn.galritra.ops_server.app.enums.ArchEnums;
import cn.galritra.ops_server.app.enums.PlatformEnum;
import cn.galritra.ops_server.app.enums.SystemEnums;
import cn.galritra.ops_server.common.constants.SystemEnvConstants;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * 系统环境工具
 */
public class SystemUtil {

    public static PlatformEnum getOSName() {
        return System.getProperty("os.name").toLowerCase().contains("windows") ? PlatformEnum.Windows : PlatformEnum.Linux;
    }

    public static String getArchType() {
        String arch = System.getProperty("os.arch").toLowerCase();
        return arch.contains("aarch64") || arch.contains("arm") ? ArchEnums.ARCH_AARCH64.getName() : ArchEnums.ARCH_AMD64.getName();
    }

    public static String getPlatformType() {
        if (getOSName().equals(PlatformEnum.Windows)) {
            return SystemEnums.SYSTEM_WINDOWS.getName();
        }
        try {
            String osRelease = new String(Files.readAllBytes(Paths.get("/etc/os-release")));
            if (osRelease.contains(SystemEnums.SYSTEM_BUILDROOT.getName())) {
                return SystemEnums.SYSTEM_BUILDROOT.getName();
            }
        } catch (IOException ignored) {
            // 无系统描述文件时按ubuntu处理
        }
        return SystemEnums.SYSTEM_UBUNTU.getName();
    }

    /**
     * 生成当前系统的临时目录
     */
    public static String generatorTmpDir() {
        String tmpDir;
        if (getOSName().equals(PlatformEnum.Windows)) {
            tmpDir = SystemEnvConstants.TMP_WIN;
        } else if (ArchEnums.ARCH_AARCH64.getName().equals(getArchType())) {
            tmpDir = SystemEnvConstants.TMP_ARM;
        } else {
            tmpDir = SystemEnvConstants.TMP_X86;
        }
        new File(tmpDir).mkdirs();
        return tmpDir;
    }

    public static String convertFileName(String fileName) throws UnsupportedEncodingException {
        return URLDecoder.decode(fileName, "UTF-8");
    }

    /**
     * 请求路径是否匹配不打印日志的路径，"/v3/*" 匹配 /v3/ 下的所有路径
     */
    public static boolean shouldExcludePrint(String uri, List<String> patterns) {
        for (String pattern : patterns) {
            if (pattern.endsWith("/*") ? uri.startsWith(pattern.substring(0, pattern.length() - 1)) : uri.equals(pattern)) {
                return true;
            }
        }
        return false;
    }
}
