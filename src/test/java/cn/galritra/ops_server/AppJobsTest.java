package cn.galritra.ops_server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppTagMapper;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The jobs on the cabinet's own apps (A2-A7, A9-A15) for plain (non-ARCS) packages. Each app is
 * named "ta..." so that other test classes on the same server do not meet it. Packages are built
 * under target/ta-pkgs; their scripts append "operation version" to marks/name.log there.
 */
class AppJobsTest extends OpsTestBase {

    static final File PKGS = new File("target/ta-pkgs").getAbsoluteFile();

    static {
        FileUtil.del(PKGS);
        FileUtil.mkdir(new File(PKGS, "marks"));
    }

    @Autowired
    AppMapper appMapper;

    @Autowired
    AppTagMapper appTagMapper;

    // ---- A2 upload

    @Test
    void uploadAppStoresUnpacksAndInstallsPackage() throws Exception {
        Map<?, ?> body = upload(makeApp(PKGS, "taUp", "1.0", packageYml("taUp", "1.0"), scripts("taUp", "1.0")));
        assertThat(body.get("code")).isEqualTo(200);
        awaitInstalled(new File(WS + "upload").getAbsoluteFile(), "taUp-1.0.app");
        assertThat(installed("taUp", "1.0").get("isEnabled")).isEqualTo(1);
        assertThat(marks("taUp")).containsExactly("install 1.0");
        assertThat(new File(WS + "upload/taUp-1.0.app")).isFile();
        assertThat(new File(WS + "install/taUp/1.0/start.sh")).isFile();
        assertThat(appTagMapper.getAppTagById((String) listed("taUp").get("id"))).containsExactlyInAnyOrder("vision", "demo");
    }

    @Test
    void uploadAnswersYmlErrorForBrokenYmlAndVersionExistsForKnownVersion() throws Exception {
        String noInstallKey = packageYml("taBad", "2.0").replace("install:\n  method:\n    sh: install.sh\n", "");
        assertThat(upload(makeApp(PKGS, "taBad", "1.0", "package: [name: taBad\n", scripts("taBad", "1.0"))).get("code")).isEqualTo(10003);
        assertThat(upload(makeApp(PKGS, "taBad", "2.0", noInstallKey, scripts("taBad", "2.0"))).get("code")).isEqualTo(10003);
        assertThat(listed("taBad")).isNull();

        install("taDup", "1.0", packageYml("taDup", "1.0"), scripts("taDup", "1.0"));
        File other = makeApp(new File(PKGS, "other"), "taDup", "1.0", packageYml("taDup", "1.0"), scripts("taDup", "other"));
        assertThat(upload(other).get("code")).isEqualTo(10001);
        Thread.sleep(500);
        assertThat(versions(listed("taDup").get("id"))).hasSize(1);
        assertThat(marks("taDup")).containsExactly("install 1.0");
    }

    // ---- A3 installed app list

    @Test
    void appListShowsInstalledAppWithItsPackageData() throws Exception {
        String yml = packageYml("taList", "1.0").replace("  icon: icon.png\n", "  icon: icon.png\n  size: 3145728\n"
                + "  jumpto:\n    switchStatus: 1\n    web:\n      name: taWeb\n      navMenuList: menu\n    wire:\n      url: /wire\n");
        install("taList", "1.0", yml, scripts("taList", "1.0"));
        Map<?, ?> app = only(list("name=taList&lang=en&pageNum=1&pageSize=10"));
        assertThat(app.get("displayName")).isEqualTo("Demo taList");
        assertThat(app.get("version")).isEqualTo("1.0");
        assertThat(app.get("icon")).isEqualTo("/icon/taList/1.0/icon.png");
        assertThat(objects(app.get("features"))).containsExactlyInAnyOrder("start", "restart", "enable", "jumpto");
        assertThat(((Map<?, ?>) ((Map<?, ?>) app.get("jumptoDTO")).get("web")).get("name")).isEqualTo("taWeb");
        assertThat(app.get("size")).isEqualTo(3.0);
        assertThat(objects(app.get("tags"))).containsExactly("SCOPE_PLUGINS");
        assertThat(app.get("description")).isEqualTo("demo app");
        assertThat(app.get("authorName")).isEqualTo("tester");
    }

