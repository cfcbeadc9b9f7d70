#!/usr/bin/env python3
"""Stand-in for the app's data server (stub, not the real service).

Serves the folder stubs/data as the app reads it: GET {dataPath}list_ja.plist and
GET {dataPath}files/<name>. Prints each usage log POST ({logPath}&code=...) and each push
registration POST that it receives, and answers both with 200. Listens on the loopback port
that src/main/assets/plist/ParametersCommon.plist names (8212).

    python3 stubs/server.py [--port 8212] [--data stubs/data]
"""
import argparse
import os
import sys
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, unquote, parse_qs


class Handler(BaseHTTPRequestHandler):
    data = None

    def do_GET(self):
        path = unquote(urlsplit(self.path).path).lstrip("/")
        full = os.path.realpath(os.path.join(self.data, path))
        if not full.startswith(self.data + os.sep) or not os.path.isfile(full):
            self.send_error(404)
            return
        with open(full, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        parts = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        if parts.path == "/log":
            print("log: " + ", ".join(parse_qs(parts.query).get("code", [""])), flush=True)
        elif parts.path == "/register":
            fields = parse_qs(body)
            print("registration: " + " ".join(k + "=" + ",".join(v) for k, v in sorted(fields.items())), flush=True)
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, format, *args):
        sys.stderr.write("%s\n" % (format % args))


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8212)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = parser.parse_args()
    Handler.data = os.path.realpath(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stub data server on 127.0.0.1:%d serving %s" % (args.port, Handler.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
