#!/usr/bin/env python3
"""MovieLab stand-in servers: a local test double, NOT the real services.

One process, Python 3 standard library only, listening on 127.0.0.1:443 (TLS)
and 127.0.0.1:80 (plain HTTP). Started by stubs/start.sh; the JVM reaches it
through stubs/hosts (-Djdk.net.hosts.file) and trusts stubs/run/truststore.p12.

* MacCMS API stand-in (any host except the AppOps one, any path that looks
  like a MacCMS API path, e.g. /api.php/provide/vod/at/json): answers
  ac=list / ac=videolist / ac=detail from stubs/maccms-data.json, really
  filtering (t, ids, wd, year, area, lang, h) and paging (pg, pagesize or
  limit). A path ending in /at/xml answers the XML form.
* Media and images: /media/... serves stubs/run/media (HLS and MP4 made by
  start.sh with ffmpeg); /posters/<vod_id>.png and /appops/assets/<name>.png
  are solid-colour PNG placeholders generated here into stubs/run/.
* AppOps stand-in (host appops.movielab.example): GET
  /appops/v1/<appKey>/config.json serves stubs/appops-config.json;
  POST /appops/v1/<appKey>/events answers {"results": [...]} with one result
  per posted event and appends one JSON line per event to stubs/run/events.log.
"""

import colorsys
import datetime
import hashlib
import json
import math
import os
import re
import signal
import ssl
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
DATA_FILE = os.path.join(HERE, "maccms-data.json")
APPOPS_FILE = os.path.join(HERE, "appops-config.json")
APPOPS_HOST = "appops.movielab.example"
CERT = os.path.join(RUN, "standin-cert.pem")
KEY = os.path.join(RUN, "standin-key.pem")
EVENTS_LOG = os.path.join(RUN, "events.log")
BEIJING = datetime.timezone(datetime.timedelta(hours=8))

# ---------------------------------------------------------------- data file

_data_lock = threading.Lock()
_data = {"mtime": None, "doc": None}


def load_data():
    """The data file is re-read when it changes, so edits show without a restart."""
    with _data_lock:
        mtime = os.stat(DATA_FILE).st_mtime
        if _data["mtime"] != mtime:
            with open(DATA_FILE, encoding="utf-8") as f:
                doc = json.load(f)
            names = {c["type_id"]: c["type_name"] for c in doc["class"]}
            for item in doc["list"]:
                if item["type_id"] not in names:
                    raise ValueError("vod_id %s: type_id %s not in class" % (item["vod_id"], item["type_id"]))
                item["type_name"] = names[item["type_id"]]
            _data.update(mtime=mtime, doc=doc)
        return _data["doc"]


def item_time(item):
    return datetime.datetime.strptime(item["vod_time"], "%Y-%m-%d %H:%M:%S").replace(tzinfo=BEIJING)