    @Test
    void appListFiltersByNamePluginTypeAndStatusAndPagesFromOne() throws Exception {
        install("taPgA", "1.0", packageYml("taPgA", "1.0"), scripts("taPgA", "1.0"));
        install("taPgB", "1.0", packageYml("taPgB", "1.0").replace("pluginType: 0", "pluginType: 1"), scripts("taPgB", "1.0"));
        install("taPgC", "1.0", packageYml("taPgC", "1.0"), scripts("taPgC", "1.0"));
        assertThat(code(put("/app/updateStatus?status=1&appId=" + listed("taPgC").get("id")))).isEqualTo(200);

        Map<?, ?> page1 = rest.postForObject("/app/getAppList?isInstalled=1&name=taPg&pageNum=1&pageSize=2", null, Map.class);
        assertThat(names((List<?>) page1.get("data"))).containsExactly("taPgC", "taPgB");
        assertThat(page1.get("total")).isEqualTo(3);
        assertThat(names(list("name=taPg&pageNum=2&pageSize=2"))).containsExactly("taPgA");
        assertThat(names(list("name=taPg&pluginType=1&pageNum=1&pageSize=10"))).containsExactly("taPgB");
        Map<?, ?> active = rest.postForObject("/app/getAppList?isInstalled=1&name=taPg&status=1&pageNum=1&pageSize=10", null, Map.class);
        assertThat(names((List<?>) active.get("data"))).containsExactly("taPgC");
    }

    // ---- A4 open and close

    @Test
    void openAndCloseRunScriptsAndSetOpenStatus() throws Exception {
        String appId = appIdOf(install("taOpen", "1.0", packageYml("taOpen", "1.0"), scripts("taOpen", "1.0")));
        assertThat(code(post("/app/openApp?appId=" + appId))).isEqualTo(200);
        assertThat(openStatus(appId)).isEqualTo(1);
        assertThat(code(post("/app/closeApp?appId=" + appId))).isEqualTo(200);
        assertThat(openStatus(appId)).isEqualTo(0);
        assertThat(marks("taOpen")).containsExactly("install 1.0", "start 1.0", "stop 1.0");
    }

    @Test
    void openAndCloseAnswerScriptErrorsAndKeepOpenStatus() throws Exception {
        File exitCode = new File(PKGS, "taOpenErr.code");
        Map<String, String> scripts = scripts("taOpenErr", "1.0");
        scripts.put("start.sh", "exit $(cat " + exitCode + ")");
        scripts.remove("stop.sh");
        String appId = appIdOf(install("taOpenErr", "1.0", packageYml("taOpenErr", "1.0"), scripts));

        assertThat(code(post("/app/closeApp?appId=" + appId))).isEqualTo(10006);
        int[][] expected = {{1, 10006}, {2, 10015}, {3, 10016}, {4, 10017}, {5, 0}};
        for (int[] e : expected) {
            FileUtil.writeUtf8String(String.valueOf(e[0]), exitCode);
            assertThat(code(post("/app/openApp?appId=" + appId))).as("exit %d", e[0]).isEqualTo(e[1]);
            assertThat(openStatus(appId)).as("exit %d", e[0]).isEqualTo(0);
        }
    }

    // ---- A5 enable and disable

