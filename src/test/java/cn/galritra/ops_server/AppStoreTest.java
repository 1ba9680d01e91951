/*
 * Integration tests that drive the ops server's app-store endpoints over HTTP, using a store
 * folder the tests fill with generated packages and a websocket client that records pushed
 * messages. Each test gets a fresh Ws client in connect, builds packages with toStore or makeApp,
 * installs or downloads them, then checks the list endpoints or the pushed messages. Installs and
 * downloads finish asynchronously, so tests wait for the app's type "3" message (prompt) before
 * checking state. Messages queue from the moment of connection, and each until call consumes them
 * in arrival order. cleanUp closes the socket and deletes each stored copy recorded in added.
 */
package cn.galritra.ops_server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import cn.galritra.ops_server.common.component.Scheduler;
import cn.galritra.ops_server.common.config.properties.PlatformProperties;
import cn.hutool.core.io.FileUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.assertj.core.api.SoftAssertions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;

/** B1, B2, A13 (tableType 2), A3's isUpdate and W1: the app store stand-in's folder holds the tc* packages each test adds. */
class AppStoreTest extends OpsTestBase {

    /**
     * Packages copied here are what the store lists; the tests expect download URLs built from
     * these file names.
     */
    static final File STORE = new File(STUB_DATA, "store");
    static final File PK = new File(WS, "tc-packages").getAbsoluteFile(); // makeApp needs an absolute folder

    @Autowired
    PlatformProperties platform;

    @Autowired
    Scheduler scheduler;

    /**
     * Holds only the copies toStore puts in STORE; the packages built under PK are not recorded
     * here.
     */
    final List<File> added = new ArrayList<>();
    Ws ws;

    @BeforeEach
    void connect() throws Exception {
        // A new client per test keeps messages pushed during earlier tests out of the queue.
        ws = new Ws(port);
    }

    @AfterEach
    void cleanUp() throws Exception {
        ws.session.close();
        added.forEach(FileUtil::del);
    }

    @Test
    void onlineListMergesStoreAppsWithLocalOnes() throws Exception {
        // File times set the expected order: installed tcs1l comes first, then tcs1b (newest file
        // at now-40 s) ahead of tcs1a (newest at now-50 s).
        long now = System.currentTimeMillis();
        toStore("tcs1a", "1.0.0", 0, now - 60_000);
        toStore("tcs1a", "2.0.0", 0, now - 50_000);
        toStore("tcs1b", "1.0.0", 0, now - 40_000);
        // Installing 1.0.0 and then storing 1.1.0 is what should make tcs1l report newVersion
        // 1.1.0 and isUpdate 1.
        install(toStore("tcs1l", "1.0.0", 0, now - 90_000));
        toStore("tcs1l", "1.1.0", 0, now - 80_000);

        List<Map<String, Object>> online = list("/app/getOnlineAppList?name=tcs1&pageNum=1&pageSize=10");
        assertThat(online).extracting("name", "version", "newVersion", "isInstalled", "isUpdate").containsExactly(
                tuple("tcs1l", "1.0.0", "1.1.0", 2, 1), tuple("tcs1b", "1.0.0", "1.0.0", 0, 0), tuple("tcs1a", "2.0.0", "2.0.0", 0, 0));
        assertThat(online.get(2).get("url")).isEqualTo("http://127.0.0.1:8020/files/tcs1a-2.0.0.app");
        // With page size 1, page 2 is the second entry of the order above, tcs1b.
        assertThat(list("/app/getAppList?isInstalled=0&name=tcs1&pageNum=2&pageSize=1")).extracting("name").containsExactly("tcs1b");
    }

    @Test
    void onlineListFiltersByType() throws Exception {
        // The pluginType 5 package should be dropped from both endpoints, so the expected total is
        // 2, not 3.
        toStore("tcs2s", "1.0.0", 0, 0);
        toStore("tcs2c", "1.0.0", 1, 0);
        toStore("tcs2p", "1.0.0", 5, 0);
        // Soft assertions let both endpoints be checked and every failure be reported together.
        SoftAssertions soft = new SoftAssertions();
        for (String path : new String[] {"/app/getOnlineAppList?", "/app/getAppList?isInstalled=0&"}) {
            Map<?, ?> all = post(path + "name=tcs2&pageNum=1&pageSize=10");
            soft.assertThat(names(all)).as(path + " APP type left out").containsExactlyInAnyOrder("tcs2s", "tcs2c");
            soft.assertThat(all.get("total")).as(path + " total").isEqualTo(2);
            Map<?, ?> control = post(path + "name=tcs2&pluginType=1&pageNum=1&pageSize=10");
            soft.assertThat(names(control)).as(path + " pluginType 1").containsExactly("tcs2c");
            soft.assertThat(control.get("total")).as(path + " pluginType 1 total").isEqualTo(1);
        }
        soft.assertAll();
    }

