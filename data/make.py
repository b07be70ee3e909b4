#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (run from the project root).

Layouts: /mt, /dt, /do as the game's loaders read them; /gt, /c, /f as GameUtil reads them.
Art is placeholder boxes; sound is one silent WAV.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    raw = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def item(kind, *ints):
    return struct.pack(">bB", 3 + len(ints), kind) + b"".join(struct.pack(">i", v) for v in ints)


LEFT, RIGHT = 1, 2
SELECT, BACK = 1, 2


def menus():
    screens = {i: (1, [item(101, 33, 1)]) for i in range(48)}
    screens[0] = (8, [item(103, 131072, 1)] + [item(104, g, 0, a) for a, g in
                  ((2, 0), (6, 1), (21, 2), (22, 3), (1, 4), (8, 5))] + [item(RIGHT, 4101, BACK)])
    screens[38] = (5, [item(103, 38, 1), item(201, 39, 3, 0), item(201, 40, 3, 1), item(201, 41, 0x4000 | 42, -1),
                       item(201, 42, 0x4000 | 43, -1), item(201, 43, 14, -1), item(201, 44, 0x4000 | 45, -1),
                       item(201, 45, 4100, -1), item(LEFT, -1, SELECT)])
    screens[40] = (1, [item(101, 46, 1), item(201, 16, 18, -1), item(201, 17, 19, -1), item(LEFT, -1, SELECT)])
    screens[41] = (3, [item(103, 47, 1), item(201, 51, 4101, -1), item(201, 52, 11, -1), item(LEFT, -1, SELECT),
                       item(RIGHT, 4101, BACK)])
    screens[42] = (5, [item(103, 41, 1), item(LEFT, -1, SELECT), item(RIGHT, 4101, BACK)])
    screens[43] = (5, [item(103, 42, 1), item(206, 53, 0, 1, 0), item(207, 0, 100, 0, 4, 10, 0),
                       item(207, 0, 100, 0, 5, 10, 0), item(LEFT, 4098, SELECT), item(RIGHT, 4099, BACK)])
    screens[45] = (5, [item(103, 44, 1), item(101, 54, 1), item(101, 55, 1), item(RIGHT, 4101, BACK)])
    out = struct.pack(">b", 48)
    for i in range(48):
        style, rows = screens[i]
        out += struct.pack(">bb", style, len(rows)) + b"".join(rows)
    return out


def tables():
    # /dt: int table, state, skill and effect tables (empty), 8 object types, no scripts
    out = b"\0" + b"\0\0" + b"\0\0" + b"\0\0" + b"\0\0"      # readIntTable, resources, palette rows, drop, items
    out += b"\0\0\0\0" + b"\0\0\0\0"                          # skills, effects
    out += b"\0\0" + struct.pack(">h", 8)
    for t in range(8):
        attrs = [0, 0, 0, 200 + t, 0, 0, 0]
        out += b"".join(struct.pack(">h", v) for v in attrs) + bytes([0, 0, 0, 0, 0, 0, 0, 0, 0])
        out += b"\0" + b"\0\0" + b"\0"                        # no alt parts, attrLen 0, no frames
    out += b"\0\0" + b"\0\0"                                  # drop, no scripts
    return out


def sprites():
    entries = []
    for sid in range(0, 9):
        entries.append((sid, 24, 24, 0, 0, 0x505050 + sid * 0x101010, 0))
    for sid in range(80, 82):
        entries.append((sid, 16, 16, -8, -16, 0x2040FF, 0))
    for sid in range(141, 160):
        entries.append((sid, 8, 8, -4, -4, 0xFFFF00, 4))
    for sid in range(160, 224):
        entries.append((sid, 12, 12, 0, 0, 0x808080, 3))
    for sid in range(200, 208):
        entries.append((sid, 16, 16, -8, -16, 0xD02020, 0))
    out = struct.pack(">h", len(entries))
    for e in entries:
        out += struct.pack(">hhhhhib", *e)
    anims = [(a, 4, 0) for a in range(280, 305)]
    out += struct.pack(">h", len(anims)) + b"".join(struct.pack(">hbb", *a) for a in anims)
    return out


def frames():
    ids = list(range(16910, 16956))
    return struct.pack(">h", len(ids)) + b"".join(struct.pack(">ihhhh", f, 8, 24, -4, -24) for f in ids)


def palette():
    colours = [0x000000, 0xFFFFFF, 0x202020, 0x404040, 0x606060, 0xC00000, 0x00C000, 0x0040A0, 0xFFFFFF, 0x000000,
               0x102040, 0x303030, 0xFFFFFF, 0x000000, 0xFFD000, 0x808080, 0xFFFFFF, 0x000000, 0x404040, 0xFFFFFF,
               0x000000, 0x404040, 0x202020, 0xFFFFFF, 0x000000, 0x00A0FF, 0xFF4040, 0x000000, 0x000000, 0x000000,
               0xFFFFFF, 0x000000, 0x000000, 0xC0C0C0, 0xFFFFFF, 0x000000, 0xFF0000]
    return struct.pack(">h", len(colours)) + b"".join(struct.pack(">i", c) for c in colours)


def silence():
    samples = b"\x80" * 800
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt + b"data" + struct.pack("<I", len(samples)) + samples
    return b"RIFF" + struct.pack("<I", len(body)) + body


write("mt", menus())
write("dt", tables())
write("do", b"\0\0\0\0\0\0")
write("gt", sprites())
write("f", frames())
write("c", palette())
write("silence.wav", silence())
write("s0.png", png(96, 48, (40, 80, 160)))
write("i0.png", png(12, 12, (255, 160, 0)))
