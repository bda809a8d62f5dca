#!/usr/bin/env python3
"""Stand-in for the IPTV server that ApiClient talks to (the real one can't be had here).

A plain HTTP server that computes every answer from data.json beside it: users with their
passwords and channels, channel groups, application settings, activated modules and the client
apps' versions. It also serves the files in files/. Paths in data.json that start with "/" are
answered as URLs on this server. Start: python3 stubs/server/iptv_server.py [port] (default 8080).
"""
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as data_file:
    DATA = json.load(data_file)
TOKENS = {}


def version_key(version):
    return tuple(int(part) for part in version.split("."))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def url(self, path):
        if path is None or not path.startswith("/"):
            return path
        return "http://%s%s" % (self.headers.get("Host"), path)

    def send(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def user(self):
        auth = self.headers.get("Authorization", "")
        username = TOKENS.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        return next((u for u in DATA["users"] if u["username"] == username), None)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        if urlsplit(self.path).path != "/api/v1/access-token":
            return self.send(404, {"message": "Not found"})
        errors = {f: ["The %s field is required." % f] for f in ("username", "password") if not form.get(f)}
        if not errors:
            user = next((u for u in DATA["users"] if u["username"] == form["username"]), None)
            if user is None or user["password"] != form["password"]:
                errors = {"username": ["These credentials do not match our records."]}
        if errors:
            return self.send(422, {"message": "The given data was invalid.", "errors": errors})
        token = secrets.token_hex(20)
        TOKENS[token] = form["username"]
        self.send(200, {"token": token})

    def do_GET(self):
        parts = urlsplit(self.path)
        path, query = parts.path, {k: v[0] for k, v in parse_qs(parts.query).items()}
        if path.startswith("/files/"):
            name = os.path.basename(path)
            file_path = os.path.join(HERE, "files", name)
            if not os.path.isfile(file_path):
                return self.send(404, {"message": "Not found"})
            with open(file_path, "rb") as f:
                return self.send(200, f.read(), "image/png" if name.endswith(".png") else "application/octet-stream")
        if not path.startswith("/api/v1/"):
            return self.send(404, {"message": "Not found"})
        route = path[len("/api/v1/"):].strip("/").split("/")
        if route == ["ping"]:
            return self.send(200, {"message": "pong"})
        if route == ["app", "settings"]:
            settings = {k: self.url(v) for k, v in DATA["settings"].items()}
            return self.send(200, {"data": settings})
        if route == ["modules", "activated-list"]:
            return self.send(200, {"data": DATA["modules"]})
        if route[0] == "client-apps" and len(route) == 4:
            return self.client_apps(route[1], route[2], route[3], query.get("currentVersion"))
        if route[:2] == ["users", "me"]:
            user = self.user()
            if user is None:
                return self.send(401, {"message": "Unauthenticated."})
            if route == ["users", "me"]:
                return self.send(200, {k: user[k] for k in ("id", "type", "name", "username", "email", "phone")})
            if route == ["users", "me", "iptv-channels"]:
                return self.send(200, {"data": [self.channel(c) for c in user["channels"]]})
        self.send(404, {"message": "Not found"})

    def channel(self, channel):
        groups = [g for g in DATA["groups"] if g["id"] in channel["groups"]]
        return {"id": channel["id"], "title": channel["title"], "logoUrl": self.url(channel["logoUrl"]),
                "url": self.url(channel["url"]), "number": channel["number"], "IptvChannelGroups": groups}

    def client_apps(self, action, application, app_type, current):
        versions = sorted(DATA["client_apps"].get(application, {}).get(app_type, []),
                          key=lambda v: version_key(v["version"]))
        if action == "latest-version":
            newer = versions
        elif action in ("latest-newer-version", "force-update-required") and current:
            newer = [v for v in versions if version_key(v["version"]) > version_key(current)]
        else:
            return self.send(404, {"message": "Not found"})
        if not newer:
            return self.send(404, {"message": "No version found."})
        if action == "force-update-required":
            return self.send(200, {"data": any(v["forced"] for v in newer)})
        self.send(200, {"data": {"version": newer[-1]["version"]}})

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("IPTV server stand-in on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