    @Test
    void updateStatusRunsEnableAndDisableScriptsAndSetsStatus() throws Exception {
        Map<String, String> scripts = scripts("taSt", "1.0");
        File fail = new File(PKGS, "taSt.fail");
        scripts.put("enable.sh", "[ -f " + fail + " ] && exit 2; echo 'enable 1.0' >> " + mark("taSt"));
        String appId = appIdOf(install("taSt", "1.0", packageYml("taSt", "1.0"), scripts));

        assertThat(code(put("/app/updateStatus?status=1&appId=" + appId))).isEqualTo(200);
        assertThat(listed("taSt").get("status")).isEqualTo(1);
        assertThat(code(put("/app/updateStatus?status=0&appId=" + appId))).isEqualTo(200);
        assertThat(listed("taSt").get("status")).isEqualTo(0);
        assertThat(marks("taSt")).containsExactly("install 1.0", "enable 1.0", "disable 1.0");

        FileUtil.touch(fail);
        assertThat(code(put("/app/updateStatus?status=1&appId=" + appId))).isEqualTo(10015);
        assertThat(listed("taSt").get("status")).isEqualTo(0);
    }

    // ---- A6 restart of a plain app

    @Test
    void restartRunsTheAppsRestartScript() throws Exception {
        String appId = appIdOf(install("taRs", "1.0", packageYml("taRs", "1.0"), scripts("taRs", "1.0")));
        assertThat(code(rest.getForObject("/app/restartArcs?appId=" + appId, Map.class))).isEqualTo(200);
        assertThat(marks("taRs")).containsExactly("install 1.0", "restart 1.0");
        assertThat(listed("taRs").get("isRestart")).isEqualTo(2);
    }

    // ---- A7 logs

    @Test
    void installLogKeepsLast20000CharactersAndOperateLogFiltersByLevel() throws Exception {
        Map<String, String> scripts = scripts("taLog", "1.0");
        scripts.put("install.sh", "i=0; while [ $i -lt 300 ]; do echo \"line $i " + String.join("", Collections.nCopies(90, "x"))
                + "\"; i=$((i+1)); done; echo install done");
        scripts.put("stop.sh", "exit 1");
        String appId = appIdOf(install("taLog", "1.0", packageYml("taLog", "1.0"), scripts));
        String installLog = log("type=0");
        assertThat(installLog).hasSize(20000).endsWith("line 299 " + String.join("", Collections.nCopies(90, "x")) + "\ninstall done\n");

        post("/app/openApp?appId=" + appId);
        post("/app/closeApp?appId=" + appId);
        assertThat(log("type=1").split("\n")).hasSize(2);
        assertThat(log("type=1&level=1")).contains("[INFO]").doesNotContain("[ERROR]");
        assertThat(log("type=1&level=2")).contains("[ERROR]").doesNotContain("[INFO]");
    }

    // ---- A9, A10 packages on the cabinet

    @Test
    void serverAppListsPackageFilesWithInstalledState() throws Exception {
        File dir = new File(PKGS, "shelf");
        File app = makeApp(dir, "taShelf", "1.0", packageYml("taShelf", "1.0"), scripts("taShelf", "1.0"));
        FileUtil.touch(new File(dir, "taShelfArcs-1.0.run"));
        FileUtil.touch(new File(dir, "taShelf.rpk"));
        FileUtil.touch(new File(dir, "taShelf.txt"));
        assertThat(code(post("/app/saveServerApp?path=" + app.getPath()))).isEqualTo(200);
        awaitInstalled(dir, "taShelf-1.0.app");
        assertThat(serverApps(dir)).containsOnly(entry("taShelf-1.0.app", 2), entry("taShelfArcs-1.0.run", 0), entry("taShelf.rpk", 0));
    }

    @Test
    void saveServerAppInstallsFromPathAndAnswersFileNotExist() throws Exception {
        File app = makeApp(PKGS, "taSrv", "1.0", packageYml("taSrv", "1.0"), scripts("taSrv", "1.0"));
        assertThat(code(post("/app/saveServerApp?path=" + app.getPath()))).isEqualTo(200);
        awaitInstalled(PKGS, "taSrv-1.0.app");
        assertThat(marks("taSrv")).containsExactly("install 1.0");
        assertThat(new File(WS + "upload/taSrv-1.0.app")).isFile();

        assertThat(code(post("/app/saveServerApp?path=" + new File(PKGS, "taNone-1.0.app").getPath()))).isEqualTo(10019);
        assertThat(code(post("/app/saveServerApp?path=" + PKGS.getPath()))).isEqualTo(10019);
    }

