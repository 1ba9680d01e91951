/*
 * Tests the robot_ops self-upgrade upload, its status flag and the reboot endpoint. The server's
 * OS commands append lines to the CALLS log, so each test notes the log size first and looks only
 * at lines added after that offset, keeping earlier tests' calls from counting. Uploaded packages
 * are small shell scripts whose marker file or exit code shows that the server ran them.
 */
package cn.galritra.ops_server;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;

/** Y4 self-upgrade upload, Y5 its state, Y6 reboot; the OS commands are the stubs/bin stand-ins. */
class SysConfigUpgradeTest extends OpsTestBase {

    static final File CALLS = new File(System.getenv().getOrDefault("OPS_STUB_LOG", "/tmp/ops-stubs/calls.log"));

    static long callsSize() {
        // A missing file has length 0, so the first offset is 0.
        return CALLS.length();
    }

    static boolean calledSince(long offset, String line) {
        String calls = CALLS.isFile() ? FileUtil.readUtf8String(CALLS) : "";
        // The offset is capped at the text length so a shorter log gives an empty tail instead of
        // an exception; the appended newline means the text must end a line.
        return calls.substring((int) Math.min(offset, calls.length())).contains(line + "\n");
    }

    private Map<?, ?> upload(String name, String body) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Overriding getFilename sends the part with a file name, which the server checks against
        // the package name rules.
        form.add("file", new ByteArrayResource(body.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return rest.postForObject("/sysConfig/uploadRobot", form, Map.class);
    }

    private Object uploadStatus() {
        return rest.getForObject("/sysConfig/getUploadStatus", Map.class).get("data");
    }

    @Test
    void uploadRobotRunsShOrRunPackageThenRestartsRobotOps() throws Exception {
        File marker = new File(WS, "upgrade-ran").getAbsoluteFile();
        // Both accepted forms go through one loop; the .run form is run with the argument install,
        // so its marker reads "ran install".
        for (String name : new String[] {"robot_ops_7.0.1.sh", "robot_ops-7.0.1.run"}) {
            FileUtil.del(marker);
            long offset = callsSize();
            // much output on the error stream must not stall the package
            Map<?, ?> body = upload(name, "#!/bin/bash\nhead -c 100000 /dev/zero | tr '\\0' e >&2\necho \"ran $1\" > '" + marker + "'\n");
            assertThat(body.get("code")).as(name).isEqualTo(200);
            // The flag reads false while the upgrade is under way.
            assertThat(uploadStatus()).as("upgrade under way").isEqualTo(false);
            // Done once the script has written its marker and the server has logged the robot_ops
            // restart.
            await(() -> marker.isFile() && calledSince(offset, "systemctl restart robot_ops"));
            assertThat(FileUtil.readUtf8String(marker).trim()).isEqualTo(name.endsWith(".run") ? "ran install" : "ran");
        }
    }

    @Test
    void uploadRobotRefusesOtherPackageNames() {
        long offset = callsSize();
        for (String name : new String[] {"robot_ops.zip", "arcs-7.0.1.run", "robot_ops.sh.txt"}) {
            // Each refused name gives code 10018, saves no file and, checked after the loop, logs
            // no restart.
            assertThat(upload(name, "#!/bin/sh\nexit 0\n").get("code")).as(name).isEqualTo(10018);
            assertThat(new File(WS + "upload/" + name)).doesNotExist();
        }
        assertThat(calledSince(offset, "systemctl restart robot_ops")).isFalse();
    }

    @Test
    void uploadStatusReturnsToIdleWhenTheUpgradeFails() throws Exception {
        long offset = callsSize();
        // The script exits with 3, yet the server still restarts robot_ops and the flag returns to
        // true.
        assertThat(upload("robot_ops-7.0.2.run", "#!/bin/bash\nexit 3\n").get("code")).isEqualTo(200);
        await(() -> calledSince(offset, "systemctl restart robot_ops"));
        assertThat(uploadStatus()).isEqualTo(true);
    }

    @Test
    void rebootRunsReboot() throws Exception {
        long offset = callsSize();
        assertThat(rest.postForObject("/sysConfig/reboot", null, Map.class).get("code")).isEqualTo(200);
        // Checked at once without waiting, so reboot must be logged before the request returns.
        assertThat(calledSince(offset, "reboot")).isTrue();
    }
}
