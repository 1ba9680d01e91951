/*
 * Defines the result codes and messages returned for app install, uninstall, script, log and file
 * operations. Each constant carries a numeric code, an English message and a Chinese message.
 */
package cn.galritra.ops_server.common.utils;

public enum ResponseCode {

    SUCCESS(200, "Operation Successful", "成功！"),
    VERSION_EXISTS(10001, "Installation failed, the current version already exists.", ""),
    CONFIG_ERROR(10002, "Installation failed, configuration information is abnormal.", ""),
    YML_ERROR(10003, "Installation failed, YML file is abnormal.", ""),
    VERSIONNULL_ERROR(10004, "Uninstallation failed, ID is abnormal.", ""),
    ARCS_ERROR(10005, "Installation failed, arcs file is abnormal.", "安装失败，ARCS文件异常！"),
    SHELL_ERROR(10006, "Operation failed, script file is abnormal.", ""),
    ARCS_UNINSTALL_ERROR(10007, "Uninstallation failed, cannot uninstall the currently applied arcs.", ""),
    PNSERVER_UNINSTALL_ERROR(10020, "Uninstallation failed, cannot uninstall the currently applied pn_server.", ""),
    ARCS_RESTART_ERROR(10008, "arcs restart failed.", ""),
    OPEN_ERROR(10009, "Plugin does not support this feature.", ""),
    DOWNLOAD_URL_ERROR(10010, "File link is abnormal.", ""),
    DOWNLOAD_VERSION(10011, "Installation failed, the current version does not support the installation of this plugin.", ""),
    LOG_ERROR(10012, "The current log exceeds the length limit. Please download it locally to view.", ""),
    UNINSTTALL_ERROR(10013, "Please disable before uninstalling.", ""),
    INSTALLATION_SCRIPT_EXCEPTION(10014, "Installation script exception", ""),
    /**
     * These shell and package constants carry their own name as the English message rather than a
     * sentence.
     */
    SHELL_LACK_OF_DEPENDENCIES(10015, "LACK_OF_DEPENDENCIES", ""),
    SHELL_INSUFFICIENT_SPACE(10016, "INSUFFICIENT_SPACE", ""),
    SHELL_UNKNOWN_EXCEPTION(10017, "SHELL_UNKNOWN_EXCEPTION", ""),
    PACKAGE_EXCEPTION(10018, "PACKAGE_EXCEPTION", ""),
    FILE_NOT_EXIST(10019, "File not exist.", ""),
    FAILURE(0, "Operation failed", "失败：");

    /**
     * Numeric code sent to clients: 200 for SUCCESS, 0 for FAILURE, and values from 10001 upward
     * for specific failures. Declaration order does not follow these numbers, so getCode, not
     * ordinal(), gives the code.
     */
    private final int code;
    private final String message;
    /**
     * Chinese-language text, set only for SUCCESS, ARCS_ERROR and FAILURE; for every other
     * constant it is the empty string and only message carries text.
     */
    private final String message_cn;

    ResponseCode(int code, String message, String message_cn) {
        this.code = code;
        this.message = message;
        this.message_cn = message_cn;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * May return the empty string, never null, since every constant passes a literal.
     */
    public String getMessageCn() {
        return message_cn;
    }
}
