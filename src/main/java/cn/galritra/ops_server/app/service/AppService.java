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
	 * @param appName    应用名称
	 * @param pageSize   显示条数
	 * @param pageNumber 页码
	 * @return 应用列表
	 */
	ResponseBean getOnlineAppList(String appName, Integer pageSize, Integer pageNumber, Integer sort, Integer appType, Integer isStable, Integer status, String sortField, String sortOrder);
	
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
	 * @param url url上传
	 * @return ExternalPkgVO
	 */
	public ResponseBean fileUploadByUrl(String url);

	/**
	 * 上传应用
	 *
	 * @param file file上传
	 * @return ExternalPkgVO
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
	ResponseBean getServerApp(String serverUrl);

	/**
	 * 保存服务端app
	 * @return 信息
	 */
	ResponseBean serverAppSave(String url, Integer authType);

	/**
	 * 重启机器人
	 * @param type 类型  REBOOT：重启，ROOT：切换root, ROBOT_MODEL：切换机器人型号, SYSTEM_LANGUAGE：切换语言
	 * @return 响应
	 */
	ResponseBean restartArcs(String type);

	/**
	 * 保存包信息
	 * @return 保存appid
	 */
	Long saveApp(PackageJson packageJson);

	/**
	 * 获取安装日志
	 */
	public ResponseBean getInstallLog(String appId, Integer pageNum, Integer pageSize);

	/**
	 * 设置安装状态
	 */
	void setInstallStatus(String versionId, Integer installStatus, String msg, Integer schedule);

	ResponseBean installVersion(String appId, Integer status);
}
