#!/usr/bin/env python3
"""Stand-in for the app's backend (not in this repository): a small working replacement that
serves every endpoint ApiClient and ParentApiClient call, with all state in memory.

Usage: python3 stubs/backend.py [PORT]   (PORT 0, the default, picks a free one)
It prints "backend listening on http://127.0.0.1:PORT" first. The SMS gateway is stood in for by
printing the code it "sends" and returning it as devCode.
"""
import itertools
import json
import random
import re
import secrets
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ONLINE_WINDOW = timedelta(minutes=3)  # the app beats every minute

lock = threading.Lock()
sms_codes = {}      # phone -> code awaiting use
users = {}          # userId -> {userId, displayName, userNo, phone}
tokens = {}         # token -> userId
identities = {}     # "provider:identity" or "phone:PHONE" -> userId
devices = {}        # deviceId -> device record
events = []         # event records, id ascending (the parent's feed answers newest first)
settings = {}       # deviceId -> settings
user_numbers = itertools.count(1)
super_lists = {"white": {}, "black": {}}  # kind -> parentId -> [packages]


def now():
    return datetime.now(timezone.utc)


def iso(t):
    return t.astimezone().isoformat(timespec="seconds") if t else None


def default_settings():
    return {"notifyLevel": "LOW", "notifyMessage": True, "notifyPopup": True, "whitelist": [], "blacklist": []}


def account(key):
    """The account for an identity key, created on first use."""
    uid = identities.get(key)
    if uid is None:
        n = next(user_numbers)
        uid = "u%d" % n
        users[uid] = {"userId": uid, "displayName": "用户%04d" % random.randint(0, 9999),
                      "userNo": str(100000 + n), "phone": ""}
        identities[key] = uid
    return users[uid]


def session(user):
    token = secrets.token_hex(16)
    tokens[token] = user["userId"]
    return {"ok": True, "token": token, "user": public(user)}


def public(user):
    return {k: user[k] for k in ("userId", "displayName", "userNo")}


def take_code(phone, code):
    if code and sms_codes.get(phone) == code:
        del sms_codes[phone]
        return True
    return False


def device_json(d):
    seen = d["lastSeen"]
    return {"deviceId": d["deviceId"], "name": d["name"], "pairingCode": d["pairingCode"], "mode": d["mode"],
            "online": seen is not None and now() - seen < ONLINE_WINDOW, "lastSeenAt": iso(seen),
            "lastLat": d["lat"], "lastLng": d["lng"], "lastLocationAt": iso(d["locationAt"])}


def sms_send(b):
    phone = str(b.get("phone", ""))
    if not re.fullmatch(r"1[3-9][0-9]{9}", phone):  # a mainland mobile number
        return {"ok": False, "error": "invalid_phone"}
    code = "%06d" % random.randint(0, 999999)
    sms_codes[phone] = code
    print("SMS to %s: %s" % (phone, code), flush=True)
    return {"ok": True, "devCode": code}


def sms_verify(b):
    phone = str(b.get("phone", ""))
    if not take_code(phone, b.get("code")):
        return {"ok": False, "error": "invalid_code"}
    user = account("phone:" + phone)
    user["phone"] = phone
    return session(user)


def oauth(b):
    provider, code = str(b.get("provider", "")), str(b.get("code", ""))
    if provider not in ("qq", "wechat") or not code:
        return {"ok": False, "error": "invalid_oauth"}
    identity = code
    if provider == "qq":  # the app sends the QQ answer: {"openid": ..., "access_token": ...}
        try:
            identity = json.loads(code)["openid"]
        except (ValueError, KeyError, TypeError):
            return {"ok": False, "error": "invalid_oauth"}
    return session(account(provider + ":" + identity))


def bind_phone(b):
    uid = tokens.get(b.get("token"))
    phone = str(b.get("phone", ""))
    if uid is None:
        return {"ok": False, "error": "invalid_token"}
    if not take_code(phone, b.get("code")):
        return {"ok": False, "error": "验证码错误"}
    owner = identities.get("phone:" + phone)
    merged = owner is not None and owner != uid
    if merged:  # the phone's account absorbs this one: its identities, tokens, devices and super lists move there
        for table in (identities, tokens):
            for k, v in list(table.items()):
                if v == uid:
                    table[k] = owner
        for d in devices.values():
            if d["parentId"] == uid:
                d["parentId"] = owner
        for lists in super_lists.values():
            if uid in lists:
                lists[owner] = list(dict.fromkeys(lists.get(owner, []) + lists.pop(uid)))
        del users[uid]
        uid = owner
    identities["phone:" + phone] = uid
    users[uid]["phone"] = phone
    return {"ok": True, "user": public(users[uid]), "merged": merged}


def register(b):
    device_id = str(b.get("deviceId", ""))
    if not device_id:
        return {"ok": False, "error": "invalid_device"}
    d = devices.get(device_id)
    if d is None:
        used = {x["pairingCode"] for x in devices.values()}
        code = "%06d" % random.randint(0, 999999)
        while code in used:
            code = "%06d" % random.randint(0, 999999)
        d = devices[device_id] = {"deviceId": device_id, "name": "", "pairingCode": code, "parentId": None,
                                  "lastSeen": None, "lat": None, "lng": None, "locationAt": None}
    d["mode"] = str(b.get("mode") or "ELDER")
    return {"ok": True, "pairingCode": d["pairingCode"]}


