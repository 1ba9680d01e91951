/*
 * Tests what SysConfigsService.initialization() does to the database when run again as a restart
 * would run it. Existing ARCS version rows stay, and the version named in /etc/default/arcs is
 * listed and enabled. A version row left at isInstalled 1 becomes 3, and the counter in sys config
 * row 1 rises by one. Tests rewrite the ARCS config and version folders on disk, so remember()
 * saves the config first and restore() puts disk and database back for the next test.
 */
package cn.galritra.ops_server;

import static org.assertj.core.api.Assertions.assertThat;

import cn.galritra.ops_server.app.entity.App;
import cn.galritra.ops_server.app.entity.AppVersions;
import cn.galritra.ops_server.app.mapper.AppMapper;
import cn.galritra.ops_server.app.mapper.AppVersionsMapper;
import cn.galritra.ops_server.app.mapper.SysConfigsMapper;
import cn.galritra.ops_server.app.service.SysConfigsService;
import cn.hutool.core.io.FileUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** S1: what a start does, played again by calling initialization() as a restart would. */
class StartRulesTest extends OpsTestBase {

    /**
     * Read before each test and rewritten after it, so the tests need write access to this system
     * path.
     */
    static final File ARCS_CONFIG = new File("/etc/default/arcs");

    @Autowired
    SysConfigsService sysConfigs;
    @Autowired
    SysConfigsMapper sysConfigsMapper;
    @Autowired
    AppMapper appMapper;
    @Autowired
    AppVersionsMapper versionsMapper;

    /**
     * Config text as it was before the test; restore() writes it back even when an assertion
     * failed midway.
     */
    private String arcsConfig;

    @BeforeEach
    void remember() {
        arcsConfig = FileUtil.readUtf8String(ARCS_CONFIG);
    }

    @AfterEach
    void restore() {
        FileUtil.writeUtf8String(arcsConfig, ARCS_CONFIG);
        FileUtil.del("/opt/arcs/7.8.1");
        // Runs last, after the file and folder are back, so the rerun syncs the version rows to
        // the original state rather than to 7.8.1.
        sysConfigs.initialization();
    }

    static String current(String config) {
        // Greedy .* with (?s) crosses newlines and keeps the last VERSION= value up to whitespace,
        // e.g. "A=1\nVERSION=7.8.0\n" gives "7.8.0"; with no VERSION= the text comes back whole.
        return config.replaceAll("(?s).*VERSION=([^\\s]+).*", "$1");
    }

    private List<Object> arcsVersions() {
        List<?> data = (List<?>) rest.getForObject("/api/version/list?appName=ARCS", Map.class).get("data");
        // A null data field counts as no versions, so the containsAll check on the snapshot still
        // runs.
        return data == null ? Collections.emptyList() : data.stream().map(v -> ((Map<?, ?>) v).get("version")).collect(Collectors.toList());
    }

    private Object enabledArcs() {
        // With enable=1 the data is read as a single map, not a list, and its version is taken
        // directly.
        return ((Map<?, ?>) rest.getForObject("/api/version/list?appName=ARCS&enable=1", Map.class).get("data")).get("version");
    }

    private int starts() {
        // isInitialized of row 1 serves as the start counter that each initialization() raises.
        return sysConfigsMapper.selectById(1).getIsInitialized();
    }

    @Test
    void restartKeepsRowsAndRecordsTheStart() {
        List<Object> before = arcsVersions();
        App ops = appMapper.selectById(10001);
        int starts = starts();
        sysConfigs.initialization();
        assertThat(arcsVersions()).containsAll(before).contains(current(arcsConfig));
        // An unchanged update time shows the restart left app 10001's row as it was.
        assertThat(appMapper.selectById(10001).getUpdateTime()).isEqualTo(ops.getUpdateTime());
        assertThat(starts()).isEqualTo(starts + 1);
        String opsVersion = current(FileUtil.readUtf8String("/etc/default/robot_ops"));
        // sysVersion must follow the VERSION= line of /etc/default/robot_ops.
        assertThat(sysConfigsMapper.selectById(1).getSysVersion()).isEqualTo(opsVersion);
    }

    @Test
    void restartMarksInterruptedInstallsFailed() {
        AppVersions row = AppVersions.builder().appId(10001L).version("7.8.0").packageType(1)
                .isInstalled(1).isEnabled(0).isDel(0).build();
        versionsMapper.insert(row);
        try {
            sysConfigs.initialization();
            assertThat(versionsMapper.selectById(row.getId()).getIsInstalled()).isEqualTo(3);
        } finally {
            // Deleted in finally so the extra row cannot reach other tests when the assertion
            // fails.
            versionsMapper.deleteById(row.getId());
        }
    }

    @Test
    void restartSyncsArcsVersionsWithTheOneNamedInArcsConfig() {
        // A folder holding a VERSION file plus a config naming it gives the sync a 7.8.1 version
        // to pick up.
        FileUtil.writeUtf8String("7.8.1\n", "/opt/arcs/7.8.1/VERSION");
        FileUtil.writeUtf8String("VERSION=7.8.1\n", ARCS_CONFIG);
        sysConfigs.initialization();
        assertThat(arcsVersions()).contains("7.8.1", current(arcsConfig));
        assertThat(enabledArcs()).isEqualTo("7.8.1");

        // Removing the folder and restoring the config must drop the 7.8.1 row and enable the
        // original version again.
        FileUtil.del("/opt/arcs/7.8.1");
        FileUtil.writeUtf8String(arcsConfig, ARCS_CONFIG);
        sysConfigs.initialization();
        assertThat(arcsVersions()).doesNotContain("7.8.1");
        assertThat(enabledArcs()).isEqualTo(current(arcsConfig));
    }
}
