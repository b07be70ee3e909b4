#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (run from the project root).

Layouts: /mt, /dt, /do as the game's loaders read them; /gt, /c, /f as GameUtil reads them.
Art is placeholder boxes; sound is silent MIDI: a second for effects, ten minutes for music.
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
    screens[43] = (5, [item(103, 42, 1), item(206, 53, 0, 1, 0), item(101, 58, 1), item(207, 0, 100, 0, 4, 10, 0),
                       item(101, 59, 1), item(207, 0, 100, 0, 5, 10, 0), item(LEFT, 4098, SELECT), item(RIGHT, 4099, BACK)])
    screens[45] = (5, [item(103, 44, 1), item(101, 54, 1), item(101, 55, 1), item(RIGHT, 4101, BACK)])
    screens[46] = (1, [item(103, 57, 1)])                    # the terminal's buttons follow from its flags
    screens[47] = (1, [item(103, 56, 1)])                    # the character's stats follow
    out = struct.pack(">b", 48)
    for i in range(48):
        style, rows = screens[i]
        out += struct.pack(">bb", style, len(rows)) + b"".join(rows)
    return out


def tables():
    # /dt: int table, effects (none), item group, potion, two skills, 8 object types, two scripts
    out = b"\0" + b"\0\0\0\0"                                # int table, effects
    out += b"\0\0" + struct.pack(">hBBBbbbb", 1, 200, 60, 60, 0, 0, 0, 0)  # no resources; one item group row
    # items: a potion (name, icon, no stat pairs, grid slot 0, kind 1, group 0, listed, consumable and stacking,
    # script 1)
    out += b"\0\0" + struct.pack(">hii", 1, 65589, 0) + struct.pack(">hhhhhhhh", -1, -1, -1, -1, -1, -1, -1, -1) \
        + struct.pack(">hbbbbh", 0, 0, 1, 0, 0x19, 1)
    # skills: name, icon, kind (0 strike, 2 bolt), -, delay, damage type, damage min and max, reach from and to,
    # speed, charges, cooldown, item, sound
    skills = [(65587, 0, 0, 0, 400, 0, 4, 8, 0, 1, 0, 0, 400, -1, -1), (65588, 1, 2, 0, 600, 0, 3, 6, 0, 5, 64, 0, 600, -1, -1),
              (65591, 2, 0, 0, 1300, 0, 1, 3, 0, 1, 0, 0, 500, -1, -1)]  # 2: the monster's bite
    out += struct.pack(">hh", 0, len(skills)) + b"".join(struct.pack(">ihbbhbbbbbBbhhb", *k) for k in skills)
    out += b"\0\0" + struct.pack(">h", 8)
    for t in range(8):
        sprite = 80 if t == 1 else 200 + t                    # type 1 is the player, type 2 the monster
        attrs = [-1, 0, 0, sprite, 0, 0, 0]                   # no idle action; the sprite; a 16 by 16 box
        out += b"".join(struct.pack(">h", v) for v in attrs) + bytes([0xF8, 0xF8, 16, 16, 0xFF, 0, 0, 0, 0])
        out += part_type(sprite, 82 if t == 2 else None) if t in (1, 2, 3, 4) \
            else b"\0" + b"\0\0" + b"\0"                     # 3 gate, 4 terminal; a slain monster shows sprite 82
    # scripts: 0 asks to go on to the next area (op 99); 1 heals the player by 10 (ops 115, 4, 17 add, 116);
    # 2 shows a message (81), asks yes or no (82), on yes sets flag 5 (4, 9), shows a story page (83) and the
    # stats (131); 3 shows a message
    t = [(393216 + i).to_bytes(3, "big") for i in range(6)]
    scripts = [bytes([99]), bytes([115, 0, 4, 10, 17, 1, 116, 0]),
               bytes([81]) + t[2] + t[0] + bytes([82]) + t[2] + t[4] + bytes([25, 0, 26, 4, 1, 9, 5, 83]) + t[5]
               + bytes([131]), bytes([81]) + t[2] + t[3]]
    out += b"\0\0" + struct.pack(">h", len(scripts)) + b"".join(struct.pack(">h", len(c)) + c for c in scripts)
    return out


