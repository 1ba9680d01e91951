/*
 * Spring service for AppTag: ServiceImpl supplies generic CRUD, and getTagNameList passes the id
 * straight to AppTagMapper.getAppTagById, so its result for any id, known or unknown, is whatever
 * that query returns.
 */
package cn.galritra.ops_server.app.service.impl;

import cn.galritra.ops_server.app.entity.AppTag;
import cn.galritra.ops_server.app.mapper.AppTagMapper;
import cn.galritra.ops_server.app.service.AppTagService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppTagServiceImpl extends ServiceImpl<AppTagMapper, AppTag> implements AppTagService {

    @Autowired
    private AppTagMapper appTagMapper;

    @Override
    public List<String> getTagNameList(String appId) {
        return appTagMapper.getAppTagById(appId);
    }
}
