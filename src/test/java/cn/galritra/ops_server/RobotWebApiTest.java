package cn.galritra.ops_server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import cn.galritra.ops_server.common.utils.SystemUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.ZipUtil;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** P1, F1-F6 and L1: the robot's web stand-in answers from the files each test writes (tc* names; shared files put back). */
class RobotWebApiTest extends OpsTestBase {

    static final File WEB = new File(STUB_DATA, "robot_web");
    /**
     * Folder where uploads and firmware downloads are expected to land, as the saved paths
     * asserted below show.
     */
    static final File TMP = new File(SystemUtil.generatorTmpDir());

    /** Files this test wrote, with what to put back (null: delete). */
    final Map<File, byte[]> written = new LinkedHashMap<>();
    /**
     * Per-instance tag, nanoTime in base 36. It is fresh for each test because JUnit builds a new
     * instance per test method by default.
     */
    final String id = Long.toString(System.nanoTime(), 36);

    @AfterEach
    void putBack() {
        // Runs in the order files were first registered. null means the file did not exist before,
        // so it is deleted; anything else is written back as it was.
        written.forEach((file, old) -> {
            if (old == null) {
                FileUtil.del(file);
            } else {
                FileUtil.writeBytes(old, file);
            }
        });
    }

    @Test
    void uploadStoresTheFileInTheTempFolderWithProgress() throws Exception {
        String name = "tcp1-" + id + ".run";
        // 3,000,000 random bytes, compared byte for byte with the saved file afterwards.
        byte[] bytes = RandomUtil.randomBytes(3_000_000);
        // Registered with null, so the saved upload is deleted after the test.
        File saved = written(new File(TMP, name), null);
        // Pool thread count before the upload; the final await requires it to drop back, so the
        // upload's worker threads must end.
        long threads = poolThreads();
        Map<?, ?> answer = rest.postForObject("/api/file/upload", file(name, bytes), Map.class);
        // Upload progress is polled by file name until it reaches 100. Then bytesRead and
        // totalBytes must both be 3,000,000, and the answer's data must be the saved path.
        await(() -> Integer.valueOf(100).equals(at(uploadProgress(name), "progress")));
        assertThat(data(uploadProgress(name))).containsEntry("bytesRead", bytes.length).containsEntry("totalBytes", bytes.length)
                .containsEntry("failed", false);
        assertThat(saved).hasBinaryContent(bytes);
        assertThat((Map<String, Object>) answer).as("the upload's answer").isNotNull().containsEntry("code", 200).containsEntry("data", saved.getPath());
        await(() -> poolThreads() <= threads);
    }

    @Test
    void uploadRefusesNamesOutsideTheTempFolder() throws Exception {
        // ../ would put the file one folder above TMP. The upload must be recorded as failed, with
        // nothing written there.
        String name = "../tcp2-" + id + ".run";
        rest.postForObject("/api/file/upload", file(name, new byte[] {1, 2, 3}), Map.class);
        await(() -> at(uploadProgress(name), "failed") != null);
        assertThat(data(uploadProgress(name))).containsEntry("failed", true);
        assertThat(new File(TMP, name)).doesNotExist();
        // Asking progress for a name never uploaded answers code 0.
        assertThat(uploadProgress("tcp2-none-" + id).get("code")).isEqualTo(0);
    }

    @Test
    void firmwareVersionsAreFormattedAsXyz() {
        // Each number packs x.y.z as x*1,000,000 + y*1,000 + z: 1002003 gives 1.2.3, 12034005
        // gives 12.34.5 and 1000100 gives 1.0.100.
        write("versions.json", "{\"getJointFirmwareVersions\": [1002003, 12034005], \"getToolFirmwareVersion\": 1000100,"
                + " \"getPedestalFirmwareVersion\": 2001000, \"getSlaveBoardFirmwareVersion\": 3000001, \"getMasterBoardFirmwareVersion\": 4005006}");
        Map<?, ?> body = rest.getForObject("/api/firmware/version?appName=ARCS", Map.class);
        assertThat(data(body)).containsEntry("masterBoard", "4.5.6").containsEntry("slaveBoard", "3.0.1").containsEntry("pedestal", "2.1.0")
                .containsEntry("tool", "1.0.100").containsEntry("joint", Arrays.asList("1.2.3", "12.34.5"));
    }

    @Test
    void firmwareVersionFailsWhenTheRobotLacksANumber() {
        // The pedestal, slave and master board numbers are missing, so the whole answer fails with
        // code 0 and no data.
        write("versions.json", "{\"getJointFirmwareVersions\": [1002003], \"getToolFirmwareVersion\": 1000100}");
        Map<?, ?> body = rest.getForObject("/api/firmware/version?appName=ARCS", Map.class);
        assertThat(body.get("code")).isEqualTo(0);
        assertThat(body.get("data")).isNull();
    }

