#!/usr/bin/env python3
"""Stand-in for the gateway's cloud servers, which can't be reached here (Python 3 stdlib only).

One HTTP server on 127.0.0.1 answers:
  POST /anypad/service.asmx               cloud web service (Http.HttpWebService), SOAP:
       Login, Direct_Command_Control, Upload, Download, Send_Alarm_to_server, Updata_info_of_anypad
  POST /appservice/services/userservice   SOAP user service (register.WebServiceThread):
       loginUserInfo, registUserInfo
  GET  /bbs/update/version.json           version JSON (util.NetworkTool.getContent), from --version-file
  POST /UIDAutoManage/UIDAutoManage       UID service (anypad.HttpUID), form uid/macAddr/corID
  POST /v3/push                           push endpoint (com.galdaro.push.PushMsgUtil)
  GET  /portal/...  /Portal/...           portal pages (a plain page)
  GET  /records                           everything recorded, as JSON (for tests)

Sign-in is plain: the cloud account is the --account/--password the server is started with; the
user service also accepts it, and any user registUserInfo stored. Backups are stored as files
in --data; records are also written to <data>/records.json.

  python3 stubs/cloud_server.py [--port 8081] [--account 13800000000] [--password 123456]
                                [--data DIR] [--version-file FILE]
Port 0 picks a free port. The first line printed is "cloud_server listening on 127.0.0.1:PORT".
"""

import argparse
import base64
import hashlib
import json
import os
import random
import sys
import tempfile
import threading
import time
import urllib.parse
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

CLOUD_PATH = "/anypad/service.asmx"
CLOUD_NS = "http://tempuri.org/"
USER_PATH = "/appservice/services/userservice"
USER_NS = "http://service.userservice.example/"
VERSION_PATH = "/bbs/update/version.json"
UID_PATH = "/UIDAutoManage/UIDAutoManage"
PUSH_PATH = "/v3/push"

lock = threading.Lock()
args = None
records = {"logins": [], "backups": [], "alarms": [], "ipinfo": [], "users": [], "uid": [], "pushes": []}
users = {}      # user service: name -> md5(password)
uids = {}       # UID service: uid -> macAddr


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def record(kind, entry):
    """Appends to records (caller holds lock) and rewrites <data>/records.json."""
    entry["time"] = now()
    records[kind].append(entry)
    with open(os.path.join(args.data, "records.json"), "w", encoding="utf-8") as f:
        json.dump(records, f, ensure_ascii=False, indent=1)


def profile():
    """The account profile the sign-in answers (the keys DeviceState reads)."""
    return {"id": "1", "account": args.account, "Phone_number": args.account,
            "User_Name": "Test User", "Precise_Address_Code": "000000",
            "Region_id_group": "1", "Precise_room": "101"}


def signed_in(p):
    return p.get("account") == args.account and p.get("password") == args.password


def backup_dir(account):
    d = os.path.join(args.data, "backups", account.replace("/", "_"))
    os.makedirs(d, exist_ok=True)
    return d


def soap_params(body):
    """(method local name, {param: text}) of a SOAP request."""
    root = ET.fromstring(body)
    local = lambda tag: tag.rsplit("}", 1)[-1]
    b = next(e for e in root if local(e.tag) == "Body")
    method = next(iter(b))
    return local(method.tag), {local(c.tag): (c.text or "") for c in method}


def soap_reply(ns, method, result_name, text):
    return ('<?xml version="1.0" encoding="utf-8"?>'
            '<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>'
            '<%sResponse xmlns="%s"><%s>%s</%s></%sResponse></soap:Body></soap:Envelope>'
            % (method, ns, result_name, escape(text), result_name, method))


def soap_fault(msg):
    return ('<?xml version="1.0" encoding="utf-8"?>'
            '<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>'
            '<soap:Fault><faultcode>soap:Client</faultcode><faultstring>%s</faultstring></soap:Fault>'
            '</soap:Body></soap:Envelope>' % escape(msg))


def cloud(method, p):
    """Result text of a cloud web service method (None: unknown method)."""
    if method == "Login":
        ok = signed_in(p)
        record("logins", {"account": p.get("account", ""), "ok": ok})
        if ok:
            return json.dumps({"result": True, "profile": profile()}, ensure_ascii=False)
        return json.dumps({"result": False, "msg": "wrong account or password"})
    if method == "Direct_Command_Control":
        if not signed_in(p):
            return "false"
        if p.get("cmd") == "3":
            ids = sorted(os.listdir(backup_dir(p["account"])), key=lambda i: i[-4:], reverse=True)
            return json.dumps(ids, separators=(",", ":"))
        return "unknown command"
    if method == "Upload":
        t = p.get("type", "")
        if not signed_in(p) or t not in ("1", "2", "3", "4"):
            return "false"
        try:
            data = base64.b64decode(p.get("data", ""), validate=True)
        except ValueError:
            return "false"
        d = backup_dir(p["account"])
        # 20 characters, the 16th (index 15) the type digit, as AutoBackup reads them.
        bid = "%s0%s%04d" % (time.strftime("%Y%m%d%H%M%S"), t, len(os.listdir(d)) + 1)
        with open(os.path.join(d, bid), "wb") as f:
            f.write(data)
        record("backups", {"account": p["account"], "id": bid, "type": t, "size": len(data)})
        return "true"
    if method == "Download":
        path = os.path.join(backup_dir(p.get("account", "")), os.path.basename(p.get("id", "")))
        if not signed_in(p) or not p.get("id") or not os.path.isfile(path):
            return ""
        with open(path, "rb") as f:
            return base64.b64encode(f.read()).decode("ascii")
    if method == "Send_Alarm_to_server":
        if not signed_in(p):
            return "false"
        record("alarms", {"account": p["account"], "index": p.get("index"), "info": p.get("info"),
                          "region_id": p.get("region_id")})
        return "true"
    if method == "Updata_info_of_anypad":
        if not p.get("anypad_id") or not p.get("data"):
            return "false"
        record("ipinfo", {"anypad_id": p["anypad_id"], "data": p["data"]})
        return "true"
    return None


