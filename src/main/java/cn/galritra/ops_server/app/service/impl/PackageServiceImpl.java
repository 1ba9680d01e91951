/*
 * Reads fields from the package.yml of an installed app version. getPackage maps a version id to
 * <install root><app name>/<version>/package.yml, parses it with SnakeYAML into nested maps and
 * caches the result per version id; each public method fetches that map and pulls values by key
 * path through AppZipUtil.getValue or getCommand. When loading fails the error is logged and the
 * map handed on is null.
 */
package cn.galritra.ops_server.app.service.impl;

import cn.galritra.ops_server.app.cache.PackageCache;
import cn.galritra.ops_server.app.dto.AppDTO;
import cn.galritra.ops_server.app.dto.JumptoDTO;
import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.app.enums.ShellEnum;
import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppVersionsMapper;
import cn.galritra.ops_server.app.service.PackageService;
import cn.galritra.ops_server.common.config.properties.PlatformProperties;
import cn.galritra.ops_server.common.utils.AppZipUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@Service
public class PackageServiceImpl implements PackageService {

    private static final Logger log = LogManager.getLogger(PackageServiceImpl.class);
    
    @Autowired
    AppVersionsMapper appVersionsMapper;

    @Autowired
    AppMapper appMapper;

    @Autowired
    private PlatformProperties platformProperties;

    /**
     * Keyed by version id; only successfully parsed files are stored, so a failed load is retried
     * on the next call.
     */
    PackageCache<Long, Map<String, Object>> cache = new PackageCache<>();

    /**
     * 获取脚本的url
     *
     * @param versionId 应用id
     * @return 脚本的url
     */
    @Override
    public String getShellUrl(Long versionId, String appUrl, String shellName) {
        // A slash is always appended before the script entry from package.yml: appUrl "pkg" gives
        // "pkg/" plus that entry.
        appUrl += '/';
        StringBuilder shellUrl = new StringBuilder(appUrl);
        Map<String, Object> result = getPackage(versionId);
        // Install and uninstall read install.method.sh and uninstall.method.sh; any other
        // shellName is looked up under running_commands, the same lookup getFeatures returns
        // without a prefix.
        if (shellName.equals(ShellEnum.INSTALL.getValue())) {
            shellUrl.append(AppZipUtil.getValue(result, "install", "method", "sh"));
        } else if (shellName.equals(ShellEnum.UNINSTALL.getValue())) {
            shellUrl.append(AppZipUtil.getValue(result, "uninstall", "method", "sh"));
        } else {
            shellUrl.append(AppZipUtil.getCommand(result, "running_commands", shellName));
        }
        return shellUrl.toString();
    }

    /**
     * 获取logo
     *
     * @param versionId 应用id
     * @return logo名称
     */
    @Override
    public String getIconName(Long versionId, String appUrl) {
        Map<String, Object> result = getPackage(versionId);
        return AppZipUtil.getValue(result, "package", "icon");
    }

    /**
     * 获取app的名称
     *
     * @param versionId 应用id
     * @param lang      语言
     * @return app的名称
     */
    @Override
    public String getAppName(Long versionId, String appUrl, String lang) {
        Map<String, Object> result = getPackage(versionId);
        // lang selects the key under package.displayName, so the result depends on which language
        // keys the package file defines.
        return AppZipUtil.getValue(result, "package", "displayName", lang);
    }

    /**
     * 获取error字段
     *
     * @param versionId 应用id
     * @param shellName 脚本名称
     * @return error字段
     */
    @Override
    public String getFeatures(Long versionId, String shellName) {
        Map<String, Object> result = getPackage(versionId);
        return AppZipUtil.getCommand(result, "running_commands", shellName);
    }

    /**
     * 获取跳转逻辑
     *
     * @param versionId 应用id
     * @return  JumptoDTO
     */
    @Override
    public JumptoDTO getJumpto(Long versionId) {
        Map<String, Object> result = getPackage(versionId);
        String switchStatus = AppZipUtil.getValue(result, "package", "jumpto", "switchStatus");
        // A missing, empty or "0" switchStatus means no jump configuration and yields null; any
        // other value, e.g. "1", builds the DTO from package.jumpto.web and package.jumpto.wire.
        if (ObjectUtils.isEmpty(switchStatus)) {
            return null;
        }
        if (switchStatus.equals("0")) {
            return null;
        }
        String webName = AppZipUtil.getValue(result, "package", "jumpto", "web", "name");
        String webNavMenuList = AppZipUtil.getValue(result, "package", "jumpto", "web", "navMenuList");
        String wireUrl = AppZipUtil.getValue(result, "package", "jumpto", "wire", "url");
        JumptoDTO jumptoDTO = new JumptoDTO();
        jumptoDTO.setSwitchStatus(switchStatus);
        JumptoDTO.JumptoWeb web = jumptoDTO.new JumptoWeb();
        web.setName(webName);
        web.setNavMenuList(webNavMenuList);
        jumptoDTO.setWeb(web);
        JumptoDTO.JumptoWire wire = jumptoDTO.new JumptoWire();
        wire.setUrl(wireUrl);
        jumptoDTO.setWire(wire);
        return jumptoDTO;
    }

    /**
     * 获取app信息
     *
     * @param appDTO app信息
     * @param versionId 应用id
     * @return  AppDTO
     */
    @Override
    public AppDTO getApp(AppDTO appDTO, Long versionId) {
        Map<String, Object> result = getPackage(versionId);
        // The passed DTO is updated in place and returned; description, url and author take
        // whatever getValue yields, while size is set only when it parses as a number.
        appDTO.setDescription(AppZipUtil.getValue(result, "package", "description", "brief"));
        appDTO.setUrl(AppZipUtil.getValue(result, "package", "url"));
        appDTO.setAuthorName(AppZipUtil.getValue(result, "package", "author"));
        // Example: size "12.5" sets 12.5; "12MB" makes parseDouble return null, the Optional
        // becomes empty and the existing size is kept.
        Optional.ofNullable(AppZipUtil.getValue(result, "package", "size"))
                .map(this::parseDouble)
                .ifPresent(appDTO::setSize);
        return appDTO;
    }

    private Double parseDouble(String size) {
        try {
            return Double.parseDouble(size);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 获取对应包信息
     *
     * @param versionId 应用id
     * @return 包信息
     */
    private Map<String, Object> getPackage(Long versionId) {
        Map<String, Object> packageMap = cache.get(versionId);
        if (packageMap == null) {
            AppVersions appVersions = appVersionsMapper.selectById(versionId);
            App app = appMapper.selectById(appVersions.getAppId());
            // install must end with a separator because the app name is appended directly: install
            // "base/", app "demo", version "1.0" give base/demo/1.0/package.yml.
            String filePath = platformProperties.getInstall() + app.getName() + "/" + appVersions.getVersion() + "/package.yml";
            try (InputStream inputStream = Files.newInputStream(Paths.get(filePath))) {
                    // SafeConstructor limits parsing to standard YAML types such as maps, lists
                    // and scalars, so no custom classes are instantiated from the file.
                    Yaml yaml = new Yaml(new SafeConstructor());
                    Map<String, Object> result = yaml.load(inputStream);
                    cache.put(versionId, result);
                    return result;
            } catch (Exception e) {
                // Any failure reading or parsing is logged and the method falls through to return
                // packageMap, which is null here, so callers receive a null map.
                log.error("\u53d1\u751f\u9519\u8bef: " + e);
            }
        }
        return packageMap;
    }

}
