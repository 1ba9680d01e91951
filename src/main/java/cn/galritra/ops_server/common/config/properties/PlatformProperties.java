/*
 * Holds path, port and URL settings that Spring binds through the setters from properties under
 * the env.url prefix. Every getter checks the operating system on each call via
 * SystemUtil.getOSName. On Linux it returns the bound value, which stays null if the property was
 * never set; on any other system it ignores the bound value and returns a fixed default from
 * SystemEnvConstants, most of them under the project root's hidden work directory. The shell path
 * is the exception and falls back to an empty string.
 */
package cn.galritra.ops_server.common.config.properties;

import cn.galritra.ops_server.app.enums.PlatformEnum;
import cn.galritra.ops_server.common.constants.SystemEnvConstants;
import cn.galritra.ops_server.common.utils.SystemUtil;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Linux 下使用配置的路径，其他系统使用默认值
 */
@Configuration
@ConfigurationProperties(prefix = "env.url")
public class PlatformProperties {

    private String shell;

    private String upload;

    private String install;

    private String apps;

    private String arcs;

    private String pn_server;

    private String extensions;

    /**
     * 安装日志
     */
    private String install_log;

    /**
     * ARCS配置文件路径
     */
    private String arcs_config;

    /**
     * Websocket端口
     */
    private String websocket;

    /**
     * APP 商城 URL
     */
    private String app_store;

    public String getShell() {
        // Non-Linux systems get an empty string, so callers must cope with having no shell path.
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return shell;
        } else {
            return "";
        }
    }

    /**
     * Setters store the value unchanged on every platform; only the getters apply the OS check.
     */
    public void setShell(String shell) {
        this.shell = shell;
    }

    public String getUpload() {
        // Off Linux, a project root of /srv/ops gives /srv/ops/.robot_ops_ws/upload.
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return upload;
        } else {
            return SystemEnvConstants.URL_UPLOAD;
        }
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public String getInstall() {
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return install;
        } else {
            return SystemEnvConstants.URL_INSTALL;
        }
    }

    public void setInstall(String install) {
        this.install = install;
    }

    public String getApps() {
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return apps;
        } else {
            return SystemEnvConstants.URL_APPS;
        }
    }

    public void setApps(String apps) {
        this.apps = apps;
    }

    public String getArcs() {
        // Off Linux the default is the absolute path /opt/arcs/, not one under the project root.
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return arcs;
        } else {
            return SystemEnvConstants.URL_ARCS;
        }
    }

    public void setArcs(String arcs) {
        this.arcs = arcs;
    }

    public String getPn_server() {
        // Off Linux the default is the absolute path /opt/pn_server/ with a trailing slash.
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return pn_server;
        } else {
            return SystemEnvConstants.URL_PN_SERVER;
        }
    }

    public void setPn_server(String pn_server) {
        this.pn_server = pn_server;
    }

    public String getExtensions() {
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return extensions;
        } else {
            return SystemEnvConstants.URL_EXTENSIONS;
        }
    }

    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    public String getInstall_log() {
        // The non-Linux default log directory ends with a slash.
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return install_log;
        } else {
            return SystemEnvConstants.INSTALL_LOG;
        }
    }

    public void setInstall_log(String install_log) {
        this.install_log = install_log;
    }

    public String getArcs_config() {
        // Off Linux this still points at the fixed file /etc/default/arcs.
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return arcs_config;
        } else {
            return SystemEnvConstants.ARCS_CONFIG;
        }
    }

    public void setArcs_config(String arcs_config) {
        this.arcs_config = arcs_config;
    }

    public String getWebsocket() {
        // The port is kept as a string; the non-Linux default is 10001.
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return websocket;
        } else {
            return SystemEnvConstants.WEBSOCKET;
        }
    }

    public void setWebsocket(String websocket) {
        this.websocket = websocket;
    }

    public String getApp_store() {
        // Off Linux the app store address comes from SystemEnvConstants.APP_STORE.
        if (SystemUtil.getOSName().equals(PlatformEnum.Linux)) {
            return app_store;
        } else {
            return SystemEnvConstants.APP_STORE;
        }
    }

    public void setApp_store(String app_store) {
        this.app_store = app_store;
    }

}