    // ---- A11 install a stored version

    @Test
    void installAppAndInstallAppVersionInstallTheStoredVersionAgain() throws Exception {
        String versionId = (String) install("taRe", "1.0", packageYml("taRe", "1.0"), scripts("taRe", "1.0")).get("id");
        FileUtil.del(new File(WS + "install/taRe/1.0/start.sh"));

        assertThat(code(post("/app/installApp?appId=" + versionId))).isEqualTo(200);
        await(() -> marks("taRe").size() == 2 && Integer.valueOf(2).equals(serverApps(PKGS).get("taRe-1.0.app")));
        assertThat(new File(WS + "install/taRe/1.0/start.sh")).isFile();
        assertThat(code(post("/appVersion/installAppVersion?versionId=" + versionId))).isEqualTo(200);
        await(() -> marks("taRe").size() == 3 && Integer.valueOf(2).equals(serverApps(PKGS).get("taRe-1.0.app")));
        assertThat(marks("taRe")).containsOnly("install 1.0");
    }

    // ---- A12 package JSON by path

    @Test
    void fileUploadByUrlReadsThePackageJson() {
        File src = FileUtil.mkdir(new File(PKGS, "json/taJson"));
        FileUtil.writeUtf8String("{\"name\":\"taJson\",\"version\":\"1.0\",\"description\":\"d\",\"email\":\"e@x\",\"icon\":\"i.png\"}",
                new File(src, "package.json"));
        File zip = ZipUtil.zip(src.getPath(), new File(PKGS, "taJson.zip").getPath(), true);
        File other = FileUtil.writeUtf8String("no config", new File(PKGS, "json/taNoJson/readme.txt")).getParentFile();
        File noJson = ZipUtil.zip(other.getPath(), new File(PKGS, "taNoJson.zip").getPath(), true);
        assertThat(code(post("/app/fileUploadByUrl?appUrl=" + zip.getPath()))).isEqualTo(200);
        assertThat(code(post("/app/fileUploadByUrl?appUrl=" + noJson.getPath()))).isEqualTo(0);
        assertThat(code(post("/app/fileUploadByUrl?appUrl=" + new File(PKGS, "taAbsent.zip").getPath()))).isEqualTo(0);
    }

    // ---- A13 installed versions of an app

    @Test
    void versionListShowsInstalledVersionsAndDropsOnesRemovedFromDisk() throws Exception {
        String appId = appIdOf(install("taVer", "1.0", packageYml("taVer", "1.0"), scripts("taVer", "1.0")));
        install("taVer", "2.0", packageYml("taVer", "2.0"), scripts("taVer", "2.0"));
        List<Map<?, ?>> versions = versions(appId, "&lang=en");
        assertThat(field(versions, v -> v.get("version"))).containsExactly("1.0", "2.0");
        assertThat(field(versions, v -> v.get("isEnabled"))).containsExactly(1, 0);
        assertThat(field(versions, v -> v.get("isInstalled"))).containsExactly(2, 2);
        assertThat(field(versions, v -> v.get("displayName"))).containsOnly("Demo taVer");

        FileUtil.del(new File(WS + "install/taVer/2.0"));
        assertThat(field(versions(appId), v -> v.get("version"))).containsExactly("1.0");
        assertThat(listed("taVer").get("version")).isEqualTo("1.0");
    }

    // ---- A14 switch

