/*
 * Runs ARCS version management end to end against the running server. Each test writes a bash
 * installer into /tmp and asks the server over HTTP to install, switch, uninstall or delete it. It
 * then checks the answer codes, the version list, the folders under /opt/arcs and the ARCS config
 * file. installer records every version it creates in added, and cleanUp uses that list to delete
 * folders, installers and rows, writes the saved config back and re-enables only the row matching
 * it. Installs run asynchronously, so they are awaited by polling the list or the status endpoint
 * through await.
 */
package cn.galritra.ops_server;

import static org.assertj.core.api.Assertions.assertThat;

import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppVersionsMapper;
import cn.hutool.core.io.FileUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * ARCS versions: P2-P6 (/api/version, /api/app) and A6, A14-A16 for ARCS. Each test installs its
 * own 7.x.y versions with an installer in /tmp and removes them, /etc/default/arcs and the enabled
 * row put back, afterwards.
 */
class ArcsVersionTest extends OpsTestBase {

    /**
     * Read in remember and written back in cleanUp, because a successful switch changes its
     * content to VERSION=<v>, as assertSwitchedTo checks.
     */
    static final File ARCS_CONFIG = StartRulesTest.ARCS_CONFIG;

    @Autowired
    AppMapper appMapper;
    @Autowired
    AppVersionsMapper versionsMapper;

    /**
     * Config text from before the test; cleanUp also derives the version to re-enable from this
     * saved text rather than from the file.
     */
    private String arcsConfig;
    /**
     * Versions this test created. installer adds to it before writing the script, so cleanUp
     * covers versions whose install succeeded, failed or was refused.
     */
    private final List<String> added = new ArrayList<>();

    @BeforeEach
    void remember() {
        arcsConfig = FileUtil.readUtf8String(ARCS_CONFIG);
    }

    @AfterEach
    void cleanUp() {
        // Runs after every test, including failed ones, so the config file never keeps a version a
        // test switched to.
        FileUtil.writeUtf8String(arcsConfig, ARCS_CONFIG);
        for (String v : added) {
            // Each created version can leave three traces: the folder its script made, the
            // installer in /tmp and its version row. All three are removed here, though a refused
            // install may have left none of them.
            FileUtil.del("/opt/arcs/" + v);
            FileUtil.del("/tmp/arcs-" + v + ".run");
            versionsMapper.delete(new QueryWrapper<AppVersions>().eq("version", v));
        }
        // Switch tests move is_enabled to another row, so every ARCS row is cleared first. Then
        // only the row whose version matches the saved config is set back to 1.
        Long arcsId = arcsApp().getId();
        versionsMapper.update(null, new UpdateWrapper<AppVersions>().eq("app_id", arcsId).set("is_enabled", 0));
        versionsMapper.update(null, new UpdateWrapper<AppVersions>().eq("app_id", arcsId)
                .eq("version", StartRulesTest.current(arcsConfig)).set("is_enabled", 1));
    }

    private App arcsApp() {
        // Looked up by name, so it still finds ARCS after firstArcsIsInstalledFromFile reinserts
        // the row.
        return appMapper.selectOne(new QueryWrapper<App>().eq("name", "ARCS"));
    }

