#!/usr/bin/env python3
"""Ad server stand-in: a plain local replacement for the ad service the game talks to.

It is not the real ad network. It answers the game's `clientRequestAd` with the four `tns:` tags,
serves a one-colour PNG banner as wide as the request's `w`, takes the click-through, and hands
out a new client id when the request carries `cid=-1`.

    python3 stubs/adserver.py [port] [--status CODE]

`--status CODE` answers every ad request with that HTTP status instead (to see the error screens).
"""
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

STATUS = 200
next_client = [1]


def png(width, height, rgb):
    row = b"\0" + bytes(rgb) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    head = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", head)
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def send(self, code, kind, body):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = "http://%s:%d/" % self.server.server_address[:2]
        if url.path.endswith("/clientRequestAd"):
            if STATUS != 200:
                return self.send(STATUS, "text/plain", b"error")
            cid = query.get("cid", "-1")
            if cid == "-1":
                cid = "client%d" % next_client[0]
                next_client[0] += 1
            width = max(1, min(int(query.get("w", "176") or 176), 1024))
            body = ("<tns:Ad><tns:Text>Local test ad</tns:Text>"
                    "<tns:Image>%simage?w=%d&amp;cid=%s</tns:Image>"
                    "<tns:URL>%sclick?cid=%s</tns:URL>"
                    "<tns:Client Id>%s</tns:Client Id></tns:Ad>" % (host, width, cid, host, cid, cid))
            return self.send(200, "text/xml", body.encode("ascii"))
        if url.path.endswith("/image"):
            width = max(1, min(int(query.get("w", "176") or 176), 1024))
            return self.send(200, "image/png", png(width, 24, (255, 200, 0)))
        if url.path.endswith("/click"):
            return self.send(200, "text/html", b"<html><body>Ad clicked</body></html>")
        self.send(404, "text/plain", b"not found")

    def log_message(self, fmt, *args):
        sys.stderr.write("adserver: " + fmt % args + "\n")


if __name__ == "__main__":
    args = sys.argv[1:]
    if "--status" in args:
        i = args.index("--status")
        STATUS = int(args[i + 1])
        del args[i:i + 2]
    port = int(args[0]) if args else 8088
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
