#!/usr/bin/env python3
"""Stand-in of the IPTV provider's panel and of the app maker's support/site API, for tests and tries.

Start:  python3 stubs/provider_server.py --port 8080 [--data stubs/provider_data.json]
Listens on 127.0.0.1 only; point the app's server setting at http://127.0.0.1:<port>.

Serves, computed from the request and the data file (standard library only):
  GET  /player_api.php?username=&password=[&action=...]   panel API (no action = login)
  GET  /xmltv.php?username=&password=                      XMLTV guide of the same programmes
  GET  /live|movie|series/<u>/<p>/<id>.<ext>, /timeshift/<u>/<p>/<min>/<YYYY-MM-DD:HH-MM>/<id>.ts
       a generated WAV (4 s of tone, then silence up to 3 min), whatever the extension (auth checked)
  GET  /img/...                                            small generated PNG pictures
  GET  /site/privacy, /site/tv                             the privacy page; the phone's pairing page
  POST /support_api.php   form: action, username, password, params  (JSON replies)
  POST /site/<offer|forget|otp|signup|otp-verify|pair|pair-check|account|plan|shop_buy|account_save>
Remote help: a plain stand-in of the maker's relay (it commands the TVs), each TV's session kept in memory:
  support_api.php rm_hello, rm_help (op start|end|allow|deny), rm_reply, rm_result
  GET  /remote/c/<tk>.json       the TV's command file {help, cmds} (Last-Modified; 304 on If-Modified-Since)
  GET  /remote/speed?k=<tk>&mb=N N MB of zeros paced at SPEED_MBPS, for the TV's net test
  GET  /remote/live/<tk>         WebSocket: takes the TV's frames, passes staff's commands to it
Programmes repeat each channel's schedule from the data, so one is always on air and past ones exist.
No mail is sent: one-time codes are printed here (stdout). Billing never marks anything paid.
Test hooks:
  GET /site/_last_code?email=E                        the last code issued for E (plain text; 404 if none)
  GET /site/pair-approve?code=C&username=U&password=P approves TV pairing code C for that login
  GET /remote/staff/<ask|live|cmd|send|seen>?code=C (or device=ID)[&by=NAME][&t=...&key=...]  staff's side:
      ask to help, go live, queue a command in the file, send one over the live socket, read what the TV sent
"""
import argparse, base64, calendar, email.utils, hashlib, io, json, math, os, re, secrets, struct, sys, threading, \
    time, wave, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

DAY = 86400
D = {}                      # the data file
LOCK = threading.Lock()
CTX = threading.local()     # CTX.base = "http://host:port" of the current request
S = dict(favs={}, disabled={}, parental={}, seen={}, codes={}, sends={}, signups=set(), tokens={},
         pairs={}, invoices=[], plans={}, customers={}, last={}, remote={})
SPEED_MBPS = 50             # the line the net test measures
CLOCK = [0]                 # command-file times: one clock, so a Last-Modified is never given twice


now = lambda: int(time.time())
absu = lambda path: CTX.base + path if path.startswith("/") else path      # absolute URL on this server
b64 = lambda s: base64.b64encode(s.encode()).decode()
fmt = lambda t: time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))
day = lambda t: time.strftime("%Y-%m-%d", time.gmtime(t))
slug = lambda s: re.sub(r"[^a-z0-9]+", "-", s.lower()).strip("-") or "x"
log = lambda *a: print(*a, flush=True)                                     # stdout is the log


# ── generated media ─────────────────────────────────────────────────────────────────────────
def make_wav(seconds=4, rate=8000, hz=440, length=180):
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * hz * i / rate)))
                               for i in range(seconds * rate)) + b"\0\0" * ((length - seconds) * rate))
    return buf.getvalue()