    @Test
    void unreachableStoreGivesAnEmptyList() {
        String store = platform.getApp_store();
        // Nothing listens on port 1, so each store request fails to connect; the endpoints should
        // still answer 200 with empty data.
        platform.setApp_store("http://127.0.0.1:1");
        try {
            for (String path : new String[] {"/app/getOnlineAppList?", "/app/getAppList?isInstalled=0&"}) {
                Map<?, ?> body = post(path + "pageNum=1&pageSize=10");
                assertThat(body.get("code")).isEqualTo(200);
                assertThat((List<?>) body.get("data")).isEmpty();
            }
        } finally {
            // Restored in finally because the autowired properties bean outlives this test and
            // later tests need the real store.
            platform.setApp_store(store);
        }
    }

    @Test
    void downloadAppFetchesThePackageAndInstallsIt() throws Exception {
        File app = toStore("tcd1", "1.0.0", 0, 0);
        // The reply only acknowledges the request; the actual download and install are reported
        // later over the websocket.
        assertThat(download("tcd1", "1.0.0", 1).get("data")).isEqualTo("安装发起成功");
        List<Map<String, Object>> got = ws.until(prompt("tcd1"));
        assertThat(got.get(got.size() - 1)).containsEntry("status", 200);
        // Jackson reads a JSON number with a fraction into a Map as Double and a whole number as
        // Integer, so progress is compared with Double 100 and status with Integer 1.
        assertThat(got).anyMatch(m -> "0".equals(m.get("type")) && "1.0.0".equals(m.get("appVersion"))
                && Double.valueOf(100).equals(m.get("progress")) && Integer.valueOf(1).equals(m.get("status")));
        // Equal bytes show the whole package arrived; toStore's payload of 50,000 hex chunks (up
        // to 400,000 characters) makes the file large.
        assertThat(FileUtil.readBytes(new File(WS, "upload/tcd1-1.0.0.app"))).isEqualTo(FileUtil.readBytes(app));
        assertThat(new File(WS, "install/tcd1/1.0.0/install.sh")).exists();
    }

    @Test
    void downloadAppEnablesOnlyWithIsUseAndReportsFailures() throws Exception {
        for (String v : new String[] {"1.0.0", "2.0.0", "3.0.0"}) {
            toStore("tcd2", v, 0, 0);
        }
        // With isUse 0, installing 1.0.0 and then 2.0.0 should leave 1.0.0 as the version shown in
        // the installed list.
        download("tcd2", "1.0.0", 0);
        assertThat(promptStatus("tcd2")).isEqualTo(200);
        download("tcd2", "2.0.0", 0);
        assertThat(promptStatus("tcd2")).isEqualTo(200);
        assertThat(list("/app/getAppList?isInstalled=1&name=tcd2&pageNum=1&pageSize=10")).extracting("version").containsExactly("1.0.0");
        // With isUse 1, 3.0.0 should become the version shown; downloading the already present
        // 2.0.0 afterwards is expected to fail with 10001.
        download("tcd2", "3.0.0", 1);
        assertThat(promptStatus("tcd2")).isEqualTo(200);
        assertThat(list("/app/getAppList?isInstalled=1&name=tcd2&pageNum=1&pageSize=10")).extracting("version").containsExactly("3.0.0");
        download("tcd2", "2.0.0", 1);
        assertThat(promptStatus("tcd2")).as("VERSION_EXISTS").isEqualTo(10001);

        toStore("tcdx", "1.0.0", 0, 0);
        // The package is in the store, but the URL points at port 1, so the download itself fails.
        rest.postForObject("/appVersion/downloadApp", ImmutableMap.of("url", "http://127.0.0.1:1/files/tcdx-1.0.0.app",
                "appName", "tcdx", "version", "1.0.0", "isUse", 1), Map.class);
        assertThat(promptStatus("tcdx")).as("DOWNLOAD_URL_ERROR").isEqualTo(10010);
        assertThat(list("/app/getOnlineAppList?name=tcdx&pageNum=1&pageSize=10")).extracting("isInstalled")
                .as("a failed download no longer shows as installing").containsExactly(0);
        download("tcdy", "1.0.0", 1); // not in the store: every range answers 404
        assertThat(promptStatus("tcdy")).as("DOWNLOAD_URL_ERROR").isEqualTo(10010);
    }