def heartbeat(b):
    d = devices.get(b.get("deviceId"))
    if d is None:
        return {"ok": False, "error": "unknown_device"}
    # "at" is the time the beat was taken (ISO-8601), now when absent
    d["lastSeen"] = datetime.fromisoformat(b["at"]) if b.get("at") else now()
    if b.get("lat") is not None and b.get("lng") is not None:
        d["lat"], d["lng"], d["locationAt"] = float(b["lat"]), float(b["lng"]), d["lastSeen"]
    return {"ok": True}


def add_event(b):
    if b.get("deviceId") not in devices:
        return {"ok": False, "error": "unknown_device"}
    e = {"id": len(events) + 1, "deviceId": b["deviceId"], "level": b.get("level") or "LOW",
         "type": b.get("type") or "", "appName": b.get("appName") or "", "packageName": b.get("packageName") or "",
         "source": b.get("source"), "occurredAt": iso(now())}
    events.append(e)
    return {"ok": True, "id": e["id"]}


def bind(b):
    code, parent = str(b.get("pairingCode", "")), b.get("parentId")
    d = next((x for x in devices.values() if x["pairingCode"] == code), None)
    if d is None or not parent or d["parentId"] not in (None, parent):
        return {"ok": False, "error": "invalid_code"}
    d["parentId"] = parent
    return {"ok": True, "device": device_json(d)}


def rename(b):
    d = devices.get(b.get("deviceId"))
    if d is None or not str(b.get("name", "")).strip():
        return {"ok": False, "error": "invalid_rename"}
    d["name"] = str(b["name"]).strip()
    return {"ok": True}


def get_settings(q):
    d = devices.get(q.get("deviceId"))
    if d is None:
        return {"ok": False, "error": "unknown_device"}
    parent = d["parentId"]
    return {"ok": True, "settings": settings.get(d["deviceId"], default_settings()),
            "superWhitelist": super_lists["white"].get(parent, []),
            "superBlacklist": super_lists["black"].get(parent, [])}


def set_settings(b):
    if b.get("deviceId") not in devices or not isinstance(b.get("settings"), dict):
        return {"ok": False, "error": "invalid_settings"}
    s = default_settings()
    s.update({k: v for k, v in b["settings"].items() if k in s})
    settings[b["deviceId"]] = s
    return {"ok": True}


def set_super(kind):
    def handler(b):
        if not b.get("parentId") or not isinstance(b.get("packages"), list):
            return {"ok": False, "error": "invalid_list"}
        super_lists[kind][b["parentId"]] = [str(p) for p in dict.fromkeys(b["packages"])]
        return {"ok": True}
    return handler


GETS = {
    "/api/devices": lambda q: {"devices": [device_json(d) for d in devices.values() if d["parentId"] == q.get("parentId")]},
    "/api/events/parent": lambda q: {"events": [e for e in reversed(events) if e["id"] > int(q.get("sinceId") or 0)
                                                and devices[e["deviceId"]]["parentId"] == q.get("parentId")]},
    "/api/events": lambda q: {"events": [e for e in events if e["deviceId"] == q.get("deviceId")]},
    "/api/devices/settings": get_settings,
    "/api/devices/settings/super": lambda q: {"ok": True, "packages": super_lists["white"].get(q.get("parentId"), [])},
    "/api/devices/settings/super-blacklist": lambda q: {"ok": True, "packages": super_lists["black"].get(q.get("parentId"), [])},
}
POSTS = {
    "/api/auth/sms/send": sms_send,
    "/api/auth/sms/verify": sms_verify,
    "/api/auth/oauth": oauth,
    "/api/auth/bind-phone": bind_phone,
    "/api/devices/register": register,
    "/api/devices/heartbeat": heartbeat,
    "/api/events": add_event,
    "/api/devices/bind": bind,
    "/api/devices/rename": rename,
    "/api/devices/settings": set_settings,
    "/api/devices/settings/super": set_super("white"),
    "/api/devices/settings/super-blacklist": set_super("black"),
}


class Handler(BaseHTTPRequestHandler):
    def answer(self, routes, arg_of):
        url = urlparse(self.path)
        route = routes.get(url.path)
        if route is None:
            return self.send_json(404, {"ok": False, "error": "not_found"})
        try:
            arg = arg_of(url)
            with lock:
                body = route(arg)
        except (ValueError, TypeError, AttributeError) as e:
            return self.send_json(400, {"ok": False, "error": "bad_request: %s" % e})
        self.send_json(200, body)

    def do_GET(self):
        self.answer(GETS, lambda url: {k: v[0] for k, v in parse_qs(url.query).items()})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.answer(POSTS, lambda url: json.loads(self.rfile.read(length) or b"{}"))

    def send_json(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("backend listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
