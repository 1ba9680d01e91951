/*
 * Reads app package metadata, unpacks app archives while reporting progress, and manages app
 * folders on disk. getYmlFile turns an uploaded file into a PackageJson. For a .run installer it
 * builds the data from the filename alone. For an archive it looks for a package.yml entry, checks
 * it with isRequired and reads it through the recursive getValue lookup. extract streams an
 * archive into a target folder and publishes progress, capped at 50, into the shared static
 * APP_SCHEDULE map and, when one is given, over the WsMessageSender. The remaining static helpers
 * list app files, parse names and versions from filenames, and replace one folder tree with a copy
 * of another.
 */
package cn.galritra.ops_server.common.utils;

import cn.galritra.ops_server.app.dto.ServerAppDTO;
import cn.galritra.ops_server.app.enums.PackageTypeEnum;
import cn.galritra.ops_server.app.enums.PluginEnum;
import cn.galritra.ops_server.app.model.PackageJson;
import cn.galritra.ops_server.common.websocket.WsMessageSender;
import cn.hutool.json.JSONObject;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.ObjectUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class AppZipUtil {
    private static final Logger log = LogManager.getLogger(AppZipUtil.class);
    /**
     * Comma-separated names that getPluginType matches exactly; a name in this list is classed as
     * PLUGIN_KZQ, and any other name as PLUGIN_SJQ.
     */
    private final static String OLD_PLUGIN = "aral_wrapper,ati_ftsensor,aubo_comm,aubo_script,ecat_robot,fake_robot,hardware_interface,kw_ftsensor,visual_localization";
    /**
     * Suffix an archive entry name must end with to count as package metadata; because of the
     * leading slash the file must sit inside a folder, so a bare root-level package.yml does not
     * match.
     */
    private final static String PACKAGE = "/package.yml";
    /**
     * Install progress per app, keyed by the app name joined directly to the version (for example
     * "demo" and "1.2" give "demo1.2"); extract writes it, and it is public, static and shared by
     * all callers.
     */
    public static Map<String, Double> APP_SCHEDULE = new HashMap<>();

    public static String getJsonFile(String url) {
        try (ZipFile zipFile = new ZipFile(url)) {
            Optional<? extends ZipEntry> entry = zipFile.stream().filter(e -> e.getName().endsWith("package.json")).findFirst();
            return entry.isPresent() ? OBJECT_MAPPER.writeValueAsString(parseJsonEntry(zipFile, entry.get())) : null;
        } catch (Exception e) {
            log.error("读取安装包配置失败: {}", e.getMessage());
            return null;
        }
    }
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final long PROGRESS_UPDATE_INTERVAL = 5; // 每5毫秒更新一次进度

    /**
     * Passes no app name or version, so a .run file is accepted only if its filename contains
     * "arcs", and its version always comes from the filename.
     */
    public static PackageJson getYmlFile(String zipUrl, String originalFilename) {
        return getYmlFile(zipUrl, originalFilename, null, null);
    }
    /**
     * Returns null when a .run file is not for ARCS, when the archive has no matching metadata
     * entry, when that entry fails isRequired, or when reading fails; a NumberFormatException from
     * size or pluginType is not caught. originalFilename must be non-null.
     */
    public static PackageJson getYmlFile(String zipUrl, String originalFilename, String appName, String version) {
        // Only the text after the last dot counts as the extension, so "arcs-1.0.tar.run" is
        // treated as a run file.
        int lastIndex = originalFilename.lastIndexOf('.');
        String fileExtension = null;
        if (lastIndex != -1) {
            fileExtension = originalFilename.substring(lastIndex + 1);
            // ARCS安装包
            if (fileExtension.equalsIgnoreCase("run")) {
                // A run file is accepted when the caller names ARCS in any case or the filename
                // contains "arcs" in any case; otherwise it is rejected without the file ever
                // being opened.
                if (!"ARCS".equalsIgnoreCase(appName) && !originalFilename.toLowerCase(Locale.ROOT).contains("arcs")) {
                    return null;
                }
                // Built from the filename only: an explicit version wins over one parsed by
                // extractVersion, and url, icon and description stay unset.
                return PackageJson.builder()
                        .name("ARCS")
                        .version(Strings.isNullOrEmpty(version) ? extractVersion(originalFilename) : version)
                        .appNamePackage(originalFilename)
                        .packageType(PackageTypeEnum.ARCS_TYPE.getCode())
                        .pluginType(PluginEnum.PLUGIN_ARCS.getCode())
                        .authorName("ARCS")
                        .build();
            }
        }
        extractAppName(originalFilename);
        // The archive is opened only for non-run files; try-with-resources keeps it open only
        // while the stream and the parse run, so both must finish inside this block.
        try (ZipFile zipFile = new ZipFile(zipUrl)) {
            return zipFile.stream()
                    .filter(entry -> entry.getName().endsWith(PACKAGE))
                    .findFirst()
                    .map(entry -> {
                        try {
                            return parseYamlEntry(zipFile, entry, originalFilename, zipUrl);
                        } catch (IOException e) {
                            // An unreadable entry yields null instead of failing the whole call.
                            log.error("The parsing of the yml file failed: {}", e.getMessage());
                            return null;
                        }
                    })
                    .orElse(null);
        } catch (IOException e) {
            // If the archive cannot be opened, the stack trace is printed and the method falls
            // through to the null return.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the entry with SafeConstructor, which builds only standard YAML types, into nested
     * maps whose top-level sections are read as package, install and uninstall.
     */
    private static PackageJson parseYamlEntry(ZipFile zipFile, ZipEntry entry, String originalFilename, String zipUrl) throws IOException {
        try (InputStream inputStream = zipFile.getInputStream(entry)) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map<String, Object> result = yaml.load(inputStream);
            // An empty document loads as null, which getValue treats as missing, so it fails here
            // too and the entry is rejected.
            if (!isRequired(result)) return null;

            // Every value passes through toString, so a YAML number such as version 2 is stored as
            // the string "2"; description is read from the nested package.description.brief key.
            PackageJson ymlContent = PackageJson.builder()
                    .name(getValue(result, "package", "name"))
                    .version(getValue(result, "package", "version"))
                    .description(getValue(result, "package", "description", "brief"))
                    .url(zipUrl)
                    .email(getValue(result, "package", "email"))
                    .icon(getValue(result, "package", "icon"))
                    .appNamePackage(originalFilename)
                    .packageType(PackageTypeEnum.STANDARD_TYPE.getCode())
                    .authorName(getValue(result, "package", "author"))
                    .labels(getValue(result, "package", "labels"))
                    .build();

            // Only non-empty translations are kept, joined with commas in the fixed order zh_CN,
            // en, ja, ko, ru; with only en "Vision" and ru "Vizion" set the result is
            // "Vision,Vizion", and with none set it is the empty string.
            String zhCN = getValue(result, "package", "displayName", "zh_CN");
            String en = getValue(result, "package", "displayName", "en");
            String ja = getValue(result, "package", "displayName", "ja");
            String ko = getValue(result, "package", "displayName", "ko");
            String ru = getValue(result, "package", "displayName", "ru");
            String displayName = Arrays.asList(zhCN, en, ja, ko, ru)
                    .stream()
                    .filter(s -> s != null && !s.isEmpty()) // 过滤掉null和空字符串
                    .collect(Collectors.joining(","));
            ymlContent.setDisplayName(displayName);

            String size = getValue(result, "package", "size");
            // size is optional, but when present it must parse as an int; otherwise
            // Integer.valueOf throws a NumberFormatException that escapes getYmlFile.
            if (!ObjectUtils.isEmpty(size)) ymlContent.setSize(Integer.valueOf(size));

            String pluginType = getValue(result, "package", "pluginType");
            // A non-numeric pluginType throws NumberFormatException, which is not caught here.
            if (pluginType != null) {
                ymlContent.setPluginType(Integer.parseInt(pluginType));
            }

            return ymlContent;
        }
    }

    /**
     * Checks the keys installation needs: package name, category, version, icon and pluginType,
     * plus install.method.sh and uninstall.method.sh. If any of these is absent, empty, or under a
     * value that is not a nested map, the whole file is rejected. category is checked but not
     * copied into the result.
     */
    private static boolean isRequired(Map<String, Object> result) {
        String name = getValue(result, "package", "name");
        String category = getValue(result, "package", "category");
        String version = getValue(result, "package", "version");
        String icon = getValue(result, "package", "icon");
        String pluginType = getValue(result, "package", "pluginType");
        String install = getValue(result, "install", "method", "sh");
        String uninstall = getValue(result, "uninstall", "method", "sh");
        return !Strings.isNullOrEmpty(name)
                && !Strings.isNullOrEmpty(category)
                && !Strings.isNullOrEmpty(version)
                && !Strings.isNullOrEmpty(icon)
                && !Strings.isNullOrEmpty(pluginType)
                && !Strings.isNullOrEmpty(install)
                && !Strings.isNullOrEmpty(uninstall);
    }

    private static PackageJson parseJsonEntry(ZipFile zipFile, ZipEntry entry) throws IOException {
        try (InputStream inputStream = zipFile.getInputStream(entry)) {
            StringBuilder jsonString = new StringBuilder();
            try (BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
                String line;
                while ((line = bReader.readLine()) != null) {
                    jsonString.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            JSONObject json = new JSONObject(jsonString.toString());
            PackageJson ymlContent = PackageJson.builder()
                    .name(json.get("name").toString())
                    .version(json.get("version").toString())
                    .description(json.get("description").toString())
                    .email(json.get("email").toString())
                    .icon(json.get("icon").toString())
                    .build();
            ymlContent.setPluginType(getPluginType(ymlContent.getName()));
            return ymlContent;
        }
    }
    /**
     * Exact, case-sensitive test against OLD_PLUGIN: "aubo_comm" gives PLUGIN_KZQ, while
     * "Aubo_comm" or null gives PLUGIN_SJQ. The list is rebuilt from the string on every call.
     */
    public static Integer getPluginType(String name) {
        List<String> pluginList = Arrays.stream(OLD_PLUGIN.split(","))
                .collect(Collectors.toList());
        if (pluginList.contains(name)) {
            return PluginEnum.PLUGIN_KZQ.getCode();
        } else {
            return PluginEnum.PLUGIN_SJQ.getCode();
        }
    }
    /**
     * Drops everything from the last dot onward; a name with no dot is returned as it is.
     */
    private static String extractAppName(String originalFilename) {
        int dotIndex = originalFilename.lastIndexOf('.');
        return dotIndex == -1 ? originalFilename : originalFilename.substring(0, dotIndex);
    }
    /**
     * Walks nested maps one key per level and returns the final value's toString, so keys package,
     * displayName, en read map.package.displayName.en. Returns null when the map or keys are
     * missing, when any key is absent, or when a value on the way is not a Map, such as a list or
     * a scalar.
     */
    public static String getValue(Map<String, Object> map, String... keys) {
        if (map == null || keys == null || keys.length == 0) {
            return null;
        }
        Object value = map.get(keys[0]);
        if (keys.length == 1) {
            return value != null ? value.toString() : null;
        }
        if (value instanceof Map) {
            // Recurses on the nested map with the first key removed; the cast is unchecked.
            return getValue((Map<String, Object>) value, Arrays.copyOfRange(keys, 1, keys.length));
        }
        return null;
    }
    /**
     * Expects result.get(key) to be a list of maps and returns the value from the first map that
     * contains shellName. A non-list value or no match gives null, and a list element that is not
     * a Map throws ClassCastException during iteration.
     */
    public static String getCommand(Map<String, Object> result, String key, String shellName) {
        Object commandsObj = result.get(key);
        if (commandsObj instanceof List) {
            List<Map<String, String>> commandsList = (List<Map<String, String>>) commandsObj;
            for (Map<String, String> command : commandsList) {
                if (command.containsKey(shellName)) {
                    return command.get(shellName);
                }
            }
        }
        return null;
    }

    /**
     * 解压缩zip文件到目标路径
     * @param directoryPath 文件夹路径
     * @param zipFilePath 要解压的,zip文件路径
     * @param destDirectory 解压到的目标路径
     * @param appName 应用名称
     * @param version 应用版本
     * @return 解压后的根目录名
     */
    public static String extract(String directoryPath, String zipFilePath, String destDirectory, String appName, String version, WsMessageSender wsMessageSender) {
        // Strips the last extension from directoryPath and creates that folder, so
        // "/opt/apps/demo.app" becomes "/opt/apps/demo"; a path with no dot makes substring throw.
        directoryPath = directoryPath.substring(0, directoryPath.lastIndexOf('.'));
        File directory = new File(directoryPath);
        // 使用mkdirs()方法创建目录，如果是多级目录这会一次性创建所有不存在的父目录
        if (!directory.exists()) {
            // A failed mkdirs is only logged at debug level, and extraction continues.
            boolean result = directory.mkdirs();
            if (result) {
                log.debug("目录创建成功：{}", directoryPath);
            } else {
                log.debug("目录创建失败，请检查权限或路径是否正确：{}", directoryPath);
            }
        } else {
            log.debug("目录已存在：{}", directoryPath);
        }
        // 先确保目标解压目录存在
        try {
            File destDir = new File(destDirectory);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            // Entry names are decoded as GBK, so non-ASCII names written in that encoding come out
            // intact.
            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath), Charset.forName("GBK"));
            ZipEntry entry = zipIn.getNextEntry();
            String installDirName = null;
            long processedBytes = 0;
            File zipFile = new File(zipFilePath);
            // The total is the compressed archive size, while processedBytes sums the sizes of the
            // files as written out, so the ratio can exceed 100; it is clamped below.
            long totalBytes = zipFile.length();
            long lastProgressUpdateTime = System.currentTimeMillis();
            // 使用循环直接处理每个条目，避免存储
            while (entry != null) {
                // Waits 2 ms per entry; an interrupt surfaces as a RuntimeException below.
                Thread.sleep(2);
                // The install folder name comes from the first entry alone, taken before the path
                // check; for example "demo/bin/start.sh" gives "demo".
                if (installDirName == null) {
                    installDirName = getRootEntryName(entry.getName());
                }
                String filePath = destDirectory + File.separator + entry.getName();
                // 跳过解压路径越出目标目录的条目
                if (!new File(filePath).getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                    continue;
                }
                if (!entry.isDirectory()) {
                    // 解压文件
                    extractFile(zipIn, filePath);
                } else {
                    File dir = new File(filePath);
                    // mkdir creates only the last level; extractFile creates the missing parents
                    // of file entries instead.
                    dir.mkdir();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();

                // 累计已解压的字节数
                File extractedFile = new File(filePath);
                long extractedFileSize = extractedFile.length();
                processedBytes += extractedFileSize;

                long currentTime = System.currentTimeMillis();
                // Progress is published at most once per PROGRESS_UPDATE_INTERVAL. For a 10 MB
                // archive, 3 MB of output gives a schedule of 30; 7 MB would give 70, which is
                // clamped to 50.
                if (currentTime - lastProgressUpdateTime >= PROGRESS_UPDATE_INTERVAL) {
                    double schedule = (double) processedBytes / totalBytes * 100;
                    // 解压阶段最高进度为50
                    if (schedule > 50) {
                        schedule = 50;
                    }
                    Double versionSchedule = APP_SCHEDULE.get(appName + version);
                    // The stored value only moves forward: a schedule lower than the one already
                    // kept for this app and version is neither stored nor sent, and the timer is
                    // not reset, so the next entry tries again.
                    if (ObjectUtils.isEmpty(versionSchedule) || versionSchedule <= schedule) {
                        APP_SCHEDULE.put(appName + version, schedule);
                        if (wsMessageSender != null) wsMessageSender.sendInstallProgress(appName, version, schedule, 0);
                        lastProgressUpdateTime = currentTime;
                    }
                }
            }
            zipIn.close();
            // Returns the first entry's root name, or null for an archive with no entries.
            return installDirName;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Turns backslashes into slashes and returns the text before the first slash. A name with no
     * slash, or one that starts with a slash, is returned whole: "readme.txt" stays "readme.txt"
     * and "\demo\a" becomes "/demo/a". Null or empty input is returned unchanged.
     */
    private static String getRootEntryName(String entryName) {
        if (ObjectUtils.isEmpty(entryName)) return entryName;
        String normalizedEntryName = entryName.replace('\\', '/');
        int separatorIndex = normalizedEntryName.indexOf('/');
        if (separatorIndex <= 0) return normalizedEntryName;
        return normalizedEntryName.substring(0, separatorIndex);
    }
    /**
     * Creates any missing parent folders, then copies the current entry's bytes until the
     * ZipInputStream reports the end of that entry; an existing file at the path is overwritten.
     */
    private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        File outputFile = new File(filePath);
        File parentDir = outputFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            byte[] bytesIn = new byte[4096];
            int read;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }

    /**
     * Lists, without recursion, the entries directly in dirPath whose names end in .app, .run or
     * .rpk (case-sensitive) and records each one's name, absolute path and length. A missing
     * folder is only logged; listFiles then returns null and the result is an empty list.
     */
    public static List<ServerAppDTO> listAppFiles(String dirPath) {
        List<ServerAppDTO> serverApps = new ArrayList<>();
        File directory = new File(dirPath);
        if (!directory.exists()) {
            log.info("目录不存在: {}", dirPath);
        }
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".app") || name.endsWith(".run") || name.endsWith(".rpk");
            }
        });
        if (files != null) {
            for (File file : files) {
                ServerAppDTO dto = new ServerAppDTO();
                dto.setAppName(file.getName());
                dto.setPath(file.getAbsolutePath());
                dto.setFileSize(file.length());
                serverApps.add(dto);
            }
        } else {
            log.info("目录 {} 为空或发生错误", dirPath);
        }
        return serverApps;
    }

    /**
     * 从给定的路径中提取文件名
     *
     * @param path 完整的文件路径
     * @return 文件名部分
     */
    public static String getFileName(String path) {
        // 找到最后一个路径分隔符的位置
        int lastIndexOfSeparator = path.lastIndexOf(File.separator);
        // 如果没有找到分隔符，说明路径可能就是文件名，直接返回原路径
        if (lastIndexOfSeparator == -1) {
            // Only the platform separator counts, so on Windows "a/b.app" contains no separator
            // and is returned whole.
            return path;
        }
        // 截取最后一个路径分隔符之后的内容作为文件名
        return path.substring(lastIndexOfSeparator + 1);
    }

    /**
     * Returns the text between the first '-' and the last '+', so "arcs-0.31.0+build.run" gives
     * "0.31.0". Without a '+', everything after the dash is kept, so "arcs-0.31.run" gives
     * "0.31.run". With no dash it returns a message string rather than null, and getYmlFile stores
     * that string as the version. A '+' before the first dash makes substring throw.
     */
    public static String extractVersion(String fileName) {
        // 找到第一个"-"的索引
        int firstDashIndex = fileName.indexOf('-');
        // 如果找不到"-"，则返回错误信息
        if (firstDashIndex == -1) {
            return "No version found (no '-')";
        }
        // 找到最后一个"+"的索引
        int lastPlusIndex = fileName.lastIndexOf('+');
        // 如果找不到"+"，则认为版本号可能直到字符串结束
        if (lastPlusIndex == -1) {
            return fileName.substring(firstDashIndex + 1);
        }
        // 截取第一个"-"和最后一个"+"之间的字符串作为版本号
        return fileName.substring(firstDashIndex + 1, lastPlusIndex);
    }

    /**
     * Replaces targetDirUrl with a copy of sourceDirUrl: the existing target, including its own
     * folder, is deleted first, then each folder and regular file is recreated under the same
     * relative path.
     */
    public static void directoryCopier(String sourceDirUrl, String targetDirUrl) {
        log.info("应用目录切换：源地址：{}，目标地址：{}", sourceDirUrl, targetDirUrl);
        Path sourceDir = Paths.get(sourceDirUrl);
        Path targetDir = Paths.get(targetDirUrl);
        try {
            // 删除目标目录已有的内容
            if (Files.exists(targetDir)) {
                // Reverse path order puts every child before its parent, so each folder is already
                // empty when it is deleted; File.delete results are ignored, so an entry that
                // cannot be deleted stays in place.
                Files.walk(targetDir)
                        .sorted((path1, path2) -> path2.compareTo(path1)) // Ensure deletions are done in a reverse order
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
            // Needed because the walk above also deleted the target folder itself.
            Files.createDirectories(targetDir);
            // The walk visits a folder before its contents, so each target folder exists before
            // files are copied into it; a path that fails is printed and stops the copy.
            Files.walk(sourceDir)
                    .forEach(sourcePath -> {
                        try {
                            Path targetPath = targetDir.resolve(sourceDir.relativize(sourcePath));
                            if (Files.isRegularFile(sourcePath)) {
                                Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                            } else {
                                Files.createDirectories(targetPath);
                            }
                        } catch (IOException e) {
                            System.err.println("Error copying: " + sourcePath + " to " + targetDir);
                            throw new UncheckedIOException(e);
                        }
                    });
            System.out.println("Directory copied successfully.");
        } catch (IOException e) {
            // A failure to walk or to create the target is rethrown to the caller.
            throw new UncheckedIOException(e);
        }
    }
}
