# Stand-in for the robot's own web backend (port 8090, part of the device, not rebuilt here), for local runs/tests of the ops server.
# Usage: python3 stubs/robot_web.py <folder> [port]     (port default 8090, binds 127.0.0.1 only; Python 3.11 stdlib only)
#
# Every answer is computed from <folder>:
#   versions.json    {"getJointFirmwareVersions": [1002003, ...], "getToolFirmwareVersion": 1000100,
#                     "getPedestalFirmwareVersion": ..., "getSlaveBoardFirmwareVersion": ..., "getMasterBoardFirmwareVersion": ...}
#                    value returned as "data" by /api/common/remote for {"moduleName":"RobotState","functionNam":<key>}
#   components.json  component tree returned as "data" by /api/firmware, e.g.
#                    [{"name": "Robot", "disabled": false, "status": 0, "children": [{"name": "joint1", ...}]}]
#                    (passed through as is, so use only the fields FirmwareListBo has: name, disabled, status, children)
#   cache/           cached firmware files; one entry per file in /api/update/get-cache-software;
#                    /api/firmware and /api/firmware/update-firmware answer success=false for a "name" not in cache/
#   logs/            log files; /api/log/download packs them into <folder>/logs-<time>.zip (in a background thread)
#   fail             optional; if present, its text is the msg of a failed firmware install (read on each progress call)
# Written by the stub: <folder>/logs-*.zip, and one line per reboot request in <folder>/reboots.log.
# Replies: JSON {"success": bool, "message": str, "data": ...} (the ops server's ScopeResBo), HTTP 200 (404 for an unknown
# path or log file); /api/log/download-log-file streams the zip. Params: query string + JSON/form body; GET and POST alike.
import json, os, re, shutil, sys, threading, time, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

if len(sys.argv) < 2:
    sys.exit("usage: python3 robot_web.py <folder> [port]")
FOLDER = os.path.abspath(sys.argv[1])
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8090
STEP = 25                      # firmware-process: percent added per call
lock = threading.Lock()
installs = {}                  # firmware name -> {"number", "status", "endTag", "msg", "fileList"}
packs = {}                     # zip name -> {"total", "processed", "thread"}


def res(success, data=None, message=""):      # the ScopeResBo shape
    return {"success": success, "message": message, "data": data}


def read_json(name):
    with open(os.path.join(FOLDER, name), encoding="utf-8") as f:
        return json.load(f)


def plain_name(name):           # a bare file name (no folders), or None
    name = str(name or "")
    return name if name and name == os.path.basename(name) and name not in (".", "..") else None


def cached(name):
    name = plain_name(name)
    return name if name and os.path.isfile(os.path.join(FOLDER, "cache", name)) else None


def remote(p):
    if p.get("moduleName") != "RobotState":
        return res(False, message="unknown module: %s" % p.get("moduleName"))
    fn = str(p.get("functionNam"))       # sic: the ops server sends "functionNam"
    try:
        versions = read_json("versions.json")
    except (OSError, ValueError) as e:
        return res(False, message="versions.json: %s" % e)
    return res(True, versions[fn]) if fn in versions else res(False, message="unknown function: %s" % fn)


def cache_software(p):
    folder = os.path.join(FOLDER, "cache")
    ok = os.path.isdir(folder) and p.get("fileType", "Firmware") == "Firmware"   # cache/ only holds firmware
    items = []
    for n in sorted(os.listdir(folder)) if ok else []:
        path = os.path.join(folder, n)
        if not os.path.isfile(path):
            continue
        st, ver = os.stat(path), re.search(r"\d+(?:\.\d+)+", n)
        items.append({"name": n, "version": ver.group(0) if ver else "", "downloadStatus": True, "url": "",
                      "status": "cached", "installationStatus": False, "disabled": False,
                      "date": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(st.st_mtime)),
                      "size": str(st.st_size), "versionType": 1, "hasRemote": False, "fileType": "Firmware"})
    return res(True, items)


def components(p):
    if not cached(p.get("name")):
        return res(False, message="firmware not found: %s" % p.get("name"))
    try:
        return res(True, read_json("components.json"))
    except (OSError, ValueError) as e:
        return res(False, message="components.json: %s" % e)


def update_firmware(p):
    name = cached(p.get("name"))
    if not name:
        return res(False, message="firmware not found: %s" % p.get("name"))
    with lock:
        installs[name] = {"number": 0, "status": True, "endTag": False, "msg": "", "fileList": p.get("fileList") or []}
    print("install %s parts %s" % (name, installs[name]["fileList"]), file=sys.stderr)
    return res(True)


