/*
 * Default paths, port and addresses, used by PlatformProperties off Linux. Paths built from
 * PROJECT_ROOT are fixed once, when the interface is initialized, from the JVM's working
 * directory.
 */
package cn.galritra.ops_server.common.constants;

public interface SystemEnvConstants {

    String DEFAULT_INTERFACE_VERSION = "1.0";

    String INTERFACE_VERSION_CONFIG = "config/ops_server.conf";

    String PROJECT_ROOT = System.getProperty("user.dir");

    /**
     * 隐藏工作目录
     */
    public static final String WS = "/.robot_ops_ws";

    String URL_SHELL = "";

    /**
     * Resolves only when the process starts in a directory that contains the server source tree.
     */
    String URL_DB = PROJECT_ROOT + "/server/src/main/resources/static/sqlite/robot_ops.db";

    String URL_UPLOAD = PROJECT_ROOT + WS + "/upload";

    String URL_INSTALL = PROJECT_ROOT + WS + "/install";

    String URL_APPS = PROJECT_ROOT + WS + "/opt";

    /**
     * Unlike the work-directory paths, these two are absolute and end with a slash.
     */
    String URL_PN_SERVER = "/opt/pn_server/";

    String URL_ARCS = "/opt/arcs/";

    String URL_EXTENSIONS = PROJECT_ROOT + WS + "/extensions";

    /**
     * 安装日志
     */
    String INSTALL_LOG = PROJECT_ROOT + WS + "/log/";

    /**
     * ARCS配置文件
     */
    String ARCS_CONFIG = "/etc/default/arcs";

    /**
     * robot ops配置文件
     */
    String ROBOT_OPS_CONFIG = "/etc/default/robot_ops";

    String WEBSOCKET = "10001";

    String APP_STORE = "https://app.store.example/";

    String WEB_SCOPE = "http://127.0.0.1:8090";

    /**
     * Temporary directories: two absolute ones plus one under the project root.
     */
    String TMP_X86 = "/tmp";

    String TMP_ARM = "/root/tmp";

    String TMP_WIN = PROJECT_ROOT + "/tmp";

}
