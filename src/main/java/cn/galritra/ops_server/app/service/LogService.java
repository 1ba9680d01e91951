/*
 * Contract for per-application logging: operation and switch entries return their text, install
 * messages return nothing, install logs reset by version id or name.
 */
package cn.galritra.ops_server.app.service;

import cn.galritra.ops_server.app.dto.AppDTO;

public interface LogService {
    String operationLog(String type, Integer state, String versionId);

    String switchOperationLog(Integer state, String versionId, String oldVersion, String newVersion);

    void installOperationLog(String versionId, String message);

    void newInstallLog(String versionId);

    void newInstallByName(String appName);

    /**
     * 根据appVersionId 获取app
     *
     * @param versionId 应用版本id
     * @return app信息
     */
    AppDTO getAppByVersionId(String versionId);
}