    /** Writes /tmp/arcs-v.run: it makes /opt/arcs/v with VERSION and a setup.sh like the device's. */
    private String installer(String v, boolean setupWorks, String extra) {
        added.add(v);
        // The script creates /opt/arcs/<v>, writes VERSION and writes a setup.sh. With setupWorks,
        // that setup.sh turns the argument install into the line VERSION=<v> in /etc/default/arcs
        // and exits 0; otherwise it always exits 1. extra runs last: "exit 1" fails the installer
        // after the folder exists, and "sleep 3" keeps it running. For v 7.2.0 a switch yields
        // VERSION=7.2.0.
        String run = "#!/bin/bash\nd=/opt/arcs/" + v + "\nmkdir -p $d\necho " + v + " > $d/VERSION\n"
                + "cat > $d/setup.sh <<'EOF'\n#!/bin/sh\n"
                + (setupWorks ? "[ \"$1\" = install ] && echo \"VERSION=$(cat \"$(dirname \"$0\")/VERSION\")\" > /etc/default/arcs\nexit 0\n" : "exit 1\n")
                + "EOF\nchmod +x $d/setup.sh\n" + extra;
        FileUtil.writeUtf8String(run, "/tmp/arcs-" + v + ".run");
        // Only the bare file name goes to the server, which must find the installer in /tmp
        // itself; installRefusesBadFilesAndReportsFailedInstall relies on this.
        return "arcs-" + v + ".run";
    }

    /** Installs v through P3 and answers its version id. */
    private String install(String v, boolean setupWorks) throws InterruptedException {
        // The installer name fills {f}. A 200 here only means the install started, so the list is
        // polled until the version appears, for at most 30 s.
        Map<?, ?> body = post("/api/version/install?appName=ARCS&fileName={f}", installer(v, setupWorks, ""));
        assertThat(body.get("code")).isEqualTo(200);
        await(() -> listed(v) != null);
        // The list is queried again for the row id, which switchAppVersion and uninstallApp take
        // instead of the version text.
        return (String) listed(v).get("id");
    }

    private Map<?, ?> get(String url, Object... vars) {
        return rest.getForObject(url, Map.class, vars);
    }

    private Map<?, ?> post(String url, Object... vars) {
        // Posts with no body; every parameter travels in the query string, with vars filling the
        // template placeholders in order.
        return rest.postForObject(url, null, Map.class, vars);
    }

    private Map<?, ?> delete(String url, Object... vars) {
        // DELETE goes through exchange, and getBody yields the parsed answer map.
        return rest.exchange(url, HttpMethod.DELETE, null, Map.class, vars).getBody();
    }

    private List<Map<String, Object>> versions() {
        // A missing data field yields an empty list, so listed answers null instead of throwing.
        List<Map<String, Object>> data = (List<Map<String, Object>>) get("/api/version/list?appName=ARCS").get("data");
        return data == null ? Collections.emptyList() : data;
    }

    private Map<String, Object> listed(String v) {
        return versions().stream().filter(m -> v.equals(m.get("version"))).findFirst().orElse(null);
    }

    private Object enabled() {
        // With enable=1, data is a single map for the enabled version rather than a list; null
        // data means no version is enabled.
        Map<?, ?> data = (Map<?, ?>) get("/api/version/list?appName=ARCS&enable=1").get("data");
        return data == null ? null : data.get("version");
    }

    /**
     * Checks three effects of a successful switch: the config line setup.sh writes, the enabled
     * row, and a systemctl restart arcs recorded after callsBefore, the count taken before the
     * switch.
     */
    private void assertSwitchedTo(String v, long callsBefore) {
        assertThat(FileUtil.readUtf8String(ARCS_CONFIG).trim()).isEqualTo("VERSION=" + v);
        assertThat(enabled()).isEqualTo(v);
        assertThat(SysConfigUpgradeTest.calledSince(callsBefore, "systemctl restart arcs")).isTrue();
    }

    @Test
    void versionListHasInstalledArcsVersionsAndTheCurrentOne() {
        // The saved config's version must be listed with isInstalled 2 and isEnabled 1, and must
        // be the one enable=1 returns.
        String current = StartRulesTest.current(arcsConfig);
        assertThat(listed(current)).isNotNull().containsEntry("isInstalled", 2).containsEntry("isEnabled", 1);
        assertThat(enabled()).isEqualTo(current);
    }