    @Test
    void versionListMergesStoreVersionsWithLocalState() throws Exception {
        toStore("tcv", "1.0.0", 0, 0);
        // The expected order is 10.0.0, 9.0.0, 1.0.0, which is numeric; a plain string sort would
        // put 9.0.0 first.
        toStore("tcv", "10.0.0", 0, 0);
        install(toStore("tcv", "9.0.0", 0, 0));
        List<Map<String, Object>> versions = list("/appVersion/getVersionList?appName=tcv&tableType=2&pluginType=0");
        assertThat(versions).extracting("version", "isInstalled", "isEnabled", "url").containsExactly(
                tuple("10.0.0", 0, 0, "http://127.0.0.1:8020/files/tcv-10.0.0.app"),
                tuple("9.0.0", 2, 1, "http://127.0.0.1:8020/files/tcv-9.0.0.app"),
                tuple("1.0.0", 0, 0, "http://127.0.0.1:8020/files/tcv-1.0.0.app"));
    }

    @Test
    void versionListFindsTheAppById() throws Exception {
        toStore("tcv2", "2.0.0", 0, 0);
        install(toStore("tcv2", "1.0.0", 0, 0));
        // The id comes from the installed list so the version list can be queried by appId instead
        // of appName.
        Object appId = list("/app/getAppList?isInstalled=1&name=tcv2&pageNum=1&pageSize=10").get(0).get("id");
        assertThat(list("/appVersion/getVersionList?appId=" + appId + "&tableType=2&pluginType=0"))
                .extracting("version", "isInstalled").containsExactly(tuple("2.0.0", 0), tuple("1.0.0", 2));
    }

    @Test
    void installedListMarksAppsTheStoreHasNewer() throws Exception {
        for (String[] app : new String[][] {{"tcua", "1.5.0"}, {"tcub", "1.0.0"}, {"tcuc", "2.0.0"}, {"tcud", "1.0.0.1"}}) {
            install(toStore(app[0], "1.0.0", 0, 0));
            toStore(app[0], app[1], 0, 0);
        }
        assertThat(list("/app/getAppList?isInstalled=1&isUpdate=1&name=tcu&pageNum=1&pageSize=10"))
                .extracting("name", "version", "newVersion", "isUpdate")
                .containsExactlyInAnyOrder(tuple("tcua", "1.0.0", "1.5.0", 1), tuple("tcuc", "1.0.0", "2.0.0", 1), tuple("tcud", "1.0.0", "1.0.0.1", 1));
        assertThat(list("/app/getAppList?isInstalled=1&isUpdate=0&name=tcu&pageNum=1&pageSize=10")).extracting("name").containsExactly("tcub");
        // Three apps match; with page size 2, page 2 holds only the last of them.
        assertThat(list("/app/getAppList?isInstalled=1&isUpdate=1&name=tcu&pageNum=2&pageSize=2"))
                .as("second page, holding tcua").extracting("name", "isUpdate").containsExactly(tuple("tcua", 1));
    }

    @Test
    void websocketClientReceivesInstallProgressScriptOutputAndPrompt() throws Exception {
        // install.sh prints a line, so an output message (type "2") carrying that text is expected
        // before the progress and prompt messages.
        upload(makeApp(PK, "tcw", "1.0.0", packageYml("tcw", "1.0.0"), ImmutableMap.of("install.sh", "echo tc-w1-output", "uninstall.sh", "true")));
        List<Map<String, Object>> got = ws.until(prompt("tcw"));
        // contains rather than containsExactly, because other messages may arrive between the
        // expected ones.
        assertThat(got).extracting(m -> tuple(m.get("type"), m.get("appName"), m.get("appVersion"), m.get("progress"), m.get("status"), m.get("message"))).contains(
                tuple("2", "tcw", null, null, 1, "tc-w1-output"),
                tuple("0", "tcw", "1.0.0", 100.0, 1, null),
                tuple("3", "tcw", null, null, 200, null));
    }

    @Test
    void runningStatusOfEnabledAppsIsPushed() throws Exception {
        Map<String, String> scripts = new LinkedHashMap<>();
        for (String s : new String[] {"install", "uninstall", "enable", "restart"}) {
            scripts.put(s + ".sh", "true");
        }
        // The status script's output is what the pushed statusValues entry should carry.
        scripts.put("status.sh", "echo tc-running");
        install(makeApp(PK, "tcr", "1.0.0", packageYml("tcr", "1.0.0"), scripts));
        String id = (String) list("/app/getAppList?isInstalled=1&name=tcr&pageNum=1&pageSize=10").get(0).get("id");
        // The app is enabled and restarted before the scheduler is started, so its running status
        // is reported on the next push.
        rest.put("/app/updateStatus?appId=" + id + "&status=1", null);
        rest.getForObject("/app/restartArcs?appId=" + id, Map.class);
        scheduler.startScheduledTask();
        // Waits for a type "1" message whose statusValues hold this app's id with the text
        // status.sh printed.
        ws.until(m -> "1".equals(m.get("type")) && ((List<?>) m.get("statusValues")).contains(ImmutableMap.of("id", id, "status", "tc-running")));
    }

