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
	 * @param appName 应用名称
	 * @param orderBy 排序
	 */
	public ResponseBean getAppVersions(String appName, String orderBy, Integer pageNum, Integer pageSize, Integer isInstalled, String sortField, String sortOrder);

	/**
	 * 应用版本切换
	 * @param versionId app版本Id
	 * @return 响应信息
	 */
	ResponseBean switchVersion(String versionId);

	/**
	 * 应用卸载
	 * @param appId app Id
	 * @return 响应信息
	 */
	ResponseBean uninstallApp(String appId);


	/**
	 * 获取所有包
	 */
	public List<AppVersions> getAppVersionsList();
	
	/**
	 * 应用下载记录
	 * @param url 下载链接
	 * @return 响应信息
	 */
	ResponseBean downloadApp(String url, String versionId, String appName, Integer autoInstall);

	/**
	 * 删除应用版本
	 * @param appId 应用Id
	 * @param versionId 应用版本Id
	 * @return 响应信息
	 */
	ResponseBean delVersion(String appId, String versionId);
}