def blob(w, h, ground, wall, flags):
    """A map chunk's size and its ground, wall and flag layers, all cells written; its objects follow."""
    return struct.pack(">hhb", w, h, 3) + b"".join(b"\0" + b"".join(struct.pack(">h", v) for v in layer)
                                                  for layer in (ground, wall)) + b"\0" + bytes(flags)


def records(*objects):
    return struct.pack(">hh", 0, len(objects)) + b"".join(objects)


def room(w, h, *objects):
    """A room chunk that keeps the tiles under it and adds its objects."""
    return struct.pack(">hhb", w, h, 3) + struct.pack(">bb", 1, -w * h) * 2 + struct.pack(">bBb", 3, w * h, 0) \
        + records(*objects)


GROUND, WALL = 0, 102


def corner(shape):
    """The 4x4 tiles where four grid cells meet: bits 0-3 walls between them, 4-7 the empty ones."""
    ground, wall, flags = [], [], []
    for y in range(4):
        for x in range(4):
            quadrant = (y >> 1) * 2 + (x >> 1)
            solid = shape & (0x10, 0x20, 0x40, 0x80)[quadrant] \
                or shape & 1 and x in (1, 2) and y < 2 or shape & 2 and x > 1 and y in (1, 2) \
                or shape & 4 and x in (1, 2) and y > 1 or shape & 8 and x < 2 and y in (1, 2)
            ground.append(GROUND)
            wall.append(WALL if solid else -1)
            flags.append(8 if solid else 0)
    return blob(4, 4, ground, wall, flags) + records()


def table(entries):
    return struct.pack(">hh", 0, len(entries)) + b"".join(struct.pack(">h", len(e)) + e for e in entries)


def terminal():
    # /do template 1: an object of type 4 whose event 10 runs script 3
    return bytes([0]) + struct.pack(">hhbB", 1, 2, 4, 0) + struct.pack(">hhhbb", 5, 4, 1, 10, 3) + struct.pack(">h", -1)


# the cell grid that loadStage gives stage 0: walls in bits 0-3 (up, right, down, left), doors in 4-7
GRID = [[0, 4, 4, 0, 0, 0], [2, 2097483, 331, 12, 4, 0], [2, 346, 312, 449, 263, 8], [2, 282, 266, 280, 259, 8],
        [2, 300, 390, 268, 262, 8], [0, 1, 1, 1, 1, 0]]


def stage():
    """/dm: stage 0, the training hall: 6 by 6 tiles a cell of the grid, a door one tile wide."""
    size = 30
    flags = [[8] * size for _ in range(size)]
    for cy, row in enumerate(GRID):
        for cx, cell in enumerate(row):
            if cell & 0xf00 == 0:
                continue
            for y in range(6):
                for x in range(6):
                    sides = [d for d, edge in enumerate((y == 0, x == 5, y == 5, x == 0)) if edge]
                    if len(sides) == 2:
                        floor = all(cell & 0x11 << d == 0 for d in sides)
                    elif sides:
                        d = sides[0]
                        floor = cell & 1 << d == 0 and (cell & 16 << d == 0 or (x if d & 1 == 0 else y) == 2)
                    else:
                        floor = True
                    flags[6 * cy - 2 + y][6 * cx - 3 + x] = 0 if floor else 8
    cells = [f for row in flags for f in row]
    body = struct.pack(">ihbhhb", 65590, 1, -1, size, size, 3) + b"\0" + struct.pack(">%dh" % len(cells), *([GROUND] * len(cells)))
    body += b"\0" + struct.pack(">%dh" % len(cells), *[WALL if f else -1 for f in cells]) + b"\0" + bytes(cells)
    body += records(bytes([1, 6, 7, 0, 0, 0]),                                   # entry point in cell (1, 1)
                    bytes([5, 5, 19, 0, 0xC0, 0xC0, 0]) + struct.pack(">hhh", 128, 128, 2),  # trigger: script 2
                    bytes([9, 11, 12, 0, 0, 0, 1, 0x17, 1]),                     # terminal: talk, info, game, gate 1, event
                    bytes([7, 14, 12, 0, 0, 0, 3, 1, 0]))                        # gate 1 east of cell (2, 2)
    header = struct.pack(">hhh", 0, 1, 19) + bytes([6, 6, 1, 1, 0, 1, 5]) + struct.pack(">iii", 0, 0, 0)
    return table([body]) + header


