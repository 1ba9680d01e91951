package cn.galritra.ops_server.app.service;

import cn.galritra.ops_server.app.dto.AppDTO;
import cn.galritra.ops_server.app.dto.JumptoDTO;

public interface PackageService {

    /**
     * 获取脚本的url
     *
     * @param versionId 应用id
     * @return 脚本的url
     */
    String getShellUrl(Long versionId, String appUrl, String shellName);

    /**
     * 获取logo
     *
     * @param versionId 应用id
     * @return logo名称
     */
    String getIconName(Long versionId, String appUrl);

    /**
     * 获取app的名称
     *
     * @param versionId 应用id
     * @param lang      语言
     * @return app的名称
     */
    String getAppName(Long versionId, String appUrl, String lang);

    /**
     * 获取error字段
     *
     * @param versionId 应用id
     * @param shellName 脚本名称
     */
    String getFeatures(Long versionId, String shellName);

    /**
     * 获取跳转逻辑
     *
     * @param versionId 应用id
     * @return  JumptoDTO
     */
    JumptoDTO getJumpto(Long versionId);

    /**
     * 获取app信息
     *
     * @param appDTO app信息
     * @param versionId 应用id
     * @return  AppDTO
     */
    AppDTO getApp(AppDTO appDTO, Long versionId);
}
