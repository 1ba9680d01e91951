package cn.galritra.ops_server.app.mapper;

import cn.galritra.ops_server.app.dto.AppVersionDTO;
import cn.galritra.ops_server.app.entity.AppVersions;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 应用版本列表
 */
public interface AppVersionsMapper extends BaseMapper<AppVersions> {
    Integer getNumByVersion(@Param("name") String name, @Param("version") String version);

    /**
     * 根据应用id获取应用名称包
     *
     * @param appId id
     * @return 应用名称包
     */
    String getAppNamePackage(@Param("appId") String appId);

    /**
     * 根据应用id获取应用数量
     *
     * @param appId 应用id
     * @return 应用数量
     */
    Integer getNumByApp(@Param("appId") String appId);

    /**
     * 根据应用名获取应用信息
     */
    AppVersionDTO getNumByName(@Param("appNamePackage") String appNamePackage);

    /**
     * 获取应用的类型
     *
     * @param appId 应用id
     * @return 应用类型
     */
    Integer getPackageType(@Param("appId") String appId);

    /**
     * 根据版本id获取应用类型
     *
     * @param versionId 版本id
     * @return 应用类型
     */
    Integer getPackageTypeByVersion(@Param("versionId") String versionId);

    /**
     * 获取应用版本
     *
     * @param appId id
     * @return 应用版本
     */
    String getVersion(@Param("appId") String appId);

    /**
     * 获取应用版本id
     *
     * @param appId id
     * @return 应用版本id
     */
    String getVersionId(@Param("appId") String appId);

    /**
     * 获取应用版本信息
     */
    List<AppVersionDTO> getAppVersions(@Param("appName") String appName);

    /**
     * 根据应用版本id获取应用名称
     */
    String getAppNameById(@Param("versionId") String versionId);

    /**
     * 根据版本id获取版本信息
     * @param versionId 版本id
     * @return 版本信息
     */
    String getVersionById(@Param("versionId") String versionId);
    /**
     * 根据应用id获取最大的应用版本
     *
     * @param appId 应用id
     * @return 版本信息
     */
    String getMaxVersionById(@Param("appId") String appId);

    /**
     * 根据应用id获取版本信息
     */
    AppVersionDTO getVersionByAppId(@Param("appId")String appId);

    List<AppVersionDTO> getAllVersions();
}
