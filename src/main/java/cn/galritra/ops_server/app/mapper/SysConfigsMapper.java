package cn.galritra.ops_server.app.mapper;

import cn.galritra.ops_server.app.entity.SysConfigs;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * 包安装目录地址
 */
public interface SysConfigsMapper extends BaseMapper<SysConfigs> {
}
