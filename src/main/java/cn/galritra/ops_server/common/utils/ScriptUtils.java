/*
 * Converts script exit codes into ResponseBean results and, on Linux only, reads the current ARCS
 * and RobotOps versions from their config files. Each version reader scans its file for a line
 * starting with "VERSION=" and returns null when the OS isn't Linux, the file can't be read, or no
 * such line exists.
 */
package cn.galritra.ops_server.common.utils;

import cn.galritra.ops_server.app.enums.PlatformEnum;
import cn.galritra.ops_server.app.enums.ScriptStatusEnum;
import cn.galritra.ops_server.common.constants.SystemEnvConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptUtils {

    private static final Logger log = LogManager.getLogger(ScriptUtils.class);
    /**
     * 校验脚本执行状态码
     */
    public static ResponseBean checkScriptStatus(int statusCode) {

        // Only a code equal to the SUCCESS code yields a success response; every other code is
        // looked up and mapped to a shell-specific error.
        if(statusCode != ScriptStatusEnum.SUCCESS.getCode()){
            ScriptStatusEnum scriptStatusEnum = ScriptStatusEnum.getByCode(statusCode);
            if (scriptStatusEnum != null){
                // Known failure codes get their own response code; any other enum constant falls
                // to the generic FAILURE response.
                switch (scriptStatusEnum){
                    case FAILURE: return new ResponseBean(ResponseCode.SHELL_ERROR.getCode(), ResponseCode.SHELL_ERROR.getMessage());
                    case LACK_OF_DEPENDENCIES: return new ResponseBean(ResponseCode.SHELL_LACK_OF_DEPENDENCIES.getCode(), ResponseCode.SHELL_LACK_OF_DEPENDENCIES.getMessage());
                    case INSUFFICIENT_SPACE: return new ResponseBean(ResponseCode.SHELL_INSUFFICIENT_SPACE.getCode(), ResponseCode.SHELL_INSUFFICIENT_SPACE.getMessage());
                    case UNKNOWN_EXCEPTION: return new ResponseBean(ResponseCode.SHELL_UNKNOWN_EXCEPTION.getCode(), ResponseCode.SHELL_UNKNOWN_EXCEPTION.getMessage());
                    default:
                        return new ResponseBean(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
                }
            }
            // A code with no matching ScriptStatusEnum constant also gets the generic FAILURE
            // response.
            return new ResponseBean(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessage());
        }
        return new ResponseBean(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessage());
    }


    /**
     * 获取当前ARCS版本
     */
    public static  String getCurrentUseARCSVersion(){
        String arcsVersion = null;
        String filePath = SystemEnvConstants.ARCS_CONFIG;
        // 仅在Linux下读取版本文件
        if(SystemUtil.getOSName().equals(PlatformEnum.Linux)){
            // The reader is closed by try-with-resources; a missing file ends in the catch and
            // leaves the version null.
            try (BufferedReader br = Files.newBufferedReader(Paths.get(filePath))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // There is no break, so when several VERSION= lines exist, the last one wins.
                    if (line.startsWith("VERSION=")) {
                        // The -1 limit keeps trailing empty fields, so "VERSION=" gives an empty
                        // string, while "VERSION=1.2=x" gives only "1.2".
                        arcsVersion =  line.split("=", -1)[1];
                        log.info("当前使用的ARCS版本: {}", arcsVersion);
                    }
                }
            } catch (IOException e){
                // The failure is logged and the stack trace printed, but no error reaches the
                // caller, only the null.
                log.info("获取ARCS当前版本失败: {}", e.getMessage());
                e.printStackTrace();
            }
        }
        return arcsVersion;
    }

    public static String getCurrentUseRobotOpsVersion(){
        String version = null;
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)){
            String filePath = SystemEnvConstants.ROBOT_OPS_CONFIG;
            try (BufferedReader br = Files.newBufferedReader(Paths.get(filePath))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("VERSION=")) {
                        // The limit of 2 keeps everything after the first "=", so "VERSION=1.2=x"
                        // gives "1.2=x", unlike the ARCS reader.
                        version =  line.split("=", 2)[1];
                        // Stops at the first VERSION= line, so earlier entries take priority here.
                        break;
                    }
                }
            } catch (IOException e) {
                log.warn("读取RobotOps当前版本失败 {}", e.getMessage());
                e.printStackTrace();
            }
        }
        return version;
    }
}