    @Test
    void firmwareListShowsTheRobotsCachedFiles() {
        write("cache/tcf2-" + id + "-2.1.0.firm", "firmware");
        Map<?, ?> body = rest.getForObject("/api/firmware/list?appName=ARCS", Map.class);
        // The 8-byte content gives size "8" as text, and version 2.1.0 matches the part of the
        // name just before .firm.
        assertThat((List<Map<?, ?>>) body.get("data")).filteredOn("name", "tcf2-" + id + "-2.1.0.firm")
                .extracting("version", "size", "downloadStatus", "fileType").containsExactly(tuple("2.1.0", "8", true, "Firmware"));
    }

    @Test
    void firmwareDownloadFetchesTheFileWithProgress() throws Exception {
        String name = "tcf3-" + id + ".firm";
        byte[] bytes = RandomUtil.randomBytes(1_000_000);
        // Registered before it is written, so the copy served from the store folder is removed
        // after the test.
        written(new File(STUB_DATA, "store/" + name), null);
        FileUtil.writeBytes(bytes, new File(STUB_DATA, "store/" + name));
        File saved = written(new File(TMP, name), null);
        // The URL goes in as a template variable, so it is encoded as a query value.
        rest.postForObject("/api/firmware/download?url={u}", null, Map.class, "http://127.0.0.1:8020/files/" + name);
        // Download progress uses the query with an empty type.
        await(() -> Integer.valueOf(100).equals(at(firmwareProgress(name, ""), "progress")));
        assertThat(data(firmwareProgress(name, ""))).containsEntry("failed", false).containsEntry("totalBytes", bytes.length);
        assertThat(saved).hasBinaryContent(bytes);
    }

    @Test
    void firmwareDownloadReportsAMissingFile() throws Exception {
        String name = "tcf3-none-" + id + ".firm";
        rest.postForEntity("/api/firmware/download?url={u}", null, Map.class, "http://127.0.0.1:8020/files/" + name);
        await(() -> Boolean.TRUE.equals(at(firmwareProgress(name, ""), "failed")));
        assertThat((String) data(firmwareProgress(name, "")).get("errorMessage")).contains(name);
        // The same name with type=3 asks about an install, which was never started, so it answers
        // 0.
        assertThat(firmwareProgress(name, "&type=3").get("code")).as("no install of that name").isEqualTo(0);
    }

    @Test
    void upgradableListLeavesOutTheWholeAndDisabledParts() {
        String name = "tcf4-" + id + ".firm";
        write("cache/" + name, "firmware");
        // Only joint1 and master_board may come back. The parents Robot and ControlBox are left
        // out, joint2 is disabled and tool has status 3.
        write("components.json", "[{\"name\": \"Robot\", \"disabled\": false, \"status\": 0, \"children\": ["
                + "{\"name\": \"joint1\", \"disabled\": false, \"status\": 0}, {\"name\": \"joint2\", \"disabled\": true, \"status\": 0},"
                + "{\"name\": \"tool\", \"disabled\": false, \"status\": 3}]},"
                + "{\"name\": \"ControlBox\", \"disabled\": false, \"status\": 0, \"children\": [{\"name\": \"master_board\", \"disabled\": false, \"status\": 1}]}]");
        assertThat(rest.postForObject("/api/firmware/upgradable-list?fileName=" + name, null, Map.class).get("data"))
                .isEqualTo(Arrays.asList("joint1", "master_board"));
        // A file missing from the robot's cache answers 0, with its name in message.
        Map<?, ?> missing = rest.postForObject("/api/firmware/upgradable-list?fileName=tcf4-none.firm", null, Map.class);
        assertThat(missing.get("code")).isEqualTo(0);
        assertThat((String) missing.get("message")).contains("tcf4-none.firm");
    }

    @Test
    void firmwareInstallRunsUntilDone() throws Exception {
        String name = "tcf5-" + id + ".firm";
        write("cache/" + name, "firmware");
        assertThat(install(name).get("code")).isEqualTo(200);
        // Install progress is read with type=3 and must reach 100 without failure.
        await(() -> Integer.valueOf(100).equals(at(firmwareProgress(name, "&type=3"), "progress")));
        assertThat(data(firmwareProgress(name, "&type=3"))).containsEntry("failed", false);
    }