def make_png(key, w=160, h=90):
    c = zlib.crc32(key.encode())
    rgb = bytes(((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF))
    raw = b"".join(b"\x00" + rgb * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


WAV = make_wav()


# ── data and accounts ───────────────────────────────────────────────────────────────────────
def load(path):
    with open(path, encoding="utf-8") as f:
        D.update(json.load(f))
    t = now()
    for a in D["accounts"]:
        a["exp"] = t + int(a.get("exp_days", 30) * DAY)
        a["created"] = t - 60 * DAY
        S["favs"][a["username"]] = list(a.get("favorites", []))
        S["disabled"][a["username"]] = list(a.get("disabled_live", []))
        S["parental"][a["username"]] = dict(a.get("parental", {"enabled": False, "pin": "", "locked": []}))
    S["customers"] = {k: dict(v) for k, v in D.get("customers", {}).items()}


def account(u, p):
    return next((a for a in D["accounts"] if a["username"] == u and a["password"] == p and u), None)


def active(a):
    return a["exp"] > now()


def active_cons(u):
    """Streams this login fetched in the last minute."""
    return sum(1 for v in S["seen"].get(u, {}).values() if now() - v < 60)


def user_info(a):
    return {"username": a["username"], "password": a["password"], "message": "", "auth": 1,
            "status": "Active" if active(a) else "Expired", "exp_date": str(a["exp"]),
            "is_trial": "1" if a.get("is_trial") else "0", "active_cons": str(active_cons(a["username"])),
            "created_at": str(a["created"]), "max_connections": str(a["max_connections"]),
            "allowed_output_formats": ["m3u8", "ts"]}


def server_info():
    host = urlsplit(CTX.base)
    return {"url": host.hostname, "port": str(host.port or 80), "https_port": "", "server_protocol": "http",
            "rtmp_port": "", "timezone": "UTC", "timestamp_now": now(), "time_now": fmt(now())}


# ── catalogue ───────────────────────────────────────────────────────────────────────────────
def adult_cats():
    return {c["category_id"] for c in D["live_categories"] if c.get("adult")}


def cats(key):
    return [{"category_id": c["category_id"], "category_name": c["category_name"], "parent_id": 0} for c in D[key]]


def channel(sid):
    return next((c for c in D["channels"] if str(c["stream_id"]) == str(sid)), None)


def live_stream(c):
    return {"num": D["channels"].index(c) + 1, "name": c["name"], "stream_type": "live",
            "stream_id": c["stream_id"], "stream_icon": absu("/img/ch/%d.png" % c["stream_id"]),
            "epg_channel_id": c.get("epg_channel_id"), "added": str(STARTED - 30 * DAY),
            "is_adult": "1" if c["category_id"] in adult_cats() else "0", "category_id": c["category_id"],
            "custom_sid": "", "tv_archive": int(c.get("tv_archive", 0)), "direct_source": "",
            "tv_archive_duration": int(c.get("tv_archive_duration", 0))}


def backdrops(name):
    return [absu("/img/t/p/w1280/%s.png" % slug(name))]


def vod_stream(m):
    return {"num": D["movies"].index(m) + 1, "name": m["name"], "stream_type": "movie", "stream_id": m["stream_id"],
            "stream_icon": absu("/img/poster/%s.png" % slug(m["name"])), "rating": m.get("rating", 0),
            "added": str(STARTED - int(m.get("added_days", 1) * DAY)), "category_id": m["category_id"],
            "container_extension": m.get("container_extension", "mp4"), "custom_sid": "", "direct_source": ""}


def vod_info(m):
    i = dict(m.get("info", {}))
    secs = int(i.get("duration_secs", 0))
    i.update(name=m["name"], duration="%02d:%02d:%02d" % (secs // 3600, secs // 60 % 60, secs % 60),
             backdrop_path=backdrops(m["name"]), movie_image=absu("/img/poster/%s.png" % slug(m["name"])),
             rating=m.get("rating", 0), description=i.get("plot", ""))
    return {"info": i, "movie_data": vod_stream(m)}


def series_obj(s):
    return {"num": D["series"].index(s) + 1, "name": s["name"], "series_id": s["series_id"],
            "cover": absu("/img/poster/%s.png" % slug(s["name"])), "plot": s.get("plot", ""),
            "genre": s.get("genre", ""), "releaseDate": s.get("releaseDate", ""), "rating": s.get("rating", 0),
            "last_modified": str(STARTED - int(s.get("modified_days", 1) * DAY)),
            "backdrop_path": backdrops(s["name"]), "category_id": s["category_id"]}


def series_info(s):
    eps = {}
    for season, items in s["seasons"].items():
        eps[season] = [{"id": str(e["id"]), "episode_num": n + 1, "title": e["title"],
                        "container_extension": e.get("container_extension", "mp4"), "season": int(season),
                        "info": {"duration_secs": e.get("duration_secs", 0), "plot": e.get("plot", "")}}
                       for n, e in enumerate(items)]
    seasons = [{"season_number": int(k), "name": "Season " + k, "episode_count": len(v)} for k, v in eps.items()]
    return {"seasons": seasons, "info": series_obj(s), "episodes": eps}


def by_cat(items, q):
    cid = q.get("category_id")
    return [x for x in items if not cid or x["category_id"] == cid]


# ── programmes ──────────────────────────────────────────────────────────────────────────────
def programmes(c, t0, t1):
    """(start, stop, title, desc) of the channel's repeating schedule that overlap [t0, t1)."""
    sched = D["schedules"].get(c.get("schedule") or "")
    if not c.get("epg_channel_id") or not sched:
        return []
    cycle = sum(p["min"] for p in sched) * 60
    t = t0 - (t0 - c.get("phase_min", 0) * 60) % cycle
    out, i = [], 0
    while t < t1:
        p = sched[i % len(sched)]
        e = t + p["min"] * 60
        if e > t0:
            out.append((t, e, p["title"], p.get("desc", "")))
        t, i = e, i + 1
    return out


def archive_days(c):
    return int(c.get("tv_archive_duration", 0)) if c.get("tv_archive") else 0


def guide(c):
    t = now()
    back = archive_days(c) * DAY or 6 * 3600
    return programmes(c, t - back, t + DAY)


def listing(c, p, full):
    s, e, title, desc = p
    t = now()
    d = {"id": "%d%d" % (c["stream_id"], s), "epg_id": "%d" % c["stream_id"], "title": b64(title), "lang": "en",
         "start": fmt(s), "end": fmt(e), "description": b64(desc), "channel_id": c["epg_channel_id"],
         "start_timestamp": str(s), "stop_timestamp": str(e)}
    if full:
        d["now_playing"] = int(s <= t < e)
        d["has_archive"] = int(archive_days(c) > 0 and e <= t and s >= t - archive_days(c) * DAY)
    return d


def xmltv():
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name=%s>' % quoteattr(D.get("server_name", "stub"))]
    chans = [c for c in D["channels"] if c.get("epg_channel_id")]
    for c in chans:
        out.append('<channel id=%s><display-name>%s</display-name><icon src=%s/></channel>'
                   % (quoteattr(c["epg_channel_id"]), escape(c["name"]), quoteattr(absu("/img/ch/%d.png" % c["stream_id"]))))
    stamp = lambda t: time.strftime("%Y%m%d%H%M%S", time.gmtime(t)) + " +0000"
    for c in chans:
        for s, e, title, desc in guide(c):
            out.append('<programme start="%s" stop="%s" channel=%s><title lang="en">%s</title>'
                       '<desc lang="en">%s</desc></programme>'
                       % (stamp(s), stamp(e), quoteattr(c["epg_channel_id"]), escape(title), escape(desc)))
    out.append("</tv>")
    return "\n".join(out)


def player_api(q):
    a = account(q.get("username", ""), q.get("password", ""))
    if not a:
        return {"user_info": {"auth": 0}}
    act = q.get("action", "")
    if not act or not active(a):
        return {"user_info": user_info(a), "server_info": server_info()}
    find = lambda items, k, v: next((x for x in items if str(x[k]) == q.get(v)), None)
    simple = {
        "get_live_categories": lambda: cats("live_categories"),
        "get_live_streams": lambda: [live_stream(c) for c in by_cat(D["channels"], q)],
        "get_vod_categories": lambda: cats("vod_categories"),
        "get_vod_streams": lambda: [vod_stream(m) for m in by_cat(D["movies"], q)],
        "get_series_categories": lambda: cats("series_categories"),
        "get_series": lambda: [series_obj(s) for s in by_cat(D["series"], q)]}
    if act in simple:
        return simple[act]()
    if act == "get_vod_info":
        m = find(D["movies"], "stream_id", "vod_id")
        return vod_info(m) if m else {"info": [], "movie_data": []}
    if act == "get_series_info":
        s = find(D["series"], "series_id", "series_id")
        return series_info(s) if s else {"seasons": [], "info": [], "episodes": []}
    if act in ("get_short_epg", "get_simple_data_table"):
        c = channel(q.get("stream_id"))
        if not c:
            return {"epg_listings": []}
        if act == "get_simple_data_table":
            return {"epg_listings": [listing(c, p, True) for p in guide(c)]}
        limit = int(q["limit"]) if q.get("limit", "").isdigit() else 4
        t = now()
        return {"epg_listings": [listing(c, p, False) for p in programmes(c, t, t + DAY)][:limit]}
    return []


# ── support API ─────────────────────────────────────────────────────────────────────────────
def known_titles():
    t = {m["name"] for m in D["movies"]} | {s["name"] for s in D["series"]}
    for sched in D["schedules"].values():
        t |= {p["title"] for p in sched}
    return t


def sports():
    t = now()
    base = t - t % 3600          # times stay put within the hour, so game keys are stable
    games, events = [], []
    for src, dst in ((D["sports"]["games"], games), (D["sports"].get("events", []), events)):
        for g in src:
            s = base + g["start_min"] * 60
            e = s + g.get("minutes", 120) * 60
            state = "in" if s <= t < e else ("pre" if t < s else "post")
            o = {"league": g["league"], "start": s, "end": e if state == "post" else 0, "state": state,
                 "tbd": bool(g.get("tbd")), "detail": {"in": "Live", "post": "Final"}.get(state, "")}
            if "name" in g:
                o["name"] = g["name"]
            o["teams"] = [{k: v for k, v in tm.items() if k != "score" or state != "pre"} for tm in g.get("teams", [])]
            dst.append(o)
    return {"games": games, "events": events, "leagues": D["sports"]["leagues"]}


def install():
    i = dict(D.get("install", {}))
    i["logo"] = absu(i.get("logo", ""))
    i.setdefault("site", CTX.base + "/site")
    i.setdefault("tv_page", CTX.base.split("://", 1)[1] + "/site/tv")
    return i


def support_api(f):
    act = f.get("action", "")
    if act == "install":
        return install()
    if act == "provider":
        return D.get("provider", {})
    a = account(f.get("username", ""), f.get("password", ""))
    u = a and a["username"]
    if act.startswith("rm_"):
        return remote_api(act, f, u) if a else {"ok": False, "error": "auth"}
    read = {
        "art": lambda: {"art": {t: {"backdrop": absu("/img/t/p/w1280/%s.png" % slug(t)),
                                    "logo": absu("/img/logo/%s.png" % slug(t))}
                                for t in f.get("titles", "").split("\n") if t in known_titles()}, "limited": False},
        "popular": lambda: {"streams": [{"stream_id": c["stream_id"], "viewers": c.get("viewers", 0)}
                                        for c in sorted(D["channels"], key=lambda c: -c.get("viewers", 0))]},
        "scores": sports,
        "catchup": lambda: {"streams": [c["stream_id"] for c in D["channels"] if archive_days(c)]},
        "connections": lambda: {"max_connections": a["max_connections"], "active_cons": active_cons(u),
                                "limited": {"plan": a.get("limited_plan", 0)}},
        "prefs_get": lambda: {"items": list(S["favs"][u])},
        "cat_settings": lambda: {"disabled_live": list(S["disabled"][u])},
        "web_state": lambda: {"parental": dict(S["parental"][u])}}
    if act not in read and act not in ("fav_set", "fav_order"):
        return {"ok": False, "error": "unknown_action"}
    if not a:
        return {"ok": False, "error": "auth"}
    if act in read:
        return read[act]()
    if act == "fav_set":
        key = "%s:%s" % (f.get("type", ""), f.get("id", ""))
        if not f.get("type") or not f.get("id"):
            return {"ok": False, "error": "bad_item"}
        with LOCK:
            items = S["favs"][u]
            if key in items and not f.get("on"):
                items.remove(key)
            elif key not in items and f.get("on"):
                items.append(key)
        return {"ok": True}
    if act == "fav_order":
        typ = f.get("type", "")
        order = list(dict.fromkeys("%s:%s" % (typ, i) for i in f.get("ids", "").split(",") if i))
        with LOCK:
            items = S["favs"][u]
            mine = [k for k in order if k in items] + [k for k in items if k.startswith(typ + ":") and k not in order]
            it = iter(mine)
            S["favs"][u] = [next(it) if k.startswith(typ + ":") else k for k in items]
    return {"ok": True}


# ── remote help relay (stand-in) ────────────────────────────────────────────────────────────
def tv(device="", code=""):
    """A TV's remote-help record, by device id (made on first use) or by its help code."""
    with LOCK:
        if device:
            return S["remote"].setdefault(device, dict(
                device_id=device, tk=secrets.token_hex(8), state="", code="", by="", consent="", cmds=[],
                replies=[], results={}, ops=[], frames=0, live_open=False, ws=None, mtime=0))
        return next((r for r in S["remote"].values() if code and r["code"] == code), None)


def changed(r):
    with LOCK:
        CLOCK[0] = r["mtime"] = max(now(), CLOCK[0] + 1)


def help_of(r):
    return {"state": r["state"], "code": r["code"], "by": r["by"]}


def remote_api(act, f, u):
    if not f.get("device_id"):
        return {"ok": False, "error": "no_device"}
    r, op = tv(f["device_id"]), f.get("op", "")
    if act == "rm_hello":
        if r.get("tv_state") == "live" and not f.get("state") and r["state"] == "live":
            r.update(state="", by="")          # the TV's heartbeat is how it says its live session ended
            changed(r)
        r.update({k: f.get(k, "") for k in ("consent", "video", "device", "auto_until", "fav_live")},
                 tv_state=f.get("state", ""), user=u, hello_at=now())
        if not r["mtime"]:
            changed(r)
        return {"ok": True, "tk": r["tk"], "file": "/remote/c/%s.json" % r["tk"],
                "live": "ws" + CTX.base[4:] + "/remote/live/" + r["tk"], "help": help_of(r)}
    if act == "rm_help" and op in ("start", "end", "allow", "deny"):
        r["ops"].append(op)
        if op == "start":
            code = (int(r["code"] or 0) + 1 + secrets.randbelow(9999)) % 10000       # a fresh code, never the last
            r.update(state="waiting", by="", consent="", code="%04d" % code)
        elif op == "allow":
            r["consent"] = "yes"
        else:
            r.update(state="", by="", consent="no" if op == "deny" else r["consent"])
        changed(r)
        log("[remote] %s: %s -> %s %s" % (r["device_id"], op, r["state"] or "ended", r["code"]))
        return {"ok": True, "help": help_of(r)}
    if act == "rm_reply":
        r["replies"].append(f.get("text", ""))
    elif act == "rm_result":
        r["results"][f.get("id", "")] = f.get("text", "")
    else:
        return {"ok": False, "error": "unknown_action"}
    log("[remote] %s: %s %s" % (r["device_id"], act, f.get("text", "")))
    return {"ok": True}


def staff(what, q):
    """Staff's side: ask to help, go live, queue a command, send one over the socket, read what the TV sent."""
    r = tv(q.get("device", ""), q.get("code", ""))
    if not r:
        return {"ok": False, "error": "no_such_tv"}
    params = {k: v for k, v in q.items() if k not in ("device", "code")}
    if what in ("ask", "live"):
        if not r["state"]:
            return {"ok": False, "error": "no_session"}
        r.update(state="asking" if what == "ask" else "live", by=q.get("by", r["by"] or "Support"))
    elif what == "cmd" and params.get("t"):
        with LOCK:
            r["cmds"].append(dict(params, id=len(r["cmds"]) + 1))
    elif what == "send":
        if not r["ws"]:
            return {"ok": False, "error": "not_live"}
        r["ws"].send(1, json.dumps(params).encode())
        return {"ok": True}
    elif what == "seen":
        return {k: v for k, v in r.items() if k != "ws"}
    else:
        return {"ok": False, "error": "bad_request"}
    changed(r)
    return {"ok": True, "state": r["state"], "cmds": len(r["cmds"])}


class WebSocket:
    """The server end of one WebSocket (RFC 6455): unmasked frames out, masked frames in."""

    def __init__(self, rfile, wfile):
        self.r, self.w, self.lock = rfile, wfile, threading.Lock()

    def send(self, op, data):
        n = len(data)
        size = (struct.pack(">B", n) if n < 126 else struct.pack(">BH", 126, n) if n < 65536
                else struct.pack(">BQ", 127, n))
        with self.lock:
            self.w.write(bytes([0x80 | op]) + size + data)
            self.w.flush()

    def recv(self):
        b0, b1 = self.r.read(2)
        n = b1 & 127
        if n >= 126:
            n = struct.unpack(">H" if n == 126 else ">Q", self.r.read(2 if n == 126 else 8))[0]
        mask, data = self.r.read(4) if b1 & 128 else b"", self.r.read(n)
        if mask and n:
            data = (int.from_bytes(data, "big") ^ int.from_bytes((mask * (n // 4 + 1))[:n], "big")).to_bytes(n, "big")
        return b0 & 15, data


# ── site: accounts, e-mail codes, pairing, billing ──────────────────────────────────────────
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")


def lines_of(email):
    return [a for a in D["accounts"] if a.get("email", "").lower() == email.lower()]


def send_code(email, signup):
    email = email.strip().lower()
    if not EMAIL.match(email):
        return {"ok": False, "error": "bad_email", "message": "Please enter a valid email address."}
    if not lines_of(email) and not signup:
        return {"ok": False, "error": "not_found", "message": "No account with this email."}
    t = now()
    with LOCK:
        sends = [x for x in S["sends"].get(email, []) if t - x < 600]
        if len(sends) >= 5:
            return {"ok": False, "error": "slow_down", "message": "Too many codes requested."}
        S["sends"][email] = sends + [t]
        code = "%06d" % secrets.randbelow(1000000)
        S["codes"][email] = {"code": code, "at": t, "tries": 0}
        S["last"][email] = code
        if signup and not lines_of(email):
            S["signups"].add(email)
    log("[mail] one-time code for %s: %s" % (email, code))
    return {"ok": True}


def line_json(a):
    return {"username": a["username"], "password": a["password"], "expires_at": fmt(a["exp"]),
            "primary": not a.get("is_trial"), "trial": bool(a.get("is_trial"))}


def verify(b):
    email, code = str(b.get("email", "")).strip().lower(), str(b.get("code", "")).strip()
    if not re.fullmatch(r"\d{6}", code):
        return {"ok": False, "error": "bad_code", "message": "Please enter all 6 digits."}
    with LOCK:
        c = S["codes"].get(email)
        if not c or now() - c["at"] > 600:
            return {"ok": False, "error": "wrong_code", "message": "That code is incorrect or has expired."}
        if c["code"] != code:
            c["tries"] += 1
            if c["tries"] >= 5:
                del S["codes"][email]
                return {"ok": False, "error": "slow_down", "message": "Too many attempts."}
            return {"ok": False, "error": "wrong_code", "message": "That code is incorrect or has expired."}
        del S["codes"][email]
        if email in S["signups"] and not lines_of(email):
            S["signups"].discard(email)
            offer = D.get("trial_offer", {"days": 3})
            D["accounts"].append({"username": "t" + secrets.token_hex(3), "password": secrets.token_hex(4),
                                  "email": email, "exp": now() + offer["days"] * DAY, "created": now(),
                                  "is_trial": True, "max_connections": 1, "title": "Free trial"})
            a = D["accounts"][-1]
            S["favs"][a["username"]], S["disabled"][a["username"]] = [], []
            S["parental"][a["username"]] = {"enabled": False, "pin": "", "locked": []}
            S["customers"].setdefault(email, {"first_name": "", "last_name": ""})
        token = secrets.token_hex(16)
        S["tokens"][token] = email
    log("[site] %s signed in on %s" % (email, b.get("device", "?")))
    return {"ok": True, "token": token, "lines": [line_json(a) for a in lines_of(email)]}


def pair(b):
    code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(6))
    with LOCK:
        S["pairs"][code] = {"at": now(), "device": b.get("device", ""), "login": None}
    log("[pair] code %s for device %s" % (code, b.get("device", "?")))
    return {"code": code, "url": CTX.base + "/site/tv?code=" + code}


def pair_check(b):
    p = S["pairs"].get(str(b.get("code", "")).upper())
    if not p or now() - p["at"] > 900:
        return {"ok": False, "error": "expired"}
    if not p["login"]:
        return {"ok": False}
    return {"ok": True, "username": p["login"][0], "password": p["login"][1]}


def pair_approve(q):
    p = S["pairs"].get(q.get("code", "").upper())
    if not p or now() - p["at"] > 900:
        return {"ok": False, "error": "not_found"}
    if not account(q.get("username", ""), q.get("password", "")):
        return {"ok": False, "error": "auth"}
    p["login"] = (q["username"], q["password"])
    return {"ok": True}


def customer_email(b):
    email = S["tokens"].get(str(b.get("token", "")))
    if email:
        return email
    a = account(str(b.get("username", "")), str(b.get("password", "")))
    return a.get("email", "").lower() if a and a.get("email") else None


def new_invoice(email, title, cents, user=None):
    """An unpaid invoice; the same open order is not billed twice."""
    with LOCK:
        same = [i for i in S["invoices"] if i["email"] == email and i["status"] == "unpaid"
                and i["title"] == title and i["total_cents"] == cents]
        if same:
            return same[0]
        number = "INV-%d" % (1001 + len(S["invoices"]))
        inv = {"number": number, "title": title, "status": "unpaid", "paid_at": "", "due_at": day(now() + 7 * DAY),
               "lines": [user] if user else [], "pay_url": CTX.base + "/site/pay/" + number,
               "due_cents": cents, "total_cents": cents, "currency": D["pricing"]["currency"], "email": email}
        S["invoices"].append(inv)
    return inv


def public_inv(inv):
    return {k: v for k, v in inv.items() if k != "email"}


def open_invoices(email, user=None):
    return [i for i in S["invoices"]
            if i["email"] == email and i["status"] == "unpaid" and (user is None or user in i["lines"])]


def annual(screens):
    pr = D["pricing"]
    return pr["year_cents"] + pr["screen_year_cents"] * (screens - 1)


def plan_json(a, email, this_user):
    t, pr = now(), D["pricing"]
    u, screens = a["username"], a["max_connections"]
    ps = S["plans"].setdefault(u, {"nick": "", "pending": None})
    left = max(0, (a["exp"] - t + DAY - 1) // DAY)
    state = "expired" if a["exp"] <= t else ("ending" if left <= 14 else "active")
    text = {"expired": "Ended " + day(a["exp"]), "ending": "Ends in %d days" % left,
            "active": "Active until " + day(a["exp"])}[state]
    due = open_invoices(email, u)
    can_add = state != "expired" and not a.get("is_trial") and screens < 5
    p = {"key": u, "title": ps["nick"] or a.get("title", "Plan"), "nick": ps["nick"], "username": u, "state": state,
         "state_text": text, "screens": screens, "in_use": active_cons(u), "expires_at": day(a["exp"]),
         "price_cents": annual(screens), "currency": pr["currency"], "yearly": True, "this_tv": u == this_user,
         "renewable": True,
         "add_screen": {"ok": True, "when": "now", "charge_cents": pr["screen_year_cents"] * left // 365,
                        "days_left": left, "annual_cents": annual(screens + 1), "screens": screens + 1} if can_add else
         {"ok": False, "message": "A trial has one screen. Order a plan to watch on more." if a.get("is_trial") else ""},
         "remove_screen": {"ok": screens > 1 and not ps["pending"], "screens": screens - 1,
                           "annual_cents": annual(max(1, screens - 1))}}
    if due:
        d = due[0]
        p["due"] = {"due_cents": d["due_cents"], "currency": d["currency"], "number": d["number"], "title": d["title"]}
    if ps["pending"]:
        p["pending"] = {"screens": ps["pending"]}
    return p


def screens_msg(n):
    return "From the renewal this plan has %d screen%s." % (n, "" if n == 1 else "s")


def site_account(b, what):
    email = customer_email(b)
    if not email:
        return {"ok": False, "error": "auth", "message": "Please log in again."}
    mine = lines_of(email)
    if what == "account":
        invs = [public_inv(i) for i in reversed(S["invoices"]) if i["email"] == email]
        return {"ok": True, "customer": dict(S["customers"].get(email, {}), email=email),
                "plans": [plan_json(a, email, b.get("username")) for a in mine],
                "open": [i for i in invs if i["status"] == "unpaid"], "recent": invs[:10], "shop": D.get("shop", [])}
    if what in ("account_save", "profile"):
        with LOCK:
            c = S["customers"].setdefault(email, {})
            for k in ("first_name", "last_name"):
                if k in b:
                    c[k] = str(b[k] or "")[:40]
        return {"ok": True, "message": "Saved."}
    if what in ("shop_buy", "order"):
        item = next((s for s in D.get("shop", []) if s["code"] == b.get("code", b.get("product"))), None)
        if not item:
            return {"ok": False, "message": "That plan is not on sale."}
        inv = new_invoice(email, item["name"], item["price_cents"])
        return {"ok": True, "message": "Invoice %s is ready to pay." % inv["number"], "pay_url": inv["pay_url"],
                "invoice": public_inv(inv)}
    # plan
    a = next((x for x in mine if x["username"] == b.get("plan")), None)
    if not a:
        return {"ok": False, "message": "That plan is not on this account."}
    p, do, ps = plan_json(a, email, b.get("username")), b.get("do"), S["plans"][a["username"]]
    pay = lambda inv: {"ok": True, "pay_url": inv["pay_url"], "invoice": public_inv(inv)}
    if do == "pay":
        inv = next((i for i in open_invoices(email) if i["number"] == b.get("invoice")), None)
        return pay(inv) if inv else {"ok": False, "message": "That invoice is not open."}
    if do == "renew":
        return pay(new_invoice(email, "Renewal: %s for one year" % p["title"], p["price_cents"], a["username"]))
    if do in ("add_screen", "screens"):
        n = int(b.get("screens") or p["screens"] + 1) if do == "screens" else p["screens"] + 1
        if n < p["screens"]:
            ps["pending"] = n
            return {"ok": True, "message": screens_msg(n)}
        if n == p["screens"] or not p["add_screen"]["ok"] or n > 5:
            return {"ok": False, "message": p["add_screen"].get("message") or "This plan cannot be changed right now."}
        cents = D["pricing"]["screen_year_cents"] * (n - p["screens"]) * p["add_screen"]["days_left"] // 365
        return pay(new_invoice(email, "%s: %d screens" % (p["title"], n), cents, a["username"]))
    if do == "remove_screen":
        if not p["remove_screen"]["ok"]:
            return {"ok": False, "message": "This plan has one screen."}
        ps["pending"] = p["screens"] - 1
        return {"ok": True, "message": screens_msg(ps["pending"])}
    if do == "cancel_change":
        ps["pending"] = None
        return {"ok": True, "message": "The plan stays as it is."}
    if do == "name":
        ps["nick"] = str(b.get("name") or "")[:30]
        return {"ok": True, "message": "Saved."}
    return {"ok": False, "message": "Unknown plan action."}


def offer():
    o = dict(D.get("trial_offer", {}))
    cents = o.get("price_cents", 0)
    o["price"] = "free" if not cents else "%.2f %s" % (cents / 100, o.get("currency", ""))
    return o


def forget(b):
    S["tokens"].pop(str(b.get("token", "")), None)
    return {"ok": True}


def site(path, b):
    if path in ("account", "plan", "shop_buy", "account_save", "profile", "order"):
        return site_account(b, path)
    h = {"offer": offer, "forget": lambda: forget(b),
         "otp": lambda: send_code(str(b.get("email", "")), False),
         "signup": lambda: send_code(str(b.get("email", "")), True),
         "otp-verify": lambda: verify(b), "pair": lambda: pair(b), "pair-check": lambda: pair_check(b)}.get(path)
    return h() if h else None


# ── HTTP ────────────────────────────────────────────────────────────────────────────────────
STREAM = re.compile(r"^/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\.[A-Za-z0-9]+$")
SHIFT = re.compile(r"^/timeshift/([^/]+)/([^/]+)/(\d+)/(\d{4}-\d\d-\d\d:\d\d-\d\d)/(\d+)\.[A-Za-z0-9]+$")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype="application/json", **headers):
        if not isinstance(body, (bytes, str)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode()
            ctype += "; charset=utf-8"
        self.send_response(code)
        for k, v in dict(headers, Content_Type=ctype, Content_Length=str(len(body))).items():
            self.send_header(k.replace("_", "-"), v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def setup_ctx(self):
        CTX.base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        u = urlsplit(self.path)
        return u.path, {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path, q = self.setup_ctx()
        if path == "/player_api.php":
            return self.send(200, player_api(q))
        if path == "/support_api.php":
            return self.send(200, support_api(q))
        if path == "/xmltv.php":
            a = account(q.get("username", ""), q.get("password", ""))
            if not a or not active(a):
                return self.send(401, "unauthorized", "text/plain")
            return self.send(200, xmltv(), "application/xml")
        if path.startswith("/img/"):
            return self.send(200, make_png(path), "image/png")
        if path == "/site/_last_code":
            c = S["last"].get(q.get("email", "").strip().lower())
            return self.send(200, c, "text/plain") if c else self.send(404, "no code", "text/plain")
        if path == "/site/pair-approve":
            return self.send(200, pair_approve(q))
        if path == "/site/privacy":
            return self.send(200, "<html><body><h3>Privacy policy</h3>This test server keeps no personal data.</body></html>",
                             "text/html")
        if path == "/site/tv":
            return self.send(200, '<html><body><h3>Log in your TV</h3><form action="pair-approve">Code <input name="code" '
                             'value=%s> Login <input name="username"> Password <input name="password" type="password"> '
                             '<button>Approve</button></form></body></html>' % quoteattr(q.get("code", "")), "text/html")
        if path.startswith("/site/pay/"):
            inv = next((i for i in S["invoices"] if i["number"] == path[10:]), None)
            if not inv:
                return self.send(404, "no such invoice", "text/plain")
            return self.send(200, "<html><body>Invoice %s: %s, %.2f %s, %s. This test server takes no payments."
                             "</body></html>" % (escape(inv["number"]), escape(inv["title"]), inv["due_cents"] / 100,
                                                 inv["currency"], inv["status"]), "text/html")
        if path.startswith("/remote/staff/"):
            return self.send(200, staff(path[14:], q))
        r = next((x for x in S["remote"].values() if path.startswith("/remote/") and x["tk"] in
                  (q.get("k"), path.split("/")[-1].split(".")[0])), None)
        if r and path == "/remote/c/%s.json" % r["tk"]:
            since = email.utils.parsedate_tz(self.headers.get("If-Modified-Since", ""))
            if since and email.utils.mktime_tz(since) >= r["mtime"]:
                return self.send(304, b"", "application/json")
            return self.send(200, {"help": help_of(r), "cmds": r["cmds"]},
                             Last_Modified=email.utils.formatdate(r["mtime"], usegmt=True))
        if r and path == "/remote/speed":
            return self.speed(int(q.get("mb") or 1) * 1000000)
        if (r and path == "/remote/live/" + r["tk"] and r["state"] == "live"
                and self.headers.get("Upgrade", "").lower() == "websocket"):
            return self.live(r)
        m, s = STREAM.match(path), SHIFT.match(path)
        if m or s:
            return self.stream(m, s)
        self.send(404, {"ok": False, "error": "not_found"})

    def speed(self, total):
        """[total] bytes of zeros, paced to SPEED_MBPS."""
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(total))
        self.end_headers()
        t0, sent, chunk = time.time(), 0, bytes(65536)
        try:
            while sent < total:
                self.wfile.write(chunk[:total - sent])
                sent += min(len(chunk), total - sent)
                time.sleep(max(0.0, sent * 8 / (SPEED_MBPS * 1e6) - (time.time() - t0)))
        except OSError:
            self.close_connection = True

    def live(self, r):
        """The live socket: counts the TV's frames, answers pings; staff's commands go out through /remote/staff/send."""
        key = self.headers.get("Sec-WebSocket-Key", "") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", base64.b64encode(hashlib.sha1(key.encode()).digest()).decode())
        self.end_headers()
        self.close_connection = True
        ws = r["ws"] = WebSocket(self.rfile, self.wfile)
        r["live_open"] = True
        log("[remote] %s: live socket open" % r["device_id"])
        try:
            while True:
                op, data = ws.recv()
                if op == 8:
                    ws.send(8, data[:2])
                    break
                if op == 9:
                    ws.send(10, data)
                elif op == 2:
                    r["frames"] += 1
        except (OSError, ValueError):
            pass
        if r["ws"] is ws:
            r.update(ws=None, live_open=False)
        log("[remote] %s: live socket closed after %d frames" % (r["device_id"], r["frames"]))

    def stream(self, m, s):
        u, p = (m or s).group(2 if m else 1), (m or s).group(3 if m else 2)
        a = account(u, p)
        if not a or not active(a):
            return self.send(403, "forbidden", "text/plain")
        if m:
            kind, sid = m.group(1), m.group(4)
            ok = {"live": lambda: channel(sid),
                  "movie": lambda: any(str(x["stream_id"]) == sid for x in D["movies"]),
                  "series": lambda: any(str(e["id"]) == sid for x in D["series"]
                                        for v in x["seasons"].values() for e in v)}[kind]()
        else:
            sid = s.group(5)
            try:
                t = calendar.timegm(time.strptime(s.group(4), "%Y-%m-%d:%H-%M"))   # UTC, as the guide's times
            except ValueError:
                return self.send(400, "bad time", "text/plain")
            c = channel(sid)
            ok = c and archive_days(c) and any(p[0] == t and p[1] <= now() for p in guide(c))
        if not ok:
            return self.send(404, "no such stream", "text/plain")
        with LOCK:
            S["seen"].setdefault(u, {})[self.path.split("?")[0]] = now()
        rng = re.match(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if not rng:
            return self.send(200, WAV, "audio/wav", Accept_Ranges="bytes")
        first, last = int(rng.group(1)), min(int(rng.group(2) or len(WAV) - 1), len(WAV) - 1)
        if first > last:
            return self.send(416, b"", "audio/wav", Content_Range="bytes */%d" % len(WAV))
        self.send(206, WAV[first:last + 1], "audio/wav", Content_Range="bytes %d-%d/%d" % (first, last, len(WAV)))

    def do_POST(self):
        path, q = self.setup_ctx()
        raw = self.body()
        form = dict(q, **{k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()})
        if path == "/support_api.php":
            return self.send(200, support_api(form))
        if path == "/player_api.php":
            return self.send(200, player_api(form))
        if path.startswith("/site/"):
            try:
                b = json.loads(raw) if raw.strip().startswith("{") else form
            except ValueError:
                b = form
            r = site(path[6:], b)
            return self.send(200 if r is not None else 404, r if r is not None else {"ok": False, "error": "not_found"})
        self.send(404, {"ok": False, "error": "not_found"})

    def log_message(self, f, *a):
        sys.stderr.write("[http] %s\n" % (f % a))


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "provider_data.json"))
    args = ap.parse_args()
    load(args.data)
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.daemon_threads = True
    log("provider stub on http://127.0.0.1:%d (data %s)" % (args.port, args.data))
    srv.serve_forever()


STARTED = now()
if __name__ == "__main__":
    main()
