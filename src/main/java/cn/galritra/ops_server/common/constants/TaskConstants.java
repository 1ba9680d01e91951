/*
 * Holds task name constants; its only entry names ARCS installation.
 */
package cn.galritra.ops_server.common.constants;

public interface TaskConstants {

    /**
     * 安装ARCS
     */
    public static final String INSTALL_ARCS = "InstallARCS";

}
