/*
 * Service contract for AppTag that adds one lookup returning strings for an app id.
 */
package cn.galritra.ops_server.app.service;

import cn.galritra.ops_server.app.entity.AppTag;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

public interface AppTagService extends IService<AppTag> {

    List<String> getTagNameList(String appId);
}
