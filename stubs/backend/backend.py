#!/usr/bin/env python3
"""Stand-in for the positioning backend that the service's RestClient and HttpBatchManager talk to.

The real backend can't be had; this small HTTP server (Python 3 standard library only) plays it on
this machine for runs and tests:

    python3 stubs/backend/backend.py PORT DATA_DIR

It listens on 127.0.0.1:PORT (0 picks a free port; the first line printed names it) and serves
from DATA_DIR:

    GET  /license                   always 401: the licence server's stand-in refuses every key
    GET  /buildings                 the building row of each map archive (*.idm, *.idp) in DATA_DIR
    GET  /buildings/<id>/map        that building's archive, with Content-Length; 304 when
                                    If-Modified-Since is not older than the archive
    GET  /calibrations?from=&to=    the entries of DATA_DIR/calibrations.json (a JSON array of
                                    calibrations) whose fromDevice / device names match the given
                                    devices; 404 when none match
    PUT|POST /mobiles/positions, /network/unknown, /calibration/unknown
                                    pushes: each is appended to DATA_DIR/pushes.jsonl as one JSON
                                    line {"method", "path", "headers", "body"}

Every request other than /license must carry the x-indoors-api-key and x-indoors-uid headers,
else it is answered 401.
"""

import email.utils
import json
import os
import sqlite3
import sys
import tempfile
import threading
import urllib.parse
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PUSH_ENDPOINTS = ("mobiles/positions", "network/unknown", "calibration/unknown")
AUTH_HEADERS = ("x-indoors-api-key", "x-indoors-uid")


def read_building(archive):
    """The first building row of the archive's indoors.db, as IndoorDatabaseLoader reads it."""
    with zipfile.ZipFile(archive) as zf, tempfile.TemporaryDirectory() as tmp:
        db_file = zf.extract("indoors.db", tmp)
        db = sqlite3.connect(db_file)
        try:
            row = db.execute("SELECT id, latorigin, lonorigin, name, description, rotation"
                             " FROM building").fetchone()
        finally:
            db.close()
    if row is None:
        return None
    return {"id": row[0], "latOrigin": row[1], "lonOrigin": row[2], "name": row[3],
            "description": row[4], "rotation": row[5]}


class Handler(BaseHTTPRequestHandler):
    data_dir = "."
    push_lock = threading.Lock()

    def send_json(self, status, value):
        body = json.dumps(value).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_empty(self, status):
        self.send_response(status)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def archives(self):
        """(path, building row) of each readable map archive in the data folder."""
        result = []
        for name in sorted(os.listdir(self.data_dir)):
            path = os.path.join(self.data_dir, name)
            if name.lower().endswith((".idm", ".idp")) and os.path.isfile(path):
                try:
                    building = read_building(path)
                except (KeyError, zipfile.BadZipFile, sqlite3.Error) as e:
                    self.log_message("skipping %s: %s", name, e)
                    continue
                if building is not None:
                    result.append((path, building))
        return result

    def route(self):
        url = urllib.parse.urlsplit(self.path)
        return url.path.strip("/"), urllib.parse.parse_qs(url.query)

    def authorized(self):
        if all(self.headers.get(h) for h in AUTH_HEADERS):
            return True
        self.send_empty(401)
        return False

    def do_GET(self):
        endpoint, query = self.route()
        if endpoint == "license":
            self.send_empty(401)
        elif not self.authorized():
            return
        elif endpoint == "buildings":
            self.send_json(200, [building for _, building in self.archives()])
        elif endpoint.startswith("buildings/") and endpoint.endswith("/map"):
            self.send_map(endpoint[len("buildings/"):-len("/map")])
        elif endpoint == "calibrations":
            self.send_calibrations(query.get("from", [None])[0], query.get("to", [None])[0])
        else:
            self.send_empty(404)

    def send_map(self, building_id):
        for path, building in self.archives():
            if str(building["id"]) == building_id:
                break
        else:
            self.send_empty(404)
            return
        modified = int(os.path.getmtime(path))
        since = self.headers.get("If-Modified-Since")
        if since:
            try:
                if modified <= email.utils.parsedate_to_datetime(since).timestamp():
                    self.send_empty(304)
                    return
            except (TypeError, ValueError):
                pass
        size = os.path.getsize(path)
        self.send_response(200)
        self.send_header("Content-Type", "application/zip")
        self.send_header("Content-Length", str(size))
        self.send_header("Last-Modified", email.utils.formatdate(modified, usegmt=True))
        self.end_headers()
        with open(path, "rb") as f:
            while True:
                chunk = f.read(65536)
                if not chunk:
                    break
                self.wfile.write(chunk)

    def send_calibrations(self, from_device, to_device):
        path = os.path.join(self.data_dir, "calibrations.json")
        calibrations = []
        if os.path.isfile(path):
            with open(path, encoding="utf-8") as f:
                calibrations = json.load(f)
        matches = [c for c in calibrations
                   if (from_device is None or (c.get("fromDevice") or {}).get("name") == from_device)
                   and (to_device is None or (c.get("device") or {}).get("name") == to_device)]
        if matches:
            self.send_json(200, matches)
        else:
            self.send_empty(404)

    def do_PUT(self):
        endpoint, _ = self.route()
        if endpoint not in PUSH_ENDPOINTS:
            self.send_empty(404)
            return
        if not self.authorized():
            return
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length).decode("utf-8"))
        except ValueError:
            self.send_empty(400)
            return
        record = {"method": self.command, "path": endpoint,
                  "headers": {k.lower(): v for k, v in self.headers.items()}, "body": body}
        with self.push_lock:
            with open(os.path.join(self.data_dir, "pushes.jsonl"), "a", encoding="utf-8") as f:
                f.write(json.dumps(record) + "\n")
        self.send_empty(200)

    do_POST = do_PUT


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: backend.py PORT DATA_DIR")
    Handler.data_dir = sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("backend stand-in listening on http://127.0.0.1:%d/ serving %s"
          % (server.server_address[1], os.path.abspath(Handler.data_dir)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