    @Test
    void switchRunsSwitchScriptAndEnablesTheVersion() throws Exception {
        String appId = appIdOf(install("taSw", "1.0", packageYml("taSw", "1.0"), scripts("taSw", "1.0")));
        String v2 = (String) install("taSw", "2.0", packageYml("taSw", "2.0"), scripts("taSw", "2.0")).get("id");
        assertThat(listed("taSw").get("version")).isEqualTo("1.0");

        assertThat(code(post("/appVersion/switchAppVersion?versionId=" + v2))).isEqualTo(200);
        assertThat(field(versions(appId), v -> v.get("isEnabled"))).containsExactly(0, 1);
        assertThat(listed("taSw").get("version")).isEqualTo("2.0");
        post("/app/openApp?appId=" + appId);
        assertThat(marks("taSw")).endsWith("switch 2.0", "start 2.0");
    }

    @Test
    void failedSwitchKeepsTheEnabledVersion() throws Exception {
        String appId = appIdOf(install("taSwErr", "1.0", packageYml("taSwErr", "1.0"), scripts("taSwErr", "1.0")));
        Map<String, String> failing = scripts("taSwErr", "2.0");
        failing.put("switch.sh", "exit 4");
        String v2 = (String) install("taSwErr", "2.0", packageYml("taSwErr", "2.0"), failing).get("id");
        Map<String, String> missing = scripts("taSwErr", "3.0");
        missing.remove("switch.sh");
        String v3 = (String) install("taSwErr", "3.0", packageYml("taSwErr", "3.0"), missing).get("id");

        assertThat(code(post("/appVersion/switchAppVersion?versionId=" + v2))).isEqualTo(10017);
        assertThat(code(post("/appVersion/switchAppVersion?versionId=" + v3))).isEqualTo(10006);
        assertThat(field(versions(appId), v -> v.get("isEnabled"))).containsExactly(1, 0, 0);
    }

    // ---- A15 uninstall

    @Test
    void uninstallRunsUninstallScriptAndRemovesTheVersion() throws Exception {
        String appId = appIdOf(install("taUn", "1.0", packageYml("taUn", "1.0"), scripts("taUn", "1.0")));
        String v2 = (String) install("taUn", "2.0", packageYml("taUn", "2.0"), scripts("taUn", "2.0")).get("id");
        assertThat(code(post("/appVersion/uninstallApp?versionId=" + v2))).isEqualTo(200);
        assertThat(marks("taUn")).endsWith("uninstall 2.0");
        assertThat(new File(WS + "install/taUn/2.0")).doesNotExist();
        assertThat(field(versions(appId), v -> v.get("version"))).containsExactly("1.0");
    }

    @Test
    void uninstallRefusesEnabledVersionOfActiveAppAndSwitchesAfterRemovingIt() throws Exception {
        String appId = appIdOf(install("taUnR", "1.0", packageYml("taUnR", "1.0"), scripts("taUnR", "1.0")));
        String v1 = (String) installed("taUnR", "1.0").get("id");
        String v2 = (String) install("taUnR", "2.0", packageYml("taUnR", "2.0"), scripts("taUnR", "2.0")).get("id");
        put("/app/updateStatus?status=1&appId=" + appId);
        assertThat(code(post("/appVersion/uninstallApp?versionId=" + v1))).isEqualTo(10013);
        assertThat(versions(appId)).hasSize(2);

        put("/app/updateStatus?status=0&appId=" + appId);
        assertThat(code(post("/appVersion/uninstallApp?versionId=" + v1))).isEqualTo(200);
        assertThat(field(versions(appId), v -> v.get("version") + "/" + v.get("isEnabled"))).containsExactly("2.0/1");
        assertThat(marks("taUnR")).endsWith("uninstall 1.0", "switch 2.0");

        assertThat(code(post("/appVersion/uninstallApp?versionId=" + v2))).isEqualTo(200);
        assertThat(listed("taUnR")).isNull();
        assertThat(code(post("/appVersion/uninstallApp?versionId=" + v2))).isEqualTo(10004);
    }

    // ---- helpers

    /** Every script of packageYml; each appends "operation version" to the app's marks file. */
    static Map<String, String> scripts(String name, String version) {
        Map<String, String> scripts = new LinkedHashMap<>();
        for (String op : new String[] {"install", "uninstall", "start", "stop", "restart", "enable", "disable", "status", "switch"}) {
            scripts.put(op + ".sh", "echo '" + op + " " + version + "' >> " + mark(name));
        }
        return scripts;
    }