    @Test
    void firmwareInstallReportsTheRobotsFailure() throws Exception {
        String name = "tcf5-" + id + ".firm";
        write("cache/" + name, "firmware");
        // The robot service reports the text of its fail file as the failure, which must come back
        // unchanged as errorMessage.
        write("fail", "tc joint 3 did not answer");
        assertThat(install(name).get("code")).isEqualTo(200);
        await(() -> Boolean.TRUE.equals(at(firmwareProgress(name, "&type=3"), "failed")));
        assertThat(data(firmwareProgress(name, "&type=3"))).containsEntry("errorMessage", "tc joint 3 did not answer");
        // Installing a file that is not in the cache answers 0 at once.
        assertThat(install("tcf5-none-" + id + ".firm").get("code")).as("a file the robot has not").isEqualTo(0);
    }

    @Test
    void rebootAsksTheRobotsWeb() {
        File log = new File(WEB, "reboots.log");
        // The reboot log is snapshotted before the request, so its earlier lines are written back
        // afterwards; the request must add exactly one line.
        written(log, log.exists() ? FileUtil.readBytes(log) : null);
        int before = log.exists() ? FileUtil.readUtf8Lines(log).size() : 0;
        assertThat(rest.getForObject("/api/firmware/reboot", Map.class).get("code")).isEqualTo(200);
        assertThat(FileUtil.readUtf8Lines(log)).hasSize(before + 1);
    }

    @Test
    void logsArePackedFollowedAndStreamed() throws Exception {
        String log = "tcl1-" + id + ".log";
        write("logs/" + log, "tc log line");
        // data is the name of the pack, which the robot service writes under WEB and which is
        // deleted after the test.
        String zip = (String) rest.getForObject("/api/log/download", Map.class).get("data");
        written(new File(WEB, zip), null);
        Map<String, String> body = ImmutableMap.of("fileName", zip);
        // percent arrives as a decimal number, so it is compared to Double 100.
        await(() -> Double.valueOf(100).equals(at(rest.postForObject("/api/log/progress", body, Map.class), "percent")));
        ResponseEntity<byte[]> file = rest.postForEntity("/api/log/download-log-file", body, byte[].class);
        assertThat(file.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The downloaded bytes are saved under WS, and the zip entry named after the log file must
        // hold the text written at the start.
        File got = written(new File(WS, zip).getAbsoluteFile(), null);
        FileUtil.writeBytes(file.getBody(), got);
        assertThat(ZipUtil.unzipFileBytes(got, StandardCharsets.UTF_8, log)).isEqualTo("tc log line".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void logProgressAndFileOfAnUnknownPackAnswerFailure() {
        Map<String, String> body = ImmutableMap.of("fileName", "tcl2-none-" + id + ".zip");
        // For an unknown pack, progress answers 0 and the file request does not return 200 OK.
        assertThat(rest.postForObject("/api/log/progress", body, Map.class).get("code")).isEqualTo(0);
        assertThat(rest.postForEntity("/api/log/download-log-file", body, byte[].class).getStatusCode()).isNotEqualTo(HttpStatus.OK);
    }

    // ---- helpers

    File written(File file, byte[] old) {
        // putIfAbsent keeps the first snapshot, so a later call for the same file cannot replace
        // the original contents with ones this test wrote.
        written.putIfAbsent(file, old);
        return file;
    }

    /** Writes a file of the robot's web stand-in, put back after the test. */
    void write(String path, String text) {
        File file = new File(WEB, path);
        // Snapshots the old contents, or null when the file is absent, before overwriting.
        written(file, file.exists() ? FileUtil.readBytes(file) : null);
        FileUtil.writeUtf8String(text, file);
    }

    static LinkedMultiValueMap<String, Object> file(String name, byte[] bytes) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A plain ByteArrayResource has no file name; overriding getFilename makes the part go out
        // as an uploaded file under that name.
        form.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return form;
    }

    Map<?, ?> uploadProgress(String name) {
        return rest.getForObject("/api/file/progress?fileName={n}", Map.class, name);
    }

    Map<?, ?> firmwareProgress(String name, String type) {
        // type is appended as raw query text, such as "" for downloads or "&type=3" for installs.
        return rest.getForObject("/api/firmware/progress?fileName={n}" + type, Map.class, name);
    }

    Map<?, ?> install(String name) {
        return rest.postForObject("/api/firmware/install?fileName={n}&appName=ARCS", null, Map.class, name);
    }

    /** Live threads of the plain pools (named pool-N-thread-M), such as the ones an upload runs in. */
    static long poolThreads() {
        // Counts threads whose names start with pool-, the default naming of executor pool
        // threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    static Object at(Map<?, ?> body, String key) {
        // Gives null while data is absent or not a map, so await conditions do not throw before
        // progress exists.
        return body.get("data") instanceof Map ? ((Map<?, ?>) body.get("data")).get(key) : null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(Map<?, ?> body) {
        // Fails with the whole body in the message unless code is 200.
        assertThat(body.get("code")).as(String.valueOf(body)).isEqualTo(200);
        return (Map<String, Object>) body.get("data");
    }
}