    @Test
    void installRunsArcsInstallerFromTempFolderUntilInstalled() throws Exception {
        Map<?, ?> body = post("/api/version/install?appName=ARCS&fileName={f}", installer("7.1.0", true, ""));
        assertThat(body.get("code")).isEqualTo(200);
        // Polls the status by installer name until it reaches 2. The new row is then listed but
        // not enabled, and the VERSION file shows the script ran.
        await(() -> Objects.equals(2, ((Map<?, ?>) get("/api/version/status?fileName=arcs-7.1.0.run").get("data")).get("status")));
        assertThat(listed("7.1.0")).isNotNull().containsEntry("isEnabled", 0);
        assertThat(new File("/opt/arcs/7.1.0/VERSION")).exists();
    }

    @Test
    void installRefusesBadFilesAndReportsFailedInstall() throws Exception {
        // marker lies inside the folder the 7.1.8 script would touch, so its absence shows that no
        // refused request ran a script.
        File marker = new File("/opt/arcs/7.1.8/ran");
        installer("7.1.8", true, "touch " + marker + "\n");
        // The installer moves out of /tmp into /opt/arcs/7.1.8, so only a path escaping /tmp could
        // still reach it.
        FileUtil.move(new File("/tmp/arcs-7.1.8.run"), FileUtil.mkdir("/opt/arcs/7.1.8"), true);
        // Three refused names: one without a version, one whose file is not in /tmp, and a ../
        // path to the moved installer. Each must answer code 0.
        for (String name : new String[] {"arcs.run", "arcs-7.1.9.run", "../opt/arcs/7.1.8/arcs-7.1.8.run"}) {
            assertThat(post("/api/version/install?appName=ARCS&fileName={f}", name).get("code")).as(name).isEqualTo(0);
        }
        // Gives a wrongly started install a second to run before marker is checked.
        Thread.sleep(1000);
        assertThat(marker).doesNotExist();

        // This installer builds its folder and then exits 1, so the status ends at 3 and no row is
        // listed.
        post("/api/version/install?appName=ARCS&fileName={f}", installer("7.1.7", true, "exit 1\n"));
        await(() -> Objects.equals(3, ((Map<?, ?>) get("/api/version/status?fileName=arcs-7.1.7.run").get("data")).get("status")));
        assertThat(listed("7.1.7")).isNull();
    }

    @Test
    void installStartedWhileAnotherRunsEndsFailed() throws Exception {
        // 7.8.1 sleeps 3 s after its work, so 7.8.2 is requested while 7.8.1 still runs. Both
        // requests answer 200, but only the second ends at 3 and stays unlisted.
        assertThat(post("/api/version/install?appName=ARCS&fileName={f}", installer("7.8.1", true, "sleep 3\n")).get("code")).isEqualTo(200);
        assertThat(post("/api/version/install?appName=ARCS&fileName={f}", installer("7.8.2", true, "")).get("code")).isEqualTo(200);
        await(() -> Objects.equals(3, ((Map<?, ?>) get("/api/version/status?fileName=arcs-7.8.2.run").get("data")).get("status")));
        assertThat(listed("7.8.1")).isNotNull();
        assertThat(listed("7.8.2")).isNull();
    }

    @Test
    void switchMakesArcsVersionCurrentAndRestartsArcs() throws Exception {
        install("7.2.0", true);
        // Command count before the switch, so only restarts caused by the switch count.
        long calls = SysConfigUpgradeTest.callsSize();
        assertThat(post("/api/version/switch?appName=ARCS&version=7.2.0").get("code")).isEqualTo(200);
        assertSwitchedTo("7.2.0", calls);
    }

    @Test
    void switchAnswersFailureForUnknownVersionAndFailedSetup() throws Exception {
        String current = StartRulesTest.current(arcsConfig);
        // 7.2.9 was never installed, and 7.8.0 is installed but its setup.sh exits 1. Both
        // switches answer 0, and the enabled version stays the saved one.
        assertThat(post("/api/version/switch?appName=ARCS&version=7.2.9").get("code")).isEqualTo(0);
        install("7.8.0", false);
        assertThat(post("/api/version/switch?appName=ARCS&version=7.8.0").get("code")).isEqualTo(0);
        assertThat(enabled()).isEqualTo(current);
    }

