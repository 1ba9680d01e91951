#!/usr/bin/env python3
# Stand-in for the app store: serves the .app/.run package files in a folder, with their listings.
"""Usage: python3 stubs/app_store.py <port> <folder>   (binds 127.0.0.1 only)

GET /storage/release/apps?arch=&number=&name=&label=    newest version of each app
GET /storage/release/versions?name=&label=&arch=&release=&compatible=   all versions of one app
GET|HEAD /files/<filename>   the package file itself, single "Range: bytes=a-b" gives 206
Listings reply {"code": 200, "message": "success", "data": [{...}]}, read from the folder per request."""
import functools, hashlib, json, os, re, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

PLUGIN = {"0": "SCOPE_PLUGINS", "1": "CONTROL_PLUGINS", "2": "ARCS", "3": "SERVICE", "4": "SERVICE", "5": "APP"}
ARCH = {"arm64": "aarch64", "aarch64": "aarch64", "x86_64": "amd64", "amd64": "amd64"}


def scalar(v):
    q = v[:1]
    if q in ("'", '"') and q in v[1:]:
        return v[1:v.index(q, 1)]
    v = v.split(" #")[0].strip()
    if v.startswith("[") and v.endswith("]"):
        return [scalar(x.strip()) for x in v[1:-1].split(",") if x.strip()]
    return v


def parse_yaml(text):
    """Tiny parser for nested maps of scalars, '- item' lists and |/> blocks; enough for package.yml."""
    lines, root, i = text.splitlines(), {}, 0
    stack = [(-1, root)]  # (indent, container); a list sits half a column left so '- x' at the key's indent stays in it
    indent = lambda s: len(s) - len(s.lstrip())
    while i < len(lines):
        raw, i = lines[i], i + 1
        if not raw.strip() or raw.lstrip().startswith("#"):
            continue
        ind, line = indent(raw), raw.strip()
        while stack[-1][0] >= ind:
            stack.pop()
        parent = stack[-1][1]
        if line == "-" or line.startswith("- "):
            if isinstance(parent, list):
                parent.append(scalar(line[2:].strip()))
            continue
        if not isinstance(parent, dict) or ":" not in line:
            continue
        key, _, val = line.partition(":")
        key, val = key.strip().strip("\"'"), val.strip()
        if val[:1] in ("|", ">"):
            block = []
            while i < len(lines) and (not lines[i].strip() or indent(lines[i]) > ind):
                block.append(lines[i].strip())
                i += 1
            parent[key] = ("\n" if val[0] == "|" else " ").join(block).strip()
        elif val:
            parent[key] = scalar(val)
        else:
            nxt = next((l for l in lines[i:] if l.strip() and not l.lstrip().startswith("#")), "")
            is_list = nxt.lstrip().startswith("-")
            child = [] if is_list else {}
            parent[key] = child
            stack.append((ind - 0.5 if is_list else ind, child))
    return root


def vcmp(a, b):
    """Version order like the Java compareVersions: digit runs compare as numbers, letter runs as text."""
    ka, kb = (re.findall(r"\d+|[a-zA-Z]+", v or "") for v in (a, b))
    for x, y in zip(ka, kb):
        x, y = (int(x), int(y)) if x.isdigit() and y.isdigit() else (x, y)
        if x != y:
            return 1 if x > y else -1
    return (len(ka) > len(kb)) - (len(ka) < len(kb))


def num_id(*parts):
    return str(int(hashlib.sha1("\0".join(parts).encode()).hexdigest()[:15], 16))


def file_arch(fn, pkg):
    a = str(pkg.get("arch", "")).lower() or next((t for t in re.split(r"[-_+.]", fn.lower()) if t in ARCH), "")
    return ARCH.get(a, a)


def read_package(folder, fn):
    """One listing entry for a package file, or None if the file is not a usable package."""
    path = os.path.join(folder, fn)
    if fn.endswith(".run"):
        base = fn[:-4]
        if "arcs" not in fn.lower() or "-" not in base:
            return None
        ver = base[base.index("-") + 1:]
        ver = ver[:ver.rindex("+")] if "+" in ver else ver  # AppZipUtil.extractVersion
        pkg = {"name": "ARCS", "version": ver, "pluginType": "2", "author": "ARCS", "labels": "ARCS"}
    else:
        try:
            with zipfile.ZipFile(path) as z:
                yml = next((n for n in z.namelist() if n == "package.yml" or n.endswith("/package.yml")), None)
                pkg = parse_yaml(z.read(yml).decode("utf-8", "replace")).get("package") if yml else None
        except (OSError, zipfile.BadZipFile, KeyError):
            return None
        if not isinstance(pkg, dict) or not pkg.get("name") or not pkg.get("version"):
            return None
    g = lambda k: pkg.get(k) if isinstance(pkg.get(k), str) else None
    desc, dn = pkg.get("description"), pkg.get("displayName")
    if isinstance(dn, dict):  # prefer the English display name, else the first one given
        dn = dn.get("en") or next((v for v in dn.values() if isinstance(v, str) and v), None)
    ptype = PLUGIN.get(str(pkg.get("pluginType", "0")), "SCOPE_PLUGINS")
    labels = pkg.get("labels") or []
    labels = labels if isinstance(labels, list) else [s.strip() for s in labels.split(",") if s.strip()]
    st = os.stat(path)
    return {
        "name": pkg["name"], "version": str(pkg["version"]),
        "displayName": dn if isinstance(dn, str) and dn else pkg["name"],
        "description": desc.get("brief") if isinstance(desc, dict) else g("description"),
        "icon": g("icon"), "changelog": g("changelog"), "authorName": g("author") or g("authorName"),
        "pluginType": ptype, "tags": [ptype] + [t for t in labels if t != ptype],
        "size": st.st_size, "updateTime": int(st.st_mtime * 1000), "isRelease": 1, "isAppShow": 0,
        "isInstalled": 0, "isUpdate": 0, "isEnable": 0, "status": 0,
        "arch": file_arch(fn, pkg), "file": fn,
    }


