package cn.galritra.ops_server.app.service;

import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.common.utils.ResponseBean;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

/**
 * 应用版本列表
 */
public interface AppVersionsService extends IService<AppVersions> {
	/**
	 * 获取app版本列表
	 * @param appId 应用Id
	 * @param appName 应用名称
	 */
	public ResponseBean getAppVersions(String appId, String appName, Integer tableType, Integer pluginType, Integer isRelease, String lang, String compatible);

	/**
	 * 应用版本切换
	 * @param versionId app版本Id
	 * @return 响应信息
	 */
	ResponseBean switchVersion(String versionId);

	/**
	 * 应用卸载
	 * @param versionId app版本Id
	 * @return 响应信息
	 */
	ResponseBean uninstallApp(String versionId);


	/**
	 * 获取所有包
	 */
	public List<AppVersions> getAppVersionsList();
	
	/**
	 * 应用下载记录
	 * @param url 下载链接
	 * @return 响应信息
	 */
	ResponseBean downloadApp(String url, String appName, String version, Integer isUse);

	/**
	 * 删除应用版本
	 * @param version 应用版本
	 * @param appId 应用Id
	 * @return 响应信息
	 */
	ResponseBean delVersion(String version, String appId);
}