def firmware_process(p):
    with lock:
        st = installs.get(str(p.get("name")))
        if st is None:
            return res(False, message="no install started for: %s" % p.get("name"))
        if not st["endTag"]:
            st["number"] = min(100, st["number"] + STEP)
            fail = os.path.join(FOLDER, "fail")
            if os.path.isfile(fail):
                with open(fail, encoding="utf-8") as f:
                    st.update(status=False, endTag=True, msg=f.read().strip() or "install failed")
            elif st["number"] >= 100:
                st.update(endTag=True, msg="success")
        # exactly the ScopeInstallBo fields: the ops server reads them with a plain ObjectMapper
        return res(True, {k: st[k] for k in ("number", "status", "endTag", "msg")})


def reboot(p):
    with open(os.path.join(FOLDER, "reboots.log"), "a", encoding="utf-8") as f:
        f.write(time.strftime("%Y-%m-%d %H:%M:%S") + " reboot\n")
    return res(True)


def pack_logs(name, files, job):
    part = os.path.join(FOLDER, name + ".part")
    with zipfile.ZipFile(part, "w", zipfile.ZIP_DEFLATED) as z:
        for rel in files:
            z.write(os.path.join(FOLDER, "logs", rel), rel)
            job["processed"] += 1
    os.replace(part, os.path.join(FOLDER, name))


def log_download(p):
    base = os.path.join(FOLDER, "logs")
    files = sorted(os.path.relpath(os.path.join(d, f), base) for d, _, fs in os.walk(base) for f in fs)
    with lock:
        name, i = "logs-%s.zip" % time.strftime("%Y%m%d-%H%M%S"), 1
        while name in packs or os.path.exists(os.path.join(FOLDER, name)):
            name, i = "logs-%s-%d.zip" % (time.strftime("%Y%m%d-%H%M%S"), i), i + 1
        job = packs[name] = {"total": len(files), "processed": 0}
        job["thread"] = threading.Thread(target=pack_logs, args=(name, files, job), daemon=True)
    job["thread"].start()
    return res(True, name)             # data = the zip name the other log calls take as "name"


def compress_process(p):
    with lock:
        job = packs.get(str(p.get("name")))
        if job is None:
            return res(False, message="no log pack named: %s" % p.get("name"))
        total, done = job["total"], job["processed"]
    percent = round(done * 100.0 / total, 2) if total else 0.0
    percent = 100.0 if not job["thread"].is_alive() else min(percent, 99.0)   # 100 only once the zip is in place
    return res(True, {"total": total, "processed": done, "percent": percent})


ROUTES = {"/api/common/remote": remote, "/api/update/get-cache-software": cache_software,
          "/api/firmware": components, "/api/firmware/update-firmware": update_firmware,
          "/api/firmware/firmware-process": firmware_process, "/api/settings/preferences/reboot": reboot,
          "/api/log/download": log_download, "/api/log/compress-process": compress_process}


class Handler(BaseHTTPRequestHandler):
    def params(self):
        url = urlsplit(self.path)
        p = dict(parse_qsl(url.query))
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        try:
            p.update(json.loads(body) if body.lstrip().startswith("{") else parse_qsl(body))
        except ValueError:
            pass
        return url.path.rstrip("/") or "/", p

    def send(self, code, reply=None, path=None, name=None):
        data = json.dumps(reply, ensure_ascii=False).encode("utf-8") if path is None else b""
        self.send_response(code)
        self.send_header("Content-Type", "application/octet-stream" if path else "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(os.path.getsize(path) if path else len(data)))
        if path:
            self.send_header("Content-Disposition", 'attachment; filename="%s"' % name)
        self.end_headers()
        if path is None:
            return self.wfile.write(data)
        with open(path, "rb") as f:
            shutil.copyfileobj(f, self.wfile)

    def handle_any(self):
        path, p = self.params()
        if path == "/api/log/download-log-file":
            return self.log_file(p)
        fn = ROUTES.get(path)
        if not fn:
            return self.send(404, res(False, message="no such path: " + path))
        try:
            reply = fn(p)
        except Exception as e:     # a bad request still gets a ScopeResBo answer
            reply = res(False, message="%s: %s" % (type(e).__name__, e))
        self.send(200, reply)

    def log_file(self, p):
        name = plain_name(p.get("name"))
        if name in packs:
            packs[name]["thread"].join()   # still packing: wait for the zip
        path = os.path.join(FOLDER, name or "-")
        if not name or not name.endswith(".zip") or not os.path.isfile(path):
            return self.send(404, res(False, message="no log file: %s" % p.get("name")))
        self.send(200, path=path, name=name)

    do_GET = do_POST = handle_any


if __name__ == "__main__":
    os.makedirs(FOLDER, exist_ok=True)
    print("robot web stand-in on 127.0.0.1:%d, folder %s" % (PORT, FOLDER), file=sys.stderr)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