def user_service(method, p):
    """Reply text (<msg><resultCode>..) of a user service method (None: unknown method)."""
    try:
        msg = ET.fromstring(p.get("in0", ""))
        name, pw = msg.findtext("username") or "", msg.findtext("password") or ""
    except ET.ParseError:
        name, pw = "", ""
    if method == "loginUserInfo":
        ok = name != "" and users.get(name) == pw
        code, text = (0, "登录成功") if ok else (1, "用户名或密码错误")
        record("logins", {"account": name, "ok": ok, "service": "userservice"})
    elif method == "registUserInfo":
        if name == "" or pw == "":
            code, text = (2, "用户名或密码为空")
        elif name in users:
            code, text = (1, "用户已存在")
        else:
            users[name] = pw
            code, text = (0, "注册成功")
            record("users", {"username": name})
    else:
        return None
    return "<msg><resultCode>%d</resultCode><resultMsg>%s</resultMsg></msg>" % (code, escape(text))


def uid_service(form):
    """JSON answer of the UID service: allocate (no uid) or update (uid given) for a MAC."""
    uid, mac, cor = form.get("uid", ""), form.get("macAddr", ""), form.get("corID", "")
    update = uid != ""
    prefix = "UPDATE_" if update else "ALLOC_"
    if mac == "":
        state = prefix + "INVALID_MAC"
    elif cor == "" or not cor.isdigit():
        state = prefix + "INVALID_CORID"
    elif not update:
        uid = next((u for u, m in uids.items() if m == mac), None)
        if uid is None:
            uid = "".join(random.choice("ABCDEFGHJKLMNPRSTUVWXYZ") for _ in range(20))
            uids[uid] = mac
        state = "ALLOC_SUCCESS"
    elif len(uid) < 20:
        state = "UPDATE_INVALID_UID"
    elif uids.setdefault(uid, mac) != mac:
        state = "UPDATE_USING"
    else:
        state = "UPDATE_SUCCESS"
    record("uid", {"uid": form.get("uid", ""), "macAddr": mac, "corID": cor, "retState": state})
    return {"retUID": uid if state in ("ALLOC_SUCCESS", "UPDATE_SUCCESS") else "",
            "errInfo": "" if state.endswith("SUCCESS") else state, "retState": state}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype="text/plain; charset=utf-8"):
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urllib.parse.urlparse(self.path).path
        if path == "/records":
            with lock:
                self.send(200, json.dumps(records, ensure_ascii=False), "application/json; charset=utf-8")
        elif path == VERSION_PATH:
            if args.version_file and os.path.isfile(args.version_file):
                with open(args.version_file, "rb") as f:
                    self.send(200, f.read(), "application/json; charset=utf-8")
            else:
                self.send(404, "no version file")
        elif path.lower().startswith("/portal/"):
            self.send(200, "<html><body>portal stand-in: %s</body></html>" % escape(path),
                      "text/html; charset=utf-8")
        else:
            self.send(404, "not found")

    def do_POST(self):
        path = urllib.parse.urlparse(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with lock:
            if path in (CLOUD_PATH, USER_PATH):
                try:
                    method, params = soap_params(body)
                except Exception as e:
                    self.send(500, soap_fault("bad request: %s" % e), "text/xml; charset=utf-8")
                    return
                if path == CLOUD_PATH:
                    result, ns, name = cloud(method, params), CLOUD_NS, method + "Result"
                else:
                    result, ns, name = user_service(method, params), USER_NS, "out"
                if result is None:
                    self.send(500, soap_fault("unknown method " + method), "text/xml; charset=utf-8")
                else:
                    self.send(200, soap_reply(ns, method, name, result), "text/xml; charset=utf-8")
            elif path == UID_PATH:
                form = {k: v[0] for k, v in urllib.parse.parse_qs(
                    body.decode("ascii", "replace"), keep_blank_values=True, encoding="gb2312").items()}
                self.send(200, json.dumps(uid_service(form)), "application/json; charset=utf-8")
            elif path == PUSH_PATH:
                try:
                    push = json.loads(body.decode("utf-8"))
                    tags = push.get("audience", {}).get("tag", [])
                    alert = push.get("notification", {}).get("alert")
                except (ValueError, AttributeError):
                    self.send(400, json.dumps({"error": "bad push"}), "application/json")
                    return
                record("pushes", {"tag": tags, "alert": alert, "body": push})
                self.send(200, json.dumps({"sendno": "0", "msg_id": str(len(records["pushes"]))}),
                          "application/json")
            else:
                self.send(404, "not found")

    def log_message(self, fmt, *a):
        sys.stderr.write("cloud_server: %s\n" % (fmt % a))


def main():
    global args
    ap = argparse.ArgumentParser(description="Stand-in for the gateway's cloud servers.")
    ap.add_argument("--port", type=int, default=8081)
    ap.add_argument("--account", default="13800000000")
    ap.add_argument("--password", default="123456")
    ap.add_argument("--data", help="folder for backups and records.json (default: a new temp folder)")
    ap.add_argument("--version-file", help="file served as the version JSON")
    args = ap.parse_args()
    args.data = args.data or tempfile.mkdtemp(prefix="cloud_server.")
    os.makedirs(args.data, exist_ok=True)
    users[args.account] = hashlib.md5(args.password.encode("utf-8")).hexdigest()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("cloud_server listening on 127.0.0.1:%d data %s" % (server.server_address[1], args.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
