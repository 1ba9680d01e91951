/*
 * MyBatis-Plus mapper for Tag, offering only the inherited BaseMapper operations.
 */
package cn.galritra.ops_server.app.mapper;

import cn.galritra.ops_server.app.entity.Tag;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface TagMapper extends BaseMapper<Tag> {
}