def monster():
    # /do template 0: a walking unit (kind 2) of type 2 that blocks and can be hit, sees 6 tiles, 60% angry, rests
    # 800 ms after an attack, knows skill 2, health 10 + 5 from modifiers 2 and 7, no effects or slots; its loot: 5
    # experience a level and a potion half the time
    return bytes([2]) + struct.pack(">hhbB", 1, 2, 2, 0x74) + struct.pack(">hhbbhhhh", 2, 22, 6, 60, 10, 800, 4, 2) \
        + struct.pack(">bhbbhb", 2, 1, 0, 7, 5, 0) + struct.pack(">hh", 0, 0) \
        + struct.pack(">hhBbBBhhbh5hh", 3, 21, 5, 0, 0, 0, 0, 1, 50, 0, 0, 0, 0, 0, 0, -1)


def dungeon():
    # /dd: one level of two areas, a 4-5 by 4-5 maze with a start room and an end room
    level = struct.pack(">ib", 65586, 1) + bytes([0, 0, 2, 4, 5, 4, 5, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1,
                                                  1, 1, 1, 1, 0, 0, 0, 0]) + struct.pack(">h", 1)
    # placements: the start room in every area, the end room with the exit in area 0, a plain end room after it
    level += struct.pack(">h", 3) + bytes([0, 0, 0, 0, 9, 1, 1, 0, 0, 0, 0, 2, 2, 0, 0, 1, 9, 2])
    level += struct.pack(">h", 1) + bytes([0, 0, 9, 10, 2, 1, 0])          # spawn group: template 0, two, in 1 room of 10
    level += struct.pack(">h", 0)
    # the stage header: 4 by 4 tiles a cell; an odd fourth byte starts a lit cell's tiles at the wall row above its
    # floor, so what stands at the floor's top edge, or in the wall row that the cell above covers, shows
    header = struct.pack(">hhh", 0, 1, 19) + bytes([4, 4, 0, 1, 0, 1, 5]) + struct.pack(">iii", 0, 0, 0)
    dd = table([level]) + header + struct.pack(">hh", 0, 0)
    # /dr: the start room with the entry point, the end room with a one-tile trigger area running script 0, an
    # empty room
    start = room(4, 4, bytes([1, 2, 2, 0, 0, 0]))
    end = room(4, 4, bytes([5, 2, 2, 0, 0xC0, 0xC0, 0]) + struct.pack(">hhh", 128, 128, 0))
    edges = struct.pack(">hqh", 0, -0x5555555555555556, 1)
    dr = table([edges + struct.pack(">h", 0) + r for r in (start, end, room(4, 4))])
    dp0 = table([struct.pack(">Bhh", shape, shape, 1) + corner(shape) for shape in range(256)])
    door = blob(2, 2, [GROUND] * 4, [-2] * 4, [0] * 4)
    dpd = table([struct.pack(">hbbbb", 1, 0, side, 0, 0) + door + records() for side in (1, 2)])
    return dd, dr, dp0, dpd


def part_type(sprite, corpse=None):
    # one part shown at every facing (icon 15 = no palette), key 15 in the type's own table: all phases,
    # animation 280 at each facing, the sprite as its frame; a corpse's entry comes first for phase 10 (dead)
    entries = ([(1 << 10, corpse)] if corpse else []) + [(-1, sprite)]
    return (b"\x01" + struct.pack(">h", -256) + struct.pack(">hb", 8 * len(entries), len(entries))
            + b"".join(struct.pack(">hhhhhhbh", 15, mask, 280, 280, 280, 280, 1, s) for mask, s in entries))


