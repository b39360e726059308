#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources, in the forms the readers take:
compiled scripts (tools/scripts/**/*.asm) in their .rc archives, the .db tables, the SPRX
sprites, the map's ini/BSET/BLAY/BEVE files, blank placeholder PNGs and silent MIDI music.
Run from the repo root."""
import os, re, struct, zlib

OUT = "src/main/resources"


def put(path, data):
    path = OUT + path
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def png(w, h, colours, stacked=False):
    """A blank placeholder: one colour per cell, the cells side by side (or stacked)."""
    n = len(colours)
    if stacked:
        raw = b"".join(b"\0" + bytes(c) * w for c in colours for _ in range(h // n))
    else:
        raw = b"".join(b"\0" + b"".join(bytes(c) * (w // n) for c in colours) for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def archive(entries):
    """An .rc archive: each entry sits at the slot its name's hash probes to."""
    n = len(entries)
    names = list(entries)
    slots = [None] * n
    for name in names:
        h = javahash(name.upper())
        s = (h & 0x7FFFFFFF) % n
        while slots[s] is not None:
            s = (s + 1) % n
        slots[s] = (h, name)
    body, where = b"", {}
    for name in names:
        where[name] = (len(body), len(entries[name]))
        body += entries[name]
    head = struct.pack(">HBBiii", 0x5243, 1, 1, 0, 0, n)
    head += b"".join(struct.pack(">i", h) for h, _ in slots)
    head += b"".join(struct.pack(">iii", where[name][0], where[name][1], 0) for _, name in slots)
    return head + body


def javahash(s):
    h = 0
    for c in s:
        h = (31 * h + ord(c)) & 0xFFFFFFFF
    return h - (1 << 32) if h & 0x80000000 else h


def table(rows):
    """A .db table of string columns, keyed by column 0."""
    s16 = lambda s: struct.pack(">H", 2 * len(s)) + s.encode("utf-16-be")
    cols = len(rows[0])
    out = struct.pack(">HBBiBBH", 0x4442, 1, 1, 0, 0, cols, len(rows))
    out += b"".join(b"\x04" + s16("c%d" % i) for i in range(cols))
    for row in rows:
        assert len(row) == cols, row
        out += b"".join(s16(str(v)) for v in row)
    return out


def sprite(rects, frames, seqs):
    """SPRX: frames are (bounds(top,bottom,left,right), parts[(rect,dx,dy,flags)], boxes[(x,y,w,h)]),
    sequences are lists of frame indices."""
    out = struct.pack(">IBBi", 0x53505258, 0x22, 1, len(rects))
    out += b"".join(struct.pack(">4h", *r) for r in rects)
    out += struct.pack(">i", len(frames))
    for bounds, parts, boxes in frames:
        out += struct.pack(">iii4h", len(parts), len(boxes), 0, *bounds)
        out += b"".join(struct.pack(">4h", *p) for p in parts)
        out += b"".join(struct.pack(">4h", *b) for b in boxes)
    out += struct.pack(">i", len(seqs))
    for seq in seqs:
        out += struct.pack(">iBi", len(seq), 0, 0) + b"".join(struct.pack(">h", f) for f in seq)
    return out


OPS = {"mov": 0, "add": 1, "sub": 2, "mul": 3, "div": 4, "mod": 5, "inc": 8, "dec": 9,
       "goto": 19, "jeq": 20, "jne": 21, "jgt": 22, "jlt": 23, "jge": 24, "jle": 25,
       "push": 26, "pop": 27, "ret": 29, "call": 30, "wait": 31}


