/*
 * MyBatis-Plus mapper for AppTag rows, adding one query that returns a list of strings for an id.
 */
package cn.galritra.ops_server.app.mapper;

import cn.galritra.ops_server.app.entity.AppTag;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AppTagMapper extends BaseMapper<AppTag> {
    List<String> getAppTagById(@Param("id") String id);
}