def sprites():
    entries = []
    for sid in range(0, 9):
        entries.append((sid, 24, 24, 0, 0, 0x505050 + sid * 0x101010, 0))
    for sid in range(80, 82):
        entries.append((sid, 16, 16, -8, -16, 0x2040FF, 0))
    entries.append((82, 16, 8, -8, -8, 0xC8A878, 0))                 # the slain monster, lying flat
    for sid in range(141, 160):
        entries.append((sid, 8, 8, -4, -4, 0xFFFF00, 4))
    for sid in range(160, 224):
        entries.append((sid, 12, 12, 0, 0, 0x808080, 3))
    for sid, rgb in ((172, 0x404858), (173, 0x404858), (174, 0x404858), (175, 0x404858),
                     (176, 0x203060), (177, 0xD02020), (178, 0xFFD000), (179, 0x20A040)):
        entries.append((sid, 12, 12, 0, 0, rgb, 3))
    for sid in range(200, 208):
        entries.append((sid, 16, 16, -8, -16, {203: 0x806020, 204: 0x20C0C0}.get(sid, 0xD02020), 0))
    out = struct.pack(">h", len(entries))
    for e in entries:
        out += struct.pack(">hhhhhib", *e)
    anims = [(a, 4, 0) for a in range(280, 305)]
    out += struct.pack(">h", len(anims)) + b"".join(struct.pack(">hbb", *a) for a in anims)
    return out


def frames():
    # HUD frames, drawn at the screen's top corners and bottom centre: panels, warning, skill icons, cooldown bar
    hud = {16912: (44, 12, 2, 2), 16925: (36, 4, 6, 6), 16913: (28, 12, -30, 2), 16914: (28, 12, -30, 16),
           16915: (28, 12, -30, 30), 16954: (40, 8, -20, -10), 16955: (40, 8, -20, -10)}
    hud.update((f, (6, 6, 50, 5)) for f in range(16919, 16925))
    hud.update((f, (8, 8, -26, 4)) for f in range(16926, 16942))
    ids = list(range(16910, 16956))
    return struct.pack(">h", len(ids)) + b"".join(struct.pack(">ihhhh", f, *hud.get(f, (8, 24, -4, -24))) for f in ids)


def palette():
    colours = [0x000000, 0xFFFFFF, 0x202020, 0x404040, 0x606060, 0xC00000, 0x00C000, 0x0040A0, 0xFFFFFF, 0x000000,
               0x102040, 0x303030, 0xFFFFFF, 0x000000, 0xFFD000, 0x808080, 0xA8A8A8, 0x000000, 0x404040, 0xFFFFFF,
               0x000000, 0x404040, 0x202020, 0xFFFFFF, 0x000000, 0x00A0FF, 0xFF4040, 0x000000, 0x000000, 0x000000,
               0xFFFFFF, 0x000000, 0x000000, 0xC0C0C0, 0xFFFFFF, 0x000000, 0xFF0000]
    return struct.pack(">h", len(colours)) + b"".join(struct.pack(">i", c) for c in colours)


def silence(length):
    # one track holding nothing but its end, length ticks in (192 ticks a second at 120 beats a minute)
    track = b""
    while True:
        track = bytes([length & 0x7F | (0x80 if track else 0)]) + track
        length >>= 7
        if not length:
            break
    track += b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


write("mt", menus())
write("dt", tables())
write("do", struct.pack(">h", 0) + table([monster(), terminal()]))
write("dm", stage())
for name, data in zip(("dd", "dr", "dp0", "dpd"), dungeon()):
    write(name, data)
write("dp1", b"\0\0\0\0")
write("dp2", b"\0\0\0\0")
write("gt", sprites())
write("f", frames())
write("c", palette())
write("silence.mid", silence(192))
write("music.mid", silence(192 * 600))
write("s0.png", png(96, 48, (40, 80, 160)))
write("i0.png", png(12, 12, (255, 160, 0)))
