/*
 * Service contract for Tag, exposing only the generic IService operations.
 */
package cn.galritra.ops_server.app.service;

import cn.galritra.ops_server.app.entity.Tag;

import com.baomidou.mybatisplus.extension.service.IService;

public interface TagService extends IService<Tag> {
}
