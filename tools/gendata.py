#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources, in the forms the readers take:
compiled scripts (tools/scripts/**/*.asm) in their .rc archives, the .db tables, the SPRX
sprites, the map's BSET/BLAY/BEVE files and blank placeholder PNGs. Run from the repo root."""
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


def png(w, h, rgba):
    """A blank placeholder: one colour all over."""
    raw = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))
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
         "logo": (120, 60), "mainmenu": (120, 100), "actor1": (16, 32), "map/t1": (32, 16)}
COLOURS = {"140": (24, 24, 64, 255), "map/t1": (60, 120, 60, 255), "actor1": (220, 200, 40, 255)}


def images():
    table = open("src/main/java/unnamed/ResourceTable.java", encoding="utf-8").read()
    names = re.findall(r'"([^"]*)"', table.split("String[] IMAGE_NAMES")[1].split("};")[0])
    for name in names:
        w, h = SIZES.get(name, (128, 96))
        put("/" + name + ".png", png(w, h, COLOURS.get(name, (90, 90, 120, 255))))
    # The menu captions are one band each, shaded apart so the selected entry can be told.
    bands = b"".join(b"\0" + bytes((40 + 40 * (y // 20), 80, 160, 255)) * 120 for y in range(100))
    put("/mainmenu.png", png(120, 100, (0, 0, 0, 0))[:33] + pngdata(120, 100, bands))
    # Tile 0 is floor, tile 1 is wall.
    put("/map/t1.png", png(32, 16, (60, 120, 60, 255))[:33] + pngdata(32, 16, b"".join(
        b"\0" + bytes((60, 120, 60, 255)) * 16 + bytes((110, 70, 40, 255)) * 16 for _ in range(16))))


def pngdata(w, h, raw):
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def sprites():
    # The menu: one caption per entry, then the overlay (an empty frame) last.
    rects = [(0, 20 * i, 120, 20) for i in range(5)]
    frames = [((-40, 0, -60, 60), [(i, -60, -20, 0)], []) for i in range(5)] + [((0, 0, 0, 0), [], [])]
    put("/mainmenu.sprite", sprite(rects, frames, [[i] for i in range(6)]))


if __name__ == "__main__":
    scripts()
    images()
    sprites()
