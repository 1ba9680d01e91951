/*
 * Serves the app listing and app installation endpoints by querying and writing the app and
 * app-version tables through MyBatis-Plus mappers, and wraps every result, success or caught
 * exception, in a ResponseBean. getAppList pages over filtered app rows and, for each row, looks
 * up its enabled version in convertToAppVo. installApp rejects a name already stored. For ARCS
 * alone it derives a version from the file name, saves the app through the other AppService, marks
 * it enabled and needing restart, then hands the file to VersionService.
 */
package cn.galritra.ops_server.api.service;

import cn.galritra.ops_server.api.pojo.AppVo;
import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.app.enums.AppVersionEnums;
import cn.galritra.ops_server.app.enums.PackageTypeEnum;
import cn.galritra.ops_server.app.enums.PluginEnum;
import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppVersionsMapper;
import cn.galritra.ops_server.app.model.PackageJson;
import cn.galritra.ops_server.common.utils.ResponseBean;
import cn.galritra.ops_server.common.utils.ResponseCode;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppService {

    private static final Logger log = LogManager.getLogger(AppService.class);
    @Autowired
    private AppMapper appMapper;
    @Autowired
    private AppVersionsMapper appVersionsMapper;
    /**
     * Supplies the version parsed from an uploaded file name, and performs the file install once
     * the ARCS app row exists.
     */
    @Autowired
    private VersionService versionService;
    /**
     * Referenced by full name because it shares its simple name with this class; its saveApp
     * creates the app row from a PackageJson and returns the new ID.
     */
    @Autowired
    private cn.galritra.ops_server.app.service.AppService applicationService;

    /**
     * 获取应用列表
     *   1）app表：按应用名称、应用类型、应用状态筛选，plugin_type为4的应用不返回
     *   2）appVersions表：以app_id查询已启用的版本用作列表返回
     *   3）列表返回字段：
     *      ID、应用名称、应用状态、应用版本号、应用类型、是否需要重启、上一次更新时间、应用当前运行状态、新的应用版本、是否允许升级
     *   4）status为空时默认为1
     */
    public ResponseBean getAppList(String name, Integer type, Integer pageNum, Integer pageSize, Integer status) {
        try {
            // Page number and size are passed through unchecked; the mapper's paging applies them
            // to the query built below.
            Page<App> page = Page.of(pageNum, pageSize);
            QueryWrapper<App> queryWrapper = new QueryWrapper<>();
            // Name must match exactly, not by pattern; a null or empty name or type adds no
            // filter.
            if (ObjectUtil.isNotEmpty(name)) {
                queryWrapper.eq("name", name);
            }
            if (ObjectUtil.isNotEmpty(type)) {
                queryWrapper.eq("plugin_type", type);
            }
            // A null status becomes 1, so callers that omit it get only rows with status 1; unlike
            // name and type, this filter is always applied.
            status = Optional.ofNullable(status).orElse(1);
            queryWrapper.eq("status", status);
            // MyBatis-Plus wraps the value in % on both sides, so any plugin_type whose text
            // contains that code is excluded, not only an exact match.
            queryWrapper.notLike("plugin_type", PluginEnum.PLUGIN_PN_OTHER.getCode());
            IPage<App> iPage = appMapper.selectPage(page, queryWrapper);
            // Each record triggers one extra query for its enabled version, so a page of 10 apps
            // costs 11 queries in all.
            List<AppVo> appVoList = iPage.getRecords().stream().map(this::convertToAppVo).collect(Collectors.toList());
            long total = iPage.getTotal();
            // Total is the count of all matching rows, not the size of this page, so clients can
            // work out the number of pages.
            return new ResponseBean<>(appVoList, ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn(), total);
        } catch (Exception e) {
            // Any exception, including one from a per-row version lookup, turns the whole page
            // into a failure whose message ends with the exception text.
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * 安装应用
     * 1 检查是否是安装arcs, 是的话调用新增包
     * 2 其他应用直接返回成功
     *
     * @param appName 应用包名称
     * @param fileName 安装包文件路径(在服务器上的文件路径)
     * @return response
     */
    public ResponseBean installApp(String appName, String fileName) {
        try {
            // 数据库中是否存在
            QueryWrapper<App> queryWrapper = new QueryWrapper<>();
            // A name already present stops the install before anything is written.
            queryWrapper.eq("name", appName);
            List<App> appList = appMapper.selectList(queryWrapper);
            if (!appList.isEmpty()) {
                return new ResponseBean<>(ResponseCode.FAILURE.getCode(),
                        "应用已存在，不允许重复安装！");
            }
            // arcs走新包
            if ("ARCS".equalsIgnoreCase(appName)) {
                // The ARCS check ignores case, so "arcs" also reaches here, yet the saved app name
                // is always "ARCS".
                String version = versionService.getVersionForFilename(fileName);
                // An empty version ends the install before any row is created.
                if (ObjectUtil.isEmpty(version)) {
                    log.warn("通过文件名获取版本失败：{}", fileName);
                    return new ResponseBean<>(ResponseCode.FAILURE.getCode(), "通过文件名获取版本失败！");
                }
                // The version fills both the version and the package-name fields; the package and
                // plugin types mark the row as ARCS.
                PackageJson packageJson = new PackageJson();
                packageJson.setName("ARCS");
                packageJson.setVersion(version);
                packageJson.setAppNamePackage(version);
                packageJson.setPackageType(PackageTypeEnum.ARCS_TYPE.getCode());
                packageJson.setPluginType(PluginEnum.PLUGIN_ARCS.getCode());
                Long appId = applicationService.saveApp(packageJson);
                log.info("新增ARCS应用, ID: {}", appId);
                // 需要更新App信息
                UpdateWrapper<App> appWrapperArcs = new UpdateWrapper<>();
                // Runs after saveApp so the new row exists; only status and is_restart are set,
                // and the null entity leaves the other columns untouched.
                appWrapperArcs.eq("id", appId);
                appWrapperArcs.set("status", 1);
                appWrapperArcs.set("is_restart", 1);
                appMapper.update(null, appWrapperArcs);
                log.info("更新应用信息：启用、需要重启");
                // The ResponseBean from VersionService is returned as is, success or failure.
                return versionService.installByAppAndFile("ARCS", fileName);
            }
            // Apps other than ARCS are neither saved nor installed here; they only pass the
            // duplicate check and get a success result.
            return new ResponseBean<>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.getMessageCn());
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseBean<>(ResponseCode.FAILURE.getCode(), ResponseCode.FAILURE.getMessageCn() + e.getMessage());
        }
    }

    /**
     * Builds the list view of one app row: version is null when no enabled version row exists, and
     * newVersion and isUpdate are always null.
     */
    private AppVo convertToAppVo(App app) {
        QueryWrapper<AppVersions> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("app_id", app.getId());
        queryWrapper.eq("is_enabled", AppVersionEnums.EnableStatus.ENABLED.getValue());
        // MyBatis-Plus selectOne throws when more than one enabled version matches, which
        // getAppList catches and reports as a failure.
        AppVersions appVersion = appVersionsMapper.selectOne(queryWrapper);
        return AppVo.builder()
                .id(String.valueOf(app.getId()))
                .name(app.getName())
                .status(app.getStatus())
                .version(ObjectUtil.isEmpty(appVersion) ? null : appVersion.getVersion())
                .type(app.getPluginType())
                .isRestart(app.getIsRestart())
                .updateTime(app.getUpdateTime())
                .runStatus(app.getRunStatus())
                .newVersion(null)
                .isUpdate(null)
                .build();
    }

}
