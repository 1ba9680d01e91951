/*
 * Relative API paths, mostly under /api/firmware and /api/log, for firmware lists, installation
 * and progress, remote SDK calls, reboot and log download; none carries a host, so a base URL must
 * be prefixed.
 */
package cn.galritra.ops_server.common.constants;

public interface ScopeApiConstants {

    String FIRMWARE_UPGRADABLE_LIST = "/api/firmware";

    String CLOUD_FIRMWARE_LIST = "/api/update/get-cache-software";

    String INSTALL_FIRMWARE = "/api/firmware/update-firmware";

    String INSTALL_PROGRESS = "/api/firmware/firmware-process";

    String SDK_REMOTE = "/api/common/remote";

    String REBOOT = "/api/settings/preferences/reboot";

    /**
     * 日志下载
     */
    String DOWNLOAD = "/api/log/download";

    /**
     * 获取压缩日志进度
     */
    String COMPRESS_PROCESS = "/api/log/compress-process";

    /**
     * 下载日志文件
     */
    String DOWNLOAD_LOG_FILE = "/api/log/download-log-file";

}
