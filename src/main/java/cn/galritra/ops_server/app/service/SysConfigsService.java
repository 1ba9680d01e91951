package cn.galritra.ops_server.app.service;

import cn.galritra.ops_server.app.entity.SysConfigs;
import cn.galritra.ops_server.common.utils.ResponseBean;

import com.baomidou.mybatisplus.extension.service.IService;

import org.springframework.web.multipart.MultipartFile;

public interface SysConfigsService extends IService<SysConfigs> {
	
	void initialization();

	/**
	 * 获取系统配置信息
	 * 
	 * @return 系统配置信息
	 */
	ResponseBean getSysConfig();

	/**
	 * 应用上传
	 * @param file 应用文件
	 * @return 是否成功
	 */
	ResponseBean uploadRobot(MultipartFile file);

	/**
	 * 应用上传状态
	 * @return 是否成功
	 */
	ResponseBean getUploadStatus();

	/**
	 * 重启机器人
	 * @return 是否成功
	 */
	ResponseBean reboot();

	/**
	 * 获取系统映射
	 */
	ResponseBean getSystemInfo();

}