    static File mark(String name) {
        return new File(PKGS, "marks/" + name + ".log");
    }

    static List<String> marks(String name) {
        return mark(name).isFile() ? FileUtil.readLines(mark(name), StandardCharsets.UTF_8) : new ArrayList<>();
    }

    /** Installs a package from a path on the cabinet and waits until the version is installed. */
    Map<?, ?> install(String name, String version, String yml, Map<String, String> scripts) throws Exception {
        File app = makeApp(PKGS, name, version, yml, scripts);
        assertThat(code(post("/app/saveServerApp?path=" + app.getPath()))).isEqualTo(200);
        awaitInstalled(PKGS, app.getName());
        Map<?, ?> installed = installed(name, version);
        assertThat(installed).isNotNull();
        return installed;
    }

    void awaitInstalled(File dir, String file) throws InterruptedException {
        await(() -> Integer.valueOf(2).equals(serverApps(dir).get(file)));
    }

    /** Package file name to its installed state, as /app/getServerApp lists them. */
    Map<Object, Object> serverApps(File dir) {
        Map<?, ?> body = rest.getForObject("/app/getServerApp?path=" + dir.getPath(), Map.class);
        return ((List<?>) body.get("data")).stream().map(m -> (Map<?, ?>) m)
                .collect(Collectors.toMap(m -> m.get("appName"), m -> m.get("isInstalled")));
    }

    Map<?, ?> upload(File app) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new FileSystemResource(app));
        return rest.postForObject("/app/uploadApp", form, Map.class);
    }

    Map<?, ?> installed(String name, String version) {
        Map<?, ?> app = listed(name);
        return app == null ? null : versions(app.get("id")).stream()
                .filter(v -> version.equals(v.get("version")) && Integer.valueOf(2).equals(v.get("isInstalled"))).findFirst().orElse(null);
    }

    Map<?, ?> listed(String name) {
        return list("name=" + name + "&pageNum=1&pageSize=50").stream().map(a -> (Map<?, ?>) a)
                .filter(a -> name.equals(a.get("name"))).findFirst().orElse(null);
    }

    List<?> list(String query) {
        return (List<?>) rest.postForObject("/app/getAppList?isInstalled=1&" + query, null, Map.class).get("data");
    }

    List<Map<?, ?>> versions(Object appId, String... more) {
        Map<?, ?> body = rest.postForObject("/appVersion/getVersionList?tableType=1&appId=" + appId + String.join("", more), null, Map.class);
        return ((List<?>) body.get("data")).stream().map(v -> (Map<?, ?>) v).collect(Collectors.toList());
    }

    String log(String query) {
        return (String) rest.getForObject("/app/getInstallLog?appName=taLog&" + query, Map.class).get("data");
    }

    Map<?, ?> post(String url) {
        return rest.postForObject(url, null, Map.class);
    }

    Map<?, ?> put(String url) {
        return rest.exchange(url, HttpMethod.PUT, null, Map.class).getBody();
    }

    Integer openStatus(String appId) {
        return appMapper.selectById(Long.valueOf(appId)).getOpenStatus();
    }

    static String appIdOf(Map<?, ?> version) {
        return (String) version.get("appId");
    }

    static Object code(Map<?, ?> body) {
        return body.get("code");
    }

    static List<Object> field(List<Map<?, ?>> rows, Function<Map<?, ?>, Object> f) {
        return rows.stream().map(f).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static List<Object> objects(Object list) {
        return (List<Object>) list;
    }

    static Map<?, ?> only(List<?> list) {
        assertThat(list).hasSize(1);
        return (Map<?, ?>) list.get(0);
    }

    static List<Object> names(List<?> apps) {
        return apps.stream().map(a -> ((Map<?, ?>) a).get("name")).collect(Collectors.toList());
    }
}