    @Test
    void removeDeletesArcsVersion() throws Exception {
        install("7.3.0", true);
        assertThat(delete("/api/version/remove?appName=ARCS&version=7.3.0").get("code")).isEqualTo(200);
        assertThat(listed("7.3.0")).isNull();
        assertThat(new File("/opt/arcs/7.3.0")).doesNotExist();
    }

    @Test
    void switchAppVersionRunsSetupInstallAndRestartsArcs() throws Exception {
        // switchAppVersion takes the row id from install rather than the version text, and must
        // have the same three effects as /api/version/switch.
        String id = install("7.4.0", true);
        long calls = SysConfigUpgradeTest.callsSize();
        assertThat(post("/appVersion/switchAppVersion?versionId=" + id).get("code")).isEqualTo(200);
        assertSwitchedTo("7.4.0", calls);
    }

    @Test
    void switchAppVersionAnswersShellErrorWhenSetupFailsOrIsMissing() throws Exception {
        String current = StartRulesTest.current(arcsConfig);
        String id = install("7.4.1", false);
        // A failing setup.sh and then a deleted one both answer 10006, and the enabled version
        // never changes.
        assertThat(post("/appVersion/switchAppVersion?versionId=" + id).get("code")).isEqualTo(10006);
        FileUtil.del("/opt/arcs/7.4.1/setup.sh");
        assertThat(post("/appVersion/switchAppVersion?versionId=" + id).get("code")).isEqualTo(10006);
        assertThat(enabled()).isEqualTo(current);
    }

    @Test
    void uninstallRemovesArcsVersionThatIsNotEnabled() throws Exception {
        String id = install("7.5.0", true);
        // A version that was never enabled is uninstalled by id, and both its row and its folder
        // go.
        assertThat(post("/appVersion/uninstallApp?versionId=" + id).get("code")).isEqualTo(200);
        assertThat(listed("7.5.0")).isNull();
        assertThat(new File("/opt/arcs/7.5.0")).doesNotExist();
    }

    @Test
    void uninstallRefusesEnabledArcsVersion() throws Exception {
        String id = install("7.5.1", true);
        // Once switched to, the same version is refused with 10007 and its files stay.
        assertThat(post("/appVersion/switchAppVersion?versionId=" + id).get("code")).isEqualTo(200);
        assertThat(post("/appVersion/uninstallApp?versionId=" + id).get("code")).isEqualTo(10007);
        assertThat(new File("/opt/arcs/7.5.1/VERSION")).exists();
    }

    @Test
    void delVersionRemovesArcsFolderAndRow() throws Exception {
        install("7.6.0", true);
        String appId = String.valueOf(arcsApp().getId());
        // delVersion takes the version text plus the ARCS app id, and removes both the row and
        // /opt/arcs/7.6.0.
        assertThat(delete("/appVersion/delVersion?version=7.6.0&appId=" + appId).get("code")).isEqualTo(200);
        assertThat(listed("7.6.0")).isNull();
        assertThat(new File("/opt/arcs/7.6.0")).doesNotExist();
    }

    @Test
    void delVersionRefusesPathsOutsideArcsFolder() {
        // /opt/arcs/../arcs-7.6.9-probe resolves to this folder, beside /opt/arcs rather than
        // inside it. The request must answer 0 and leave the folder, and finally removes it either
        // way.
        File outside = FileUtil.mkdir("/opt/arcs-7.6.9-probe");
        try {
            String appId = String.valueOf(arcsApp().getId());
            assertThat(delete("/appVersion/delVersion?version=../arcs-7.6.9-probe&appId=" + appId).get("code")).isEqualTo(0);
            assertThat(outside).exists();
        } finally {
            FileUtil.del(outside);
        }
    }

