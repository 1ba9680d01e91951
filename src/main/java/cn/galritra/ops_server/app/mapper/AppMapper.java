/*
 * MyBatis-Plus mapper for App rows: BaseMapper supplies generic CRUD, and the declared queries
 * take named @Param arguments, with no SQL declared on the interface.
 */
package cn.galritra.ops_server.app.mapper;

import cn.galritra.ops_server.app.dto.AppDTO;
import cn.galritra.ops_server.app.entity.App;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 应用列表
 */
public interface AppMapper extends BaseMapper<App> {
	/**
	 * pageNum and pageSize are primitive ints, so a caller passing a null Integer fails with
	 * NullPointerException on unboxing.
	 */
	List<App> selectAppList(@Param("name") String name, 
			@Param("isInstalled") Integer isInstalled, 
			@Param("pluginType") Integer pluginType, 
			@Param("pageNum") int pageNum, 
			@Param("pageSize") int pageSize, 
			@Param("status") String  status);
	
	/**
	 * Takes the same name, isInstalled and pluginType filters as selectAppList, without paging or
	 * status.
	 */
	Long getListTotal(
			@Param("name") String name, 
			@Param("isInstalled") Integer isInstalled, 
			@Param("pluginType") Integer pluginType);

	AppDTO getAppByVersionId(@Param("id") String id);
	
	/**
	 * 根据appId获取app信息
	 * 
	 * @param id app ID
	 * @return app信息
	 */
	AppDTO getAppByAppId(@Param("id") String id);

	/**
	 * 获取已安装的应用
	 * @return app信息
	 */
	List<AppDTO> getAppInstalled(); 

	/**
	 * 获取app名称
	 */
	String getAppName(@Param("id") String id);
}
