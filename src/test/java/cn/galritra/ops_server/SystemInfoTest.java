/*
 * Checks that the config and system info endpoints report the robot_ops version from
 * /etc/default/robot_ops, that the plugin type enum has the expected entries, and that the package
 * folder URLs are listed.
 */
package cn.galritra.ops_server;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.io.FileUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SystemInfoTest extends OpsTestBase {

    private static String robotOpsVersion() {
        // Takes the first VERSION= line; get() throws if there is none, so the test fails instead
        // of comparing with null.
        return FileUtil.readLines("/etc/default/robot_ops", StandardCharsets.UTF_8).stream()
                .filter(line -> line.startsWith("VERSION=")).findFirst().get().substring("VERSION=".length());
    }

    @Test
    void sysConfigGivesVersionAndUpdateTimeOfRobotOps() {
        Map<?, ?> data = (Map<?, ?>) rest.getForObject("/sysConfig/getSysConfig", Map.class).get("data");
        assertThat(data.get("version")).isEqualTo(robotOpsVersion());
        assertThat(data.get("updateTime")).isNotNull();
    }

    @Test
    void systemInfoFallsBackToRobotOpsVersionAndDefaultInterfaceVersion() {
        Map<?, ?> data = (Map<?, ?>) rest.getForObject("/sysConfig/systemInfo", Map.class).get("data");
        assertThat(data.get("software_version")).isEqualTo(robotOpsVersion());
        // The interface version falls back to "1.0".
        assertThat(data.get("interface_version")).isEqualTo("1.0");
    }

    @Test
    void enumListsThePluginTypes() {
        List<Object> types = rest.getForObject("/app/getEnum", List.class);
        // Six plugin types, where the entry at index 2 has code 2 and value ARCS.
        assertThat(types).hasSize(6);
        assertThat((Map<String, Object>) types.get(2)).containsEntry("code", 2).containsEntry("value", "ARCS");
    }

    @Test
    void serverUrlListsTheConfiguredPackageFolders() {
        List<Object> urls = (List<Object>) rest.getForObject("/app/getServerUrl", Map.class).get("data");
        // An absolute path from the working directory plus WS and apps/, trailing slash included.
        assertThat(urls).contains(System.getProperty("user.dir") + "/" + WS + "apps/");
    }
}