def int_or_none(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def maccms_query(doc, host, params):
    """Filters and pages the data file. Returns (page, pagecount, limit, total, items)."""
    get = lambda k: params.get(k, [""])[-1].strip()
    items = doc["list"]
    only = doc.get("sites", {}).get(host)
    if only is not None:
        allowed = set(only)
        items = [i for i in items if i["vod_id"] in allowed]
    if get("t"):
        # Exact type id: a root type does not include its subcategories (the app
        # reads each subcategory itself and rejects records of another type_id).
        t = int_or_none(get("t"))
        items = [i for i in items if i["type_id"] == t]
    ids = None
    if get("ids"):
        ids = {n for n in (int_or_none(x) for x in get("ids").split(",")) if n is not None}
        items = [i for i in items if i["vod_id"] in ids]
    if get("wd"):
        word = get("wd").casefold()
        items = [i for i in items if word in i["vod_name"].casefold()]
    if get("year"):
        year = get("year")
        m = re.fullmatch(r"(\d{4})\s*-\s*(\d{4})", year)
        if m:
            lo, hi = int(m.group(1)), int(m.group(2))
            items = [i for i in items if (int_or_none(i.get("vod_year")) or 0) in range(lo, hi + 1)]
        else:
            items = [i for i in items if i.get("vod_year", "") == year]
    for key, field in (("area", "vod_area"), ("lang", "vod_lang")):
        if get(key):
            items = [i for i in items if get(key) in i.get(field, "")]
    hours = int_or_none(get("h"))
    if hours is not None and hours > 0:
        since = datetime.datetime.now(BEIJING) - datetime.timedelta(hours=hours)
        items = [i for i in items if item_time(i) >= since]
    items = sorted(items, key=lambda i: (item_time(i), i["vod_id"]), reverse=True)

    size = int_or_none(get("pagesize")) or int_or_none(get("limit"))
    if size is None or size < 1:
        size = max(20, len(ids)) if ids else 20
    size = min(size, 100)
    page = int_or_none(get("pg")) or 1
    page = max(page, 1)
    total = len(items)
    pagecount = math.ceil(total / size)
    return page, pagecount, size, total, items[(page - 1) * size:page * size]


LIST_FIELDS = ("vod_id", "vod_name", "type_id", "type_name", "vod_time", "vod_remarks", "vod_play_from")


def maccms_json(doc, ac, page, pagecount, size, total, items):
    if ac == "list":
        rows = [{k: i.get(k, "") for k in LIST_FIELDS} for i in items]
    else:
        rows = [dict(i) for i in items]
    body = {"code": 1, "msg": "数据列表", "page": page, "pagecount": pagecount,
            "limit": str(size), "total": total, "list": rows}
    if ac == "list":
        body["class"] = doc["class"]
    return json.dumps(body, ensure_ascii=False).encode("utf-8")


def cdata(text):
    return "<![CDATA[%s]]>" % str(text).replace("]]>", "]]]]><![CDATA[>")


def maccms_xml(doc, ac, page, pagecount, size, total, items):
    out = ['<?xml version="1.0" encoding="utf-8"?>', '<rss version="5.1">',
           '<list page="%d" pagecount="%d" pagesize="%d" recordcount="%d">' % (page, pagecount, size, total)]
    for i in items:
        v = ["<video>", "<last>%s</last>" % escape(i["vod_time"]), "<id>%d</id>" % i["vod_id"],
             "<tid>%d</tid>" % i["type_id"], "<name>%s</name>" % cdata(i["vod_name"]),
             "<type>%s</type>" % escape(i["type_name"])]
        if ac == "list":
            v.append("<dt>%s</dt>" % escape(i.get("vod_play_from", "")))
            v.append("<note>%s</note>" % cdata(i.get("vod_remarks", "")))
        else:
            for tag, field in (("pic", "vod_pic"), ("lang", "vod_lang"), ("area", "vod_area"),
                               ("year", "vod_year"), ("state", "vod_serial")):
                v.append("<%s>%s</%s>" % (tag, escape(str(i.get(field, ""))), tag))
            for tag, field in (("note", "vod_remarks"), ("actor", "vod_actor"), ("director", "vod_director")):
                v.append("<%s>%s</%s>" % (tag, cdata(i.get(field, "")), tag))
            flags = i.get("vod_play_from", "").split("$$$")
            urls = i.get("vod_play_url", "").split("$$$")
            v.append("<dl>" + "".join("<dd flag=%s>%s</dd>" % (quoteattr(f), cdata(u))
                                      for f, u in zip(flags, urls)) + "</dl>")
            v.append("<des>%s</des>" % cdata(i.get("vod_content", "")))
        v.append("</video>")
        out.append("".join(v))
    out.append("</list>")
    if ac == "list":
        out.append("<class>" + "".join('<ty id="%d">%s</ty>' % (c["type_id"], escape(c["type_name"]))
                                       for c in doc["class"]) + "</class>")
    out.append("</rss>")
    return "\n".join(out).encode("utf-8")


def is_maccms_path(path):
    return bool(re.search(r"\.php(/|$)|/provide/vod", path))


# ---------------------------------------------------------------- images

def png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    raw = zlib.compress(row * height, 9)

    def chunk(kind, payload):
        return (struct.pack(">I", len(payload)) + kind + payload
                + struct.pack(">I", zlib.crc32(kind + payload) & 0xFFFFFFFF))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", raw) + chunk(b"IEND", b"")


ROOT_HUES = {"电影": 0.0, "电视剧": 0.6, "综艺": 0.1, "动漫": 0.33}


def poster_colour(doc, item):
    parents = {c["type_id"]: c for c in doc["class"]}
    node = parents[item["type_id"]]
    while node["type_pid"] in parents:
        node = parents[node["type_pid"]]
    hue = ROOT_HUES.get(node["type_name"], 0.8) + (item["type_id"] % 5) * 0.03
    value = 0.55 + (item["vod_id"] % 4) * 0.1
    return tuple(int(x * 255) for x in colorsys.hsv_to_rgb(hue % 1.0, 0.65, value))


def asset_size(name):
    if name.startswith("banner"):
        return 750, 300
    if name.startswith("qr"):
        return 300, 300
    return 640, 320


def ensure_png(path, width, height, rgb):
    if not os.path.exists(path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        tmp = path + ".tmp%d" % threading.get_ident()
        with open(tmp, "wb") as f:
            f.write(png(width, height, rgb))
        os.replace(tmp, path)
    return path


def poster_file(doc, vod_id):
    item = next((i for i in doc["list"] if i["vod_id"] == vod_id), None)
    if item is None:
        return None
    return ensure_png(os.path.join(RUN, "posters", "%d.png" % vod_id), 270, 380, poster_colour(doc, item))


def asset_file(name):
    digest = hashlib.sha256(name.encode()).digest()
    rgb = tuple(int(x * 255) for x in colorsys.hsv_to_rgb(digest[0] / 255, 0.6, 0.85))
    w, h = asset_size(name)
    return ensure_png(os.path.join(RUN, "images", name + ".png"), w, h, rgb)


def prepare_images():
    doc = load_data()
    for item in doc["list"]:
        poster_file(doc, item["vod_id"])
    with open(APPOPS_FILE, encoding="utf-8") as f:
        text = f.read()
    for name in set(re.findall(r"/appops/assets/([a-z0-9-]+)\.png", text)):
        asset_file(name)


# ---------------------------------------------------------------- AppOps

EVENT_TYPES = {"ad_impression", "ad_click", "ui_entry_click", "app_active"}
KEY_RE = re.compile(r"[a-z][a-z0-9_-]*(\.[a-z][a-z0-9_-]*)*")
_events_lock = threading.Lock()
_seen_events = set()


def load_seen_events():
    if os.path.exists(EVENTS_LOG):
        with open(EVENTS_LOG, encoding="utf-8") as f:
            for line in f:
                try:
                    _seen_events.add(json.loads(line)["event"]["eventId"])
                except (ValueError, KeyError, TypeError):
                    pass


def valid_event(e):
    if not isinstance(e, dict) or not isinstance(e.get("eventId"), str) or e.get("type") not in EVENT_TYPES:
        return False
    key = lambda v: isinstance(v, str) and len(v) <= 64 and KEY_RE.fullmatch(v) is not None
    if e["type"] == "app_active":
        return isinstance(e.get("day"), str) and re.fullmatch(r"[a-f0-9]{64}", str(e.get("dailyId"))) is not None
    revision = e.get("revision")
    if not isinstance(revision, int) or isinstance(revision, bool) or revision < 1:
        return False
    if e["type"] == "ui_entry_click":
        return key(e.get("slotKey")) and key(e.get("entryId"))
    return key(e.get("placementId"))


def record_events(app_key, events):
    results = []
    now = datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"
    with _events_lock, open(EVENTS_LOG, "a", encoding="utf-8") as log:
        for e in events:
            if not valid_event(e):
                result = "rejected"
            elif e["eventId"] in _seen_events:
                result = "duplicate"
            else:
                result = "accepted"
                _seen_events.add(e["eventId"])
            results.append(result)
            log.write(json.dumps({"receivedAt": now, "appKey": app_key, "result": result, "event": e},
                                 ensure_ascii=False) + "\n")
    return results


# ---------------------------------------------------------------- HTTP

CONTENT_TYPES = {".m3u8": "application/vnd.apple.mpegurl", ".ts": "video/mp2t", ".mp4": "video/mp4",
                 ".png": "image/png", ".json": "application/json"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "MovieLabStandIn/1"
    timeout = 60

    def setup(self):
        tls = getattr(self.server, "tls", None)
        if tls is not None:
            self.request.settimeout(self.timeout)
            self.request = tls.wrap_socket(self.request, server_side=True)
        super().setup()

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (self.log_date_time_string(), self.host(), fmt % args))

    def host(self):
        return (self.headers.get("Host", "") if hasattr(self, "headers") and self.headers else "") \
            .rsplit("]", 1)[-1].split(":")[0].lower() or "-"

    def send(self, status, body, ctype, extra=None, head=False):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def send_json(self, status, obj, head=False):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"),
                  "application/json; charset=utf-8", head=head)

    def send_file(self, path, head=False):
        with open(path, "rb") as f:
            data = f.read()
        ctype = CONTENT_TYPES.get(os.path.splitext(path)[1], "application/octet-stream")
        extra = {"Accept-Ranges": "bytes"}
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and (m.group(1) or m.group(2)):
            size = len(data)
            if m.group(1):
                start, end = int(m.group(1)), int(m.group(2)) if m.group(2) else size - 1
            else:
                start, end = max(size - int(m.group(2)), 0), size - 1
            end = min(end, size - 1)
            if start > end:
                self.send(416, b"", ctype, {"Content-Range": "bytes */%d" % size}, head)
                return
            extra["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
            self.send(206, data[start:end + 1], ctype, extra, head)
            return
        self.send(200, data, ctype, extra, head)

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        try:
            self.route_get(head)
        except Exception as error:  # keep serving; report the failure to the caller
            self.log_message("error: %r", error)
            self.send_json(500, {"code": 0, "msg": "stand-in error: %s" % error}, head)

    def route_get(self, head):
        url = urlsplit(self.path)
        path = url.path
        host = self.host()
        if host == APPOPS_HOST:
            m = re.fullmatch(r"/appops/v1/([^/]+)/config\.json", path)
            if m:
                with open(APPOPS_FILE, "rb") as f:
                    body = f.read()
                if json.loads(body).get("appKey") != m.group(1):
                    return self.send_json(404, {"error": "unknown appKey"}, head)
                return self.send(200, body, "application/json; charset=utf-8", head=head)
            m = re.fullmatch(r"/appops/assets/([a-z0-9-]+)\.png", path)
            if m:
                return self.send_file(asset_file(m.group(1)), head)
            if path.startswith("/appops/"):
                return self.send_json(404, {"error": "not found"}, head)
            page = "<!doctype html><meta charset=utf-8><title>MovieLab AppOps stand-in</title>" \
                   "<p>MovieLab AppOps stand-in (local test double). Link target: %s</p>" % escape(path)
            return self.send(200, page.encode("utf-8"), "text/html; charset=utf-8", head=head)
        if path.startswith("/media/"):
            base = os.path.join(RUN, "media")
            target = os.path.normpath(os.path.join(base, path[len("/media/"):]))
            if target.startswith(base + os.sep) and os.path.isfile(target):
                return self.send_file(target, head)
            return self.send_json(404, {"error": "no such media"}, head)
        m = re.fullmatch(r"/posters/(\d+)\.png", path)
        if m:
            target = poster_file(load_data(), int(m.group(1)))
            if target:
                return self.send_file(target, head)
            return self.send_json(404, {"error": "no such poster"}, head)
        if is_maccms_path(path):
            params = parse_qs(url.query, keep_blank_values=True)
            ac = params.get("ac", ["list"])[-1].strip() or "list"
            xml = re.search(r"/at/xml/?$", path) is not None
            if ac not in ("list", "videolist", "detail"):
                if xml:
                    return self.send(200, b'<?xml version="1.0" encoding="utf-8"?><rss version="5.1"></rss>',
                                     "text/xml; charset=utf-8", head=head)
                return self.send_json(200, {"code": 0, "msg": "ac 参数错误"}, head)
            doc = load_data()
            result = maccms_query(doc, host, params)
            if xml:
                return self.send(200, maccms_xml(doc, ac, *result), "text/xml; charset=utf-8", head=head)
            return self.send(200, maccms_json(doc, ac, *result), "application/json; charset=utf-8", head=head)
        if path == "/":
            text = "MovieLab stand-in (local test double): MacCMS API at /api.php/provide/vod/at/json\n"
            return self.send(200, text.encode(), "text/plain; charset=utf-8", head=head)
        self.send_json(404, {"error": "not found"}, head)

    def do_POST(self):
        length = int_or_none(self.headers.get("Content-Length")) or 0
        body = self.rfile.read(min(length, 1024 * 1024)) if length > 0 else b""
        path = urlsplit(self.path).path
        m = re.fullmatch(r"/appops/v1/([^/]+)/events", path)
        if self.host() != APPOPS_HOST or not m:
            return self.send_json(404, {"error": "not found"})
        with open(APPOPS_FILE, encoding="utf-8") as f:
            if json.load(f).get("appKey") != m.group(1):
                return self.send_json(404, {"error": "unknown appKey"})
        try:
            events = json.loads(body.decode("utf-8"))["events"]
            if not isinstance(events, list):
                raise TypeError
        except (ValueError, KeyError, TypeError):
            return self.send_json(400, {"error": "body must be {\"events\": [...]}"})
        self.send_json(200, {"results": record_events(m.group(1), events)})


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, address, tls=None):
        self.tls = tls
        super().__init__(address, Handler)

    def handle_error(self, request, client_address):
        sys.stderr.write("connection error from %s: %r\n" % (client_address, sys.exc_info()[1]))


def main():
    bind = os.environ.get("STANDIN_BIND", "127.0.0.1")
    http_port = int(os.environ.get("STANDIN_HTTP_PORT", "80"))
    https_port = int(os.environ.get("STANDIN_HTTPS_PORT", "443"))
    os.makedirs(RUN, exist_ok=True)
    load_data()
    prepare_images()
    load_seen_events()
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(CERT, KEY)
    tls.set_alpn_protocols(["http/1.1"])
    servers = [Server((bind, https_port), tls), Server((bind, http_port))]
    with open(os.path.join(RUN, "standin.pid"), "w") as f:
        f.write("%d\n" % os.getpid())
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    sys.stderr.write("stand-in listening on %s:%d (https) and %s:%d (http)\n" % (bind, https_port, bind, http_port))
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    stop.wait()
    for s in servers:
        s.shutdown()


if __name__ == "__main__":
    main()