    // ---- helpers

    /** An app package put in the store with the given pluginType and file time (0: now); removed after the test. */
    File toStore(String name, String version, int pluginType, long time) {
        // The payload starts with "# ", so payload.sh is a single shell comment line.
        StringBuilder payload = new StringBuilder("# ");
        // Seeding with the version's hash gives the same bytes for the same version on every run
        // and different bytes for different versions.
        Random random = new Random(version.hashCode());
        for (int i = 0; i < 50_000; i++) {
            payload.append(Integer.toHexString(random.nextInt()));
        }
        Map<String, String> scripts = new LinkedHashMap<>();
        for (String s : new String[] {"install", "uninstall", "start", "stop", "restart", "enable", "disable", "status", "switch"}) {
            scripts.put(s + ".sh", "echo " + s);
        }
        scripts.put("payload.sh", payload.toString());
        // Relies on packageYml producing the text "pluginType: 0"; if it did not, replace would
        // change nothing and the package would keep its default type.
        File app = makeApp(PK, name, version, packageYml(name, version).replace("pluginType: 0", "pluginType: " + pluginType), scripts);
        // Overwrites any copy left in the store with the same file name.
        File stored = FileUtil.copy(app, new File(STORE, app.getName()), true);
        // A time of 0 means the file gets the current time.
        stored.setLastModified(time == 0 ? System.currentTimeMillis() : time);
        added.add(stored);
        return stored;
    }

    /** Installs a package through POST /app/uploadApp and waits for its prompt. */
    void install(File app) throws Exception {
        upload(app);
        // The app name is the file name up to the first '-', e.g. "tcs1l-1.0.0.app" gives "tcs1l",
        // so app names here must not contain '-'.
        assertThat(promptStatus(app.getName().substring(0, app.getName().indexOf('-')))).isEqualTo(200);
    }

    void upload(File app) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new FileSystemResource(app));
        // Sent as a multipart form with the package as its "file" part.
        assertThat(post("/app/uploadApp", form).get("code")).isEqualTo(200);
    }

    /** The status of the next prompt pushed for the app. */
    Object promptStatus(String app) throws Exception {
        List<Map<String, Object>> got = ws.until(prompt(app));
        // The last message is the matching prompt; the earlier ones are consumed and dropped.
        return got.get(got.size() - 1).get("status");
    }

    Map<?, ?> download(String name, String version, int isUse) {
        // The URL follows the same name-version.app pattern toStore uses for stored file names.
        return rest.postForObject("/appVersion/downloadApp", ImmutableMap.of("url", "http://127.0.0.1:8020/files/" + name + "-" + version + ".app",
                "appName", name, "version", version, "isUse", isUse), Map.class);
    }

    Map<?, ?> post(String path) {
        return post(path, null);
    }

    Map<?, ?> post(String path, Object body) {
        return rest.postForObject(path, body, Map.class);
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String path) {
        Map<?, ?> body = post(path);
        // The failure message includes the whole body, so an error code shows the server's reply.
        assertThat(body.get("code")).as(path + " " + body).isEqualTo(200);
        return (List<Map<String, Object>>) body.get("data");
    }

    static List<Object> names(Map<?, ?> body) {
        return ((List<?>) body.get("data")).stream().map(m -> ((Map<?, ?>) m).get("name")).collect(Collectors.toList());
    }

    static Predicate<Map<String, Object>> prompt(String app) {
        // Pushed types arrive as strings, so "3" is compared as text.
        return m -> "3".equals(m.get("type")) && app.equals(m.get("appName"));
    }

    /** A client on the push channel 10001, keeping each message parsed from JSON. */
    static class Ws extends Endpoint {
        /**
         * The container delivers messages on its own thread; the blocking queue hands them to the
         * test thread.
         */
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        final Session session;

        Ws(int port) throws Exception {
            // Connecting calls onOpen, which registers the handler that fills texts.
            session = ContainerProvider.getWebSocketContainer().connectToServer(this,
                    ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/websocket/10001"));
        }

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(String.class, texts::add);
        }

        /** The messages received up to and including the first that matches, within 30 s. */
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> until(Predicate<Map<String, Object>> last) throws Exception {
            List<Map<String, Object>> got = new ArrayList<>();
            // One deadline covers the whole call, so each poll waits only for the time left; once
            // it has passed, poll returns null at once if the queue is empty.
            long end = System.currentTimeMillis() + 30_000;
            for (String text; (text = texts.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                got.add(new ObjectMapper().readValue(text, Map.class));
                if (last.test(got.get(got.size() - 1))) {
                    return got;
                }
            }
            // Listing the messages received helps show why no match came in time.
            throw new AssertionError("no matching message in 30 s; got " + got);
        }
    }
}
