package cn.galritra.ops_server;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Starts the server once for all tests, on a work folder of its own under target/ws and with the
 * app store setting pointed at the stand-in. The stand-ins run before the tests (stubs/stand-ins.sh).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:sqlite:${user.dir}/" + OpsTestBase.WS + "robot_ops.db",
        "env.url.upload=${user.dir}/" + OpsTestBase.WS + "upload/",
        "env.url.install=${user.dir}/" + OpsTestBase.WS + "install/",
        "env.url.install_log=${user.dir}/" + OpsTestBase.WS + "log/",
        "env.url.apps=${user.dir}/" + OpsTestBase.WS + "apps/",
        "env.url.extensions=${user.dir}/" + OpsTestBase.WS + "extensions/",
        "env.url.shell=${user.dir}/" + OpsTestBase.WS + "shell/",
        "env.url.app_store=http://127.0.0.1:8020"})
public abstract class OpsTestBase {

    public static final String WS = "target/ws/";

    /** The stand-ins' folders: robot_web/ and store/. */
    public static final String STUB_DATA = System.getenv().getOrDefault("OPS_STUB_DATA", "/tmp/ops-stubs");

    static {
        FileUtil.del(new File(WS).getAbsoluteFile());
    }

    @Autowired
    protected TestRestTemplate rest;

    @LocalServerPort
    protected int port;

    /**
     * Builds an app package: a zip with the folder name-version holding package.yml and the given
     * scripts (file name to body), each run by sh.
     */
    public static File makeApp(File dir, String name, String version, String packageYml, Map<String, String> scripts) {
        File root = FileUtil.mkdir(new File(dir, "src-" + name + "-" + version + "/" + name + "-" + version).getAbsoluteFile());
        FileUtil.writeString(packageYml, new File(root, "package.yml"), StandardCharsets.UTF_8);
        scripts.forEach((file, body) -> FileUtil.writeString("#!/bin/sh\n" + body + "\n", new File(root, file), StandardCharsets.UTF_8));
        File app = new File(dir, name + "-" + version + ".app").getAbsoluteFile();
        ZipUtil.zip(root.getParent(), app.getPath(), false);
        return app;
    }

    /** package.yml with every key that installation requires and all script commands. */
    public static String packageYml(String name, String version) {
        return "package:\n  name: " + name + "\n  category: tool\n  version: " + version + "\n  icon: icon.png\n"
                + "  pluginType: 0\n  author: tester\n  labels: vision,demo\n  description:\n    brief: demo app\n"
                + "  displayName:\n    en: Demo " + name + "\n"
                + "install:\n  method:\n    sh: install.sh\nuninstall:\n  method:\n    sh: uninstall.sh\n"
                + "running_commands:\n  - start: start.sh\n  - stop: stop.sh\n  - restart: restart.sh\n"
                + "  - enable: enable.sh\n  - disable: disable.sh\n  - status: status.sh\n  - switch: switch.sh\n";
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 30 s");
        }
    }
}
