#!/usr/bin/env python3
"""Stand-in for the remote log API: serves ingest_url, prints each JSON log on one line."""
import json
from http.server import BaseHTTPRequestHandler, HTTPServer


class Ingest(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/ingest":
            return self.send_error(404)
        log = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        print(log["level"], log["event"], json.dumps(log["message"]), json.dumps(log["extra"]), flush=True)
        self.send_response(204)
        self.end_headers()


HTTPServer(("localhost", 8765), Ingest).serve_forever()
