package cn.galritra.ops_server.app.service;

import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.model.PackageJson;
import cn.galritra.ops_server.common.utils.ResponseBean;

import com.baomidou.mybatisplus.extension.service.IService;

import org.springframework.web.multipart.MultipartFile;

public interface AppService extends IService<App> {
	/**
	 * 已安装应用列表
	 *
	 * @param name     应用名称
	 * @param pageNum  开始
	 * @param pageSize 结束
	 * @param status   应用状态
	 * @return 应用列表
	 */
	ResponseBean getAppList(String name, Integer isInstalled, Integer pluginType, Integer isUpdatable, Integer pageNum, Integer pageSize, Integer tableType, Integer isUpdate, String lang, String status, String compatible);

	/**
	 * 云端应用列表
	 *
	 * @param name     应用名称
	 * @param pageNum  页码
	 * @param pageSize 显示条数
	 * @return 应用列表
	 */
	ResponseBean getOnlineAppList(String name, Integer pluginType, Integer isUpdatable, Integer pageNum, Integer pageSize, Integer tableType, Integer isUpdate, String lang, String compatible);
	
	/**
	 * 应用启用
	 */
	ResponseBean openApp(String appId);

	/**
	 * 应用禁用
	 */
	ResponseBean closeApp(String appId);

	/**
	 * 修改应用状态
	 */
	ResponseBean updateStatus(String appId, Integer status);

	/**
	 * 上传应用
	 *
	 * @param appUrl 安装包路径
	 * @return 响应信息
	 */
	public ResponseBean fileUploadByUrl(String appUrl);

	/**
	 * 上传应用
	 *
	 * @param file file上传
	 * @return 响应信息
	 */
	public ResponseBean fileUploadApp(MultipartFile file);

	/**
	 * app安装
	 * 
	 * @param versionId 应用版本id
	 * @return 信息
	 */
	ResponseBean installApp(String versionId);

	/**
	 * 获取服务端地址
	 * @return 服务端地址
	 */
	ResponseBean getServerUrl();

	/**
	 * 获取服务端app
	 * @return 服务端app
	 */
	ResponseBean getServerApp(String path);

	/**
	 * 保存服务端app
	 * @return 信息
	 */
	ResponseBean serverAppSave(String path, Integer isUse);

	/**
	 * ARCS软件重启  软件服务重启
	 * @param appId 应用id
	 * @return 响应
	 */
	ResponseBean restartArcs(String appId);

	/**
	 * 保存包信息
	 * @return 保存appid
	 */
	Long saveApp(PackageJson packageJson);

	/**
	 * 获取安装日志
	 */
	public ResponseBean getInstallLog(String appName, Integer appType, Integer level);

	/**
	 * 设置安装状态
	 */
	void setInstallStatus(String versionId, Integer installStatus, String appName, Integer isUse);

	ResponseBean installVersion(String versionId, Integer isUse);
}