    @Test
    void restartArcsRestartsTheArcsService() throws Exception {
        long calls = SysConfigUpgradeTest.callsSize();
        // The restart may happen after the answer, so the command record is polled rather than
        // checked once.
        assertThat(get("/app/restartArcs?appId=" + arcsApp().getId()).get("code")).isEqualTo(200);
        await(() -> SysConfigUpgradeTest.calledSince(calls, "systemctl restart arcs"));
    }

    @Test
    void appListShowsArcsAndInstallRefusesAnExistingApp() {
        Map<?, ?> body = get("/api/app/list?pageNum=1&pageSize=10");
        assertThat(body.get("code")).isEqualTo(200);
        List<Map<?, ?>> apps = (List<Map<?, ?>>) body.get("data");
        // The list must leave out the server's own robot_ops entry and show ARCS with the saved
        // config's version.
        assertThat(apps).noneMatch(a -> "robot_ops".equals(a.get("name")))
                .anyMatch(a -> "ARCS".equals(a.get("name")) && StartRulesTest.current(arcsConfig).equals(a.get("version")));
        // Installing an app that already exists is refused before the installer runs, so no 7.7.0
        // folder appears.
        assertThat(post("/api/app/install?appName=ARCS&fileName={f}", installer("7.7.0", true, "")).get("code")).isEqualTo(0);
        assertThat(new File("/opt/arcs/7.7.0")).doesNotExist();
    }

    @Test
    void appListCountsAllEnabledAppsAndShowsOnesWithoutEnabledVersion() {
        // An app row with no version rows at all; the fixed id lets finally delete exactly this
        // row.
        App app = App.builder().id(7_900_812L).name("tcAppNoVersion").status(1).pluginType(0).isRestart(0).build();
        appMapper.insert(app);
        try {
            Map<?, ?> page = get("/api/app/list?pageNum=1&pageSize=1");
            assertThat(page.get("code")).as(String.valueOf(page)).isEqualTo(200);
            assertThat((List<?>) page.get("data")).hasSize(1);
            // With pageSize 1 only one app comes back, but total must equal the size of a 1000-row
            // page, so apps without an enabled version are counted too.
            assertThat(((Number) page.get("total")).intValue()).isEqualTo(((List<?>) get("/api/app/list?pageNum=1&pageSize=1000").get("data")).size());
        } finally {
            appMapper.deleteById(app.getId());
        }
    }

    @Test
    void firstArcsIsInstalledFromFile() throws Exception {
        // Saves the ARCS row and all its version rows, then deletes them so the server sees no
        // ARCS app.
        App arcs = arcsApp();
        List<AppVersions> rows = versionsMapper.selectList(new QueryWrapper<AppVersions>().eq("app_id", arcs.getId()));
        appMapper.deleteById(arcs.getId());
        versionsMapper.delete(new QueryWrapper<AppVersions>().eq("app_id", arcs.getId()));
        try {
            // With no ARCS row, the same request that
            // appListShowsArcsAndInstallRefusesAnExistingApp sees refused must now succeed, and
            // the version must appear in the list.
            assertThat(post("/api/app/install?appName=ARCS&fileName={f}", installer("7.7.1", true, "")).get("code")).isEqualTo(200);
            await(() -> listed("7.7.1") != null);
        } finally {
            // The install may create ARCS rows with new ids, so every row named ARCS goes, with
            // its versions, before the saved rows are reinserted. This finally runs before
            // cleanUp, which needs arcsApp() to find a row.
            for (App app : appMapper.selectList(new QueryWrapper<App>().eq("name", "ARCS"))) {
                versionsMapper.delete(new QueryWrapper<AppVersions>().eq("app_id", app.getId()));
                appMapper.deleteById(app.getId());
            }
            appMapper.insert(arcs);
            rows.forEach(versionsMapper::insert);
        }
    }
}