def assemble(text):
    """One script file: `method NAME` starts an entry point; `label:` names the next block;
    operands: #n literal, "text" string, vN variable, R the result register, a label for jumps."""
    methods, strings = [], []
    for line in text.splitlines():
        line = line.split(";")[0].strip()
        if not line:
            continue
        if line.startswith("method "):
            methods.append((line[7:].strip(), [], {}))
        elif line.endswith(":"):
            methods[-1][2][line[:-1]] = len(methods[-1][1])
        else:
            op, _, rest = line.partition(" ")
            methods[-1][1].append((op, re.findall(r'"[^"]*"|\S+', rest)))

    def string(s):
        if s not in strings:
            strings.append(s)
        return strings.index(s)

    def operand(a, labels, op):
        if a.startswith("#"):
            return struct.pack(">BH", 1, int(a[1:]))
        if a.startswith('"'):
            return struct.pack(">BH", 18 if op == "call" else 3, string(a[1:-1]))
        if a == "R":
            return b"\x11"
        if a[0] == "v" and a[1:].isdigit():
            return struct.pack(">BH", 4, int(a[1:]))
        return struct.pack(">BH", 19, labels[a])

    out = struct.pack(">ii", 0, 0) + struct.pack(">ii", 0, 0)
    blocks = []
    for name, code, labels in methods:
        blocks.append((name, [bytes([OPS[op]]) + b"".join(operand(a, labels, op) for a in args)
                              for op, args in code]))
    out += struct.pack(">i", len(strings)) + b"".join(utf(s) for s in strings)
    out += struct.pack(">i", len(blocks))
    for name, code in blocks:
        out += utf(name) + struct.pack(">ii", 0, len(code))
        out += b"".join(struct.pack(">i", len(b)) + b for b in code)
    return out


def scripts():
    archives = {}
    for folder, _, files in os.walk("tools/scripts"):
        for f in sorted(files):
            path = os.path.join(folder, f)[len("tools/scripts"):].replace(os.sep, "/")[:-4] + ".s"
            data = assemble(open(os.path.join(folder, f), encoding="utf-8").read())
            archives.setdefault("/" + path.split("/")[1] + ".rc", {})[path] = data
    for name, entries in archives.items():
        put(name, archive(entries))


# Placeholder sizes where the code reads an image's size or cuts cells from it; others are 128x96.
SIZES = {"140": (240, 320), "58": (120, 10), "59": (120, 10), "60": (120, 10), "122": (220, 22),
         "123": (286, 30), "124": (26, 30), "126": (110, 15), "127": (110, 15), "128": (110, 15),
         "150": (110, 20), "151": (110, 20), "152": (20, 15), "61": (24, 12), "62": (24, 12),
         "logo": (120, 60), "mainmenu": (120, 100), "actor1": (48, 32), "map/t1": (48, 16),
         "box": (96, 32), "goods": (16, 16), "skill1": (48, 48),
         "54": (24, 24), "55": (44, 11), "85": (100, 6), "86": (100, 6), "87": (100, 6), "88": (100, 6)}
# Cell colours, left to right: the menu captions (stacked, shaded apart so the selection shows);
# tiles floor, wall, event mark; player, NPC, enemy; chest shut, chest open, building.
COLOURS = {"140": [(24, 24, 64, 255)], "mainmenu": [(40 + 40 * i, 80, 160, 255) for i in range(5)],
           "map/t1": [(60, 120, 60, 255), (110, 70, 40, 255), (200, 170, 60, 255)],
           "actor1": [(220, 200, 40, 255), (60, 110, 220, 255), (200, 50, 50, 255)],
           "box": [(150, 90, 30, 255), (230, 190, 110, 255), (140, 140, 150, 255)],
           "goods": [(80, 200, 80, 255)], "skill1": [(120, 200, 255, 255)],
           # The HUD: quick-slot frame, slot key labels, HP bar (86) and its trail (87), MP bar
           # (88) and its trail (85).
           "54": [(150, 150, 170, 255)], "55": [(230, 230, 230, 255)], "86": [(220, 40, 40, 255)],
           "87": [(250, 170, 170, 255)], "88": [(40, 90, 230, 255)], "85": [(160, 190, 250, 255)]}


def images():
    table = open("src/main/java/unnamed/ResourceTable.java", encoding="utf-8").read()
    names = re.findall(r'"([^"]*)"', table.split("String[] IMAGE_NAMES")[1].split("};")[0])
    for name in names:
        w, h = SIZES.get(name, (128, 96))
        put("/" + name + ".png", png(w, h, COLOURS.get(name, [(90, 90, 120, 255)]), name == "mainmenu"))


