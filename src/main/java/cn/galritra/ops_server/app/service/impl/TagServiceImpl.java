package cn.galritra.ops_server.app.service.impl;

import cn.galritra.ops_server.app.entity.Tag;
import cn.galritra.ops_server.app.mapper.TagMapper;
import cn.galritra.ops_server.app.service.TagService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

/**
 * <p>
 * APP标签表 服务实现类
 * </p>
 */
@Service
public class TagServiceImpl extends ServiceImpl<TagMapper, Tag> implements TagService {

}