class Handler(BaseHTTPRequestHandler):
    def head(self, code, ctype, length, extra=()):
        self.send_response(code)
        for k, v in (("Content-Type", ctype), ("Content-Length", str(length))) + tuple(extra):
            self.send_header(k, v)
        self.end_headers()

    def reply(self, code, body=b"", ctype="application/json", extra=()):
        self.head(code, ctype, len(body), extra)
        if self.command != "HEAD":
            self.wfile.write(body)

    def listing(self, kind, q):
        folder, base = self.server.folder, "http://127.0.0.1:%d/files/" % self.server.server_port
        entries = [e for e in (read_package(folder, f) for f in sorted(os.listdir(folder)) if f.endswith((".app", ".run"))) if e]
        arch = ARCH.get(q.get("arch", "").lower(), q.get("arch", "").lower())
        name, label, number = q.get("name"), q.get("label"), q.get("number")
        entries = [e for e in entries if not arch or not e["arch"] or e["arch"] == arch]
        entries = [e for e in entries if not label or label in e["tags"] or label == e["pluginType"]]
        if kind == "versions":
            entries = [e for e in entries if e["name"] == name] if name else []
        else:
            entries = [e for e in entries if not name or name in e["name"]]
            newest = {}
            for e in entries:
                if e["name"] not in newest or vcmp(e["version"], newest[e["name"]]["version"]) > 0:
                    newest[e["name"]] = e
            entries = sorted(newest.values(), key=lambda e: -e["updateTime"])
        for e in entries:
            e["id"] = num_id(e["name"]) if kind == "apps" else num_id(e["name"], e["version"])
            e["applicationId"], e["newVersion"] = num_id(e["name"]), e["version"]
            e["url"] = base + quote(e.pop("file"), safe="+,=@~")
        if number:
            entries = [e for e in entries if number in (e["applicationId"], e["name"])]
        if kind == "versions":
            entries.sort(key=functools.cmp_to_key(lambda a, b: vcmp(b["version"], a["version"])))
        return entries

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path in ("/storage/release/apps", "/storage/release/versions") and self.command == "GET":
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            data = self.listing(url.path.rsplit("/", 1)[1], q)
            body = json.dumps({"code": 200, "message": "success", "data": data}, ensure_ascii=False)
            return self.reply(200, body.encode(), "application/json;charset=UTF-8")
        fn = unquote(url.path[len("/files/"):]) if url.path.startswith("/files/") else ""
        path = os.path.join(self.server.folder, fn)
        if not fn or "/" in fn or fn.startswith(".") or not os.path.isfile(path):
            return self.reply(404, b'{"code":404,"message":"not found","data":null}')
        size = os.path.getsize(path)
        start, end, code = 0, size - 1, 200
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and (m[1] or m[2]):  # a malformed Range (e.g. "bytes=0--1") is ignored -> 200 whole file
            start, end = (int(m[1]), min(int(m[2] or size - 1), size - 1)) if m[1] else (max(size - int(m[2]), 0), size - 1)
            if start >= size or start > end:
                return self.reply(416, b"", "text/plain", [("Content-Range", "bytes */%d" % size)])
            code = 206
        extra = [("Accept-Ranges", "bytes")] + ([("Content-Range", "bytes %d-%d/%d" % (start, end, size))] if code == 206 else [])
        self.head(code, "application/octet-stream", end - start + 1, extra)
        if self.command == "GET":
            with open(path, "rb") as f:
                f.seek(start)
                left = end - start + 1
                while left > 0 and (chunk := f.read(min(65536, left))):
                    self.wfile.write(chunk)
                    left -= len(chunk)

    do_HEAD = do_GET


if __name__ == "__main__":
    if len(sys.argv) != 3 or not os.path.isdir(sys.argv[2]):
        sys.exit(__doc__)
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    srv.folder = os.path.abspath(sys.argv[2])
    print("app store stand-in on http://127.0.0.1:%d serving %s" % (srv.server_port, srv.folder), flush=True)
    srv.serve_forever()