def still(w, h, boxes=(), rect=0):
    """A frame drawing one w x h rect with its bottom centre on the anchor, and its boxes."""
    return ((-h, 0, -(w // 2), w // 2), [(rect, -(w // 2), -h, 0)], list(boxes))


def sprites():
    # The menu: one caption per entry, then the overlay (an empty frame) last.
    rects = [(0, 20 * i, 120, 20) for i in range(5)]
    frames = [((-40, 0, -60, 60), [(i, -60, -20, 0)], []) for i in range(5)] + [((0, 0, 0, 0), [], [])]
    put("/mainmenu.sprite", sprite(rects, frames, [[i] for i in range(6)]))
    # Player, NPC and enemy are cells of actor1; 48 sequences of 4 frames cover every action
    # (the player's combo needs 3 or more). Box 0 is the body; the enemy's box 1 is its reach.
    body, seqs = (-8, -32, 16, 32), [[0] * 4] * 48
    for name, x, boxes in (("actor1", 0, [body]), ("npc1", 16, [body]), ("enemy1", 32, [body, (-16, -40, 32, 48)])):
        put("/%s.sprite" % name, sprite([(x, 0, 16, 32)], [still(16, 32, boxes)], seqs))
    put("/flya.sprite", sprite([(0, 0, 16, 32)], [still(16, 32, [body])], seqs))
    # The player's weapon (auxSprite, drawn with the player): box 0 only in the attacks, 8 to 19.
    effect = sprite([], [((0, 0, 0, 0), [], []), ((0, 0, 0, 0), [], [(-24, -40, 48, 48)])],
                    [[1 if 8 <= s <= 19 else 0] * 4 for s in range(48)])
    put("/effect.sprite", effect)
    put("/flyb.sprite", effect)
    # Chest: shut, then opening (its script resumes at frame 2); building: one frame.
    lid = [(-8, -16, 16, 16)]
    put("/box.sprite", sprite([(8, 16, 16, 16), (40, 16, 16, 16)], [still(16, 16, lid), still(16, 16, lid, 1)],
                              [[0], [1, 1, 1, 1]]))
    put("/bldg.sprite", sprite([(64, 0, 32, 32)], [still(32, 32, [(-16, -32, 32, 32)])], [[0]]))
    put("/goods.sprite", sprite([(0, 0, 16, 16)], [still(16, 16, [(-8, -16, 16, 16)])], [[0]] * 20))
    # Skill 1 (effect kind 34: sequences 0-3 by facing); box 0 is what hits.
    put("/skill1.sprite", sprite([(0, 0, 48, 48)], [still(48, 48, [(-24, -48, 48, 48)])], [[0] * 4] * 4))
    # Intro and ending box: setStart plays sequences 0-4, setOver starts at 6.
    put("/story.sprite", sprite([(0, 0, 96, 64)], [still(96, 64)], [[0]] * 7))
    generic = sprite([(0, 0, 8, 8)], [still(8, 8)], [[0]] * 8)
    # The level-up animation: eight frames, so its rise (frames 0-2) and fall (3 on) both show.
    put("/shengji.sprite", sprite([(0, 0, 8, 8)], [still(8, 8)], [[0] * 8] * 8))
    for name in ("lj", "xgg", "cxdh", "ui/map_role", "ui/next", "xinxin", "look", "arrow", "ann",
                 "djts", "leaf", "taohao", "passivity", "elite", "fly", "npcxs", "dtcs", "map/yun", "ysgj",
                 "ysdl") + tuple("skill%d" % i for i in range(2, 11)):
        put("/%s.sprite" % name, generic)


TABLES = {
    # 1 hp, 2 mp, 3 attack, 4 dodge per mille, 5 accuracy per mille, 6 crit per mille, 7-10 growths,
    # 11 name, 12 image to preload (0 none)
    "actor": [[1, 100, 50, 12, 100, 900, 50, 0, 0, 0, 0, "Hero", 0]],
    # 1 level, 2 name, 3 hp, 4 attack, 5 defence, 6 accuracy, 7 dodge, 8 crit, 9-10 potion drop
    # ids/per mille, 11-14 weapon/recovery drops, 15-16 herb drop, 17-18 gold drop, 19 exp,
    # 20-23 head/shoes drops, 24 kind (1 melee), 25-26 sprite/image, 27 AI level, 28 step,
    # 29 chase range in tiles, 30 move step
    "enemy": [[1, 1, "Slime", 40, 8, 2, 800, 100, 30, 1, 300, 0, 0, 0, 0, 1, 500, 20, 1000, 35,
               0, 0, 0, 0, 1, "/enemy1.sprite", "actor1", 1, 2, 5, 2]],
    # 2 type (1 whirl: the caster spins, no weapon swing, so the skill hits), 3 power, 4 growth,
    # 5 damage percent, 6 mp, 7 text (a, b), 8 effect kind (34 at the caster), 9 frames,
    # 10 params (t=0 drawn), 11 cooldown, 12, 18 crit bonus
    "skill": [[1, "Whirl", 1, 10, 2, 150, 10, "dmg a mp b", 34, "0", "t=0", 2, 0, 0, 0, 0, 0, 0, 0, 0]],
    # 1 name, 2 price, 3 level, 4 amount, 5 durability, 6 attack bonuses, 7 crit, 8 text, 9 icon,
    # 10, 11 attack type, 12 range
    "weapon": [[1, "Bronze sword", 80, 1, 1, 100, "5,0", 0, "A plain blade", 2, 0, 0, 0],
               [2, "Iron sword", 300, 1, 1, 100, "12,0", 0, "A heavy blade", 3, 0, 0, 0]],
    # 1-5 as weapon, 6 defence, 7 text, 8 icon, 9 effect (1 max hp), 10 amount
    "recovery": [[1, "Jade ring", 60, 1, 1, 100, 2, "A ring that guards", 4, 1, 10]],
    # 1 name, 2 price, 3 effect (9 hp, 8 mp), 4 amount, 5 durability, 6 text, 7 hp, 8 mp, 9 icon
    "physic": [[1, "Red potion", 20, 9, 1, 1, "Restores 50 HP", 50, 0, 5],
               [2, "Blue potion", 30, 8, 1, 1, "Restores 30 MP", 0, 30, 6]],
    # 1 name, 2 effect, 3 text, 4 icon
    "mission": [[1, "Herb", 0, "A healing herb", 7]],
    # 1-5 as weapon, 6 defence, 7 text, 8 icon
    "head": [[1, "Leather cap", 40, 1, 1, 100, 2, "A soft cap", 8]],
    # 1-5 as weapon, 6 agility, 7 defence, 8 text, 9 icon
    "shoes": [[1, "Straw sandals", 30, 1, 1, 100, 1, 1, "Light shoes", 9]],
}


def tables():
    for name, rows in TABLES.items():
        put("/gamedb/%s.db" % name, table(rows))


def gamemap():
    """Map m1: 24x24 tiles with a wall border and some inner walls; three event tiles."""
    cols = rows = 24
    walls = {(12, r) for r in range(1, 9)} | {(c, 12) for c in range(1, 9)} | {(16, 6), (17, 6), (16, 7), (17, 7)}
    events = {(3, 6): "/ev1.s", (20, 3): "/scene.s", (3, 1): "/fly.s"}
    cells = []
    for r in range(rows):
        for c in range(cols):
            wall = c in (0, cols - 1) or r in (0, rows - 1) or (c, r) in walls
            cells.append(0x1000 | (2 if wall else 3 if (c, r) in events else 1))
    ini = ["NAME=m1", "SIZE=%d,%d" % (cols, rows), "TILESET=/t1", "LAYER=/l0", "OBJECT=/o", "EVENT=/e"]
    put("/map/m1/m1.ini", "".join(line + "\r\n" for line in ini).encode("latin-1"))
    # Tiles floor, wall (tx 0 blocks), event mark.
    put("/map/t1", b"BSET" + struct.pack("<BHHHHi", 1, 16, 16, 3, 48, 3)
        + bytes([1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0]))
    put("/map/m1/l0", b"BLAY" + struct.pack("<BHHHH", 3, 16, 16, cols, rows) + struct.pack("<%dH" % len(cells), *cells))
    put("/map/m1/e", b"BEVE" + struct.pack("<BH", 1, len(events)) + b"".join(
        struct.pack("<HHHB", i + 1, c, r, len(name)) + name.encode("utf-16-le")
        for i, ((c, r), name) in enumerate(events.items())))


def music():
    # A silent MIDI file: format 0, one track holding only its end.
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\0\xff\x2f\0"
    for name in ("menu", "m1"):
        put("/music/%s.mid" % name, midi)


if __name__ == "__main__":
    scripts()
    images()
    sprites()
    tables()
    gamemap()
    music()
