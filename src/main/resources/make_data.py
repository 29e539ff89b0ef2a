#!/usr/bin/env python3
"""make_data.py: writes the game's data files into this folder (the jar root).

Run from the project folder:  python3 src/main/resources/make_data.py
It writes "b", "a", "l" (packs, no extension), "texts.bin" and "d.png", using only the
standard library. The level side (the "/l" pack, level sprites and tiles, their animation
packs) comes from level_data.py next to this file when it is there; anything nobody provides
gets a small placeholder that the game's parsers accept.

Formats, as the game's parsers read them (AppController / Actor):
  pack      u32 LE payload length, then payload: u16 LE count N, N x u32 LE offsets (the last
            one is the end of the data, so N - 1 entries), then the entries' bytes. Offsets are
            read into Java shorts, so a pack's data must stay below 32768 bytes.
  texts.bin u32 LE payload length, then: u16 LE count, 4 ignored bytes, and per text a u16 LE
            length and the bytes (ASCII; upper and lower case draw the same).
  "/b"      0 splash PNG, 1 sine table, 2 digit font PNG, 3 text font PNG, 4 menu tables,
            5 glyph widths, 6-20 raw 4-bit sprites and tiles, 16 menu sprite, 21-25 tones.
  "/a"      animation packs (Actor's pack parser), 11 is the menu sprite, 2 the map cursor.
"""
import math
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))

# ---------------------------------------------------------------------------------------------
# Small binary helpers
# ---------------------------------------------------------------------------------------------


def u8(v):
    return struct.pack("<B", v & 0xFF)


def u16(v):
    return struct.pack("<H", v & 0xFFFF)


def u32(v):
    return struct.pack("<I", v & 0xFFFFFFFF)


def make_pack(entries, name):
    """Packs the entries: u32 payload length, u16 offset count, u32 offsets, data."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    if offsets[-1] > 32767:
        raise SystemExit("pack %s: %d data bytes, over the 32767 the short offsets allow"
                         % (name, offsets[-1]))
    if len(offsets) > 127:
        raise SystemExit("pack %s: %d offsets, over the 127 a byte count allows" % (name, len(offsets)))
    payload = u16(len(offsets)) + b"".join(u32(o) for o in offsets) + b"".join(entries)
    return u32(len(payload)) + payload


def png(width, height, rgba_rows):
    """RGBA 8-bit PNG from rows of (r, g, b, a) tuples."""
    raw = bytearray()
    for row in rgba_rows:
        raw.append(0)
        for (r, g, b, a) in row:
            raw += bytes((r, g, b, a))

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9))
            + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------
# Fonts: a hand-written 7-pixel-high font (capitals; lower case draws the same shapes)
# ---------------------------------------------------------------------------------------------

FONT = {
    "A": [".##.", "#..#", "#..#", "####", "#..#", "#..#", "#..#"],
    "B": ["###.", "#..#", "#..#", "###.", "#..#", "#..#", "###."],
    "C": [".##.", "#..#", "#...", "#...", "#...", "#..#", ".##."],
    "D": ["###.", "#..#", "#..#", "#..#", "#..#", "#..#", "###."],
    "E": ["####", "#...", "#...", "###.", "#...", "#...", "####"],
    "F": ["####", "#...", "#...", "###.", "#...", "#...", "#..."],
    "G": [".##.", "#..#", "#...", "#.##", "#..#", "#..#", ".###"],
    "H": ["#..#", "#..#", "#..#", "####", "#..#", "#..#", "#..#"],
    "I": ["###", ".#.", ".#.", ".#.", ".#.", ".#.", "###"],
    "J": ["..##", "...#", "...#", "...#", "#..#", "#..#", ".##."],
    "K": ["#..#", "#..#", "#.#.", "##..", "#.#.", "#..#", "#..#"],
    "L": ["#...", "#...", "#...", "#...", "#...", "#...", "####"],
    "M": ["#...#", "##.##", "#.#.#", "#.#.#", "#...#", "#...#", "#...#"],
    "N": ["#..#", "##.#", "##.#", "#.##", "#.##", "#..#", "#..#"],
    "O": [".##.", "#..#", "#..#", "#..#", "#..#", "#..#", ".##."],
    "P": ["###.", "#..#", "#..#", "###.", "#...", "#...", "#..."],
    "Q": [".##.", "#..#", "#..#", "#..#", "#.##", ".##.", "...#"],
    "R": ["###.", "#..#", "#..#", "###.", "#.#.", "#..#", "#..#"],
    "S": [".##.", "#..#", "#...", ".##.", "...#", "#..#", ".##."],
    "T": ["#####", "..#..", "..#..", "..#..", "..#..", "..#..", "..#.."],
    "U": ["#..#", "#..#", "#..#", "#..#", "#..#", "#..#", ".##."],
    "V": ["#...#", "#...#", "#...#", "#...#", ".#.#.", ".#.#.", "..#.."],
    "W": ["#...#", "#...#", "#...#", "#.#.#", "#.#.#", "##.##", "#...#"],
    "X": ["#...#", "#...#", ".#.#.", "..#..", ".#.#.", "#...#", "#...#"],
    "Y": ["#...#", "#...#", ".#.#.", "..#..", "..#..", "..#..", "..#.."],
    "Z": ["####", "...#", "...#", "..#.", ".#..", "#...", "####"],
    "0": [".#.", "#.#", "#.#", "#.#", "#.#", "#.#", ".#."],
    "1": [".#.", "##.", ".#.", ".#.", ".#.", ".#.", "###"],
    "2": ["##.", "..#", "..#", ".#.", "#..", "#..", "###"],
    "3": ["##.", "..#", "..#", ".#.", "..#", "..#", "##."],
    "4": ["#.#", "#.#", "#.#", "###", "..#", "..#", "..#"],
    "5": ["###", "#..", "#..", "##.", "..#", "..#", "##."],
    "6": [".##", "#..", "#..", "##.", "#.#", "#.#", ".#."],
    "7": ["###", "..#", "..#", ".#.", ".#.", ".#.", ".#."],
    "8": [".#.", "#.#", "#.#", ".#.", "#.#", "#.#", ".#."],
    "9": [".#.", "#.#", "#.#", ".##", "..#", "..#", "##."],
    ".": [".", ".", ".", ".", ".", ".", "#"],
    ",": ["..", "..", "..", "..", "..", ".#", "#."],
    "!": ["#", "#", "#", "#", "#", ".", "#"],
    "?": [".##.", "#..#", "...#", "..#.", ".#..", "....", ".#.."],
    "'": ["#", "#", ".", ".", ".", ".", "."],
    '"': ["#.#", "#.#", "...", "...", "...", "...", "..."],
    "-": ["...", "...", "...", "###", "...", "...", "..."],
    ":": [".", ".", "#", ".", ".", "#", "."],
    ";": ["..", "..", ".#", "..", "..", ".#", "#."],
    "(": [".#", "#.", "#.", "#.", "#.", "#.", ".#"],
    ")": ["#.", ".#", ".#", ".#", ".#", ".#", "#."],
    "[": ["##", "#.", "#.", "#.", "#.", "#.", "##"],
    "]": ["##", ".#", ".#", ".#", ".#", ".#", "##"],
    "/": ["..#", "..#", ".#.", ".#.", ".#.", "#..", "#.."],
    "+": ["...", "...", ".#.", "###", ".#.", "...", "..."],
    "*": ["...", "#.#", ".#.", "###", ".#.", "#.#", "..."],
    "=": ["...", "...", "###", "...", "###", "...", "..."],
    "<": ["...", "..#", ".#.", "#..", ".#.", "..#", "..."],
    ">": ["...", "#..", ".#.", "..#", ".#.", "#..", "..."],
    "%": ["#..#", "...#", "..#.", ".#..", "#...", "#..#", "...."],
    "&": [".#..", "#.#.", "#.#.", ".#..", "#.##", "#..#", ".##."],
    "#": [".#.#.", ".#.#.", "#####", ".#.#.", "#####", ".#.#.", ".#.#."],
    "@": [".##.", "#..#", "#.##", "#.##", "#.##", "#...", ".###"],
    "_": ["....", "....", "....", "....", "....", "....", "####"],
}
BOX = ["###", "#.#", "#.#", "#.#", "#.#", "#.#", "###"]
FIRST_CHAR = 33           # the widths table starts at '!'
LAST_CHAR = 126
FONT_RGBA = (255, 255, 255, 255)


def glyph(c):
    ch = chr(c)
    return FONT.get(ch.upper(), BOX)


def font_widths():
    """Entry 5: one advance per code from 33 to 126 (glyph width plus one blank column)."""
    return bytes(len(glyph(c)[0]) + 1 for c in range(FIRST_CHAR, LAST_CHAR + 1))


def font_strip():
    """Entry 3: the glyphs side by side, 7 pixels high, in the order of the widths table."""
    widths = font_widths()
    total = sum(widths)
    rows = [[(0, 0, 0, 0)] * total for _ in range(7)]
    x = 0
    for i, c in enumerate(range(FIRST_CHAR, LAST_CHAR + 1)):
        g = glyph(c)
        for y in range(7):
            for gx, p in enumerate(g[y]):
                if p == "#":
                    rows[y][x + gx] = FONT_RGBA
        x += widths[i]
    return png(total, 7, rows)


DIGITS = {  # 3 x 4 digits in 4-pixel cells; glyph 10 stands for any code above '9'
    0: ["###", "#.#", "#.#", "###"], 1: ["##.", ".#.", ".#.", "###"],
    2: ["##.", "..#", ".#.", "###"], 3: ["###", ".##", "..#", "###"],
    4: ["#.#", "#.#", "###", "..#"], 5: ["###", "##.", "..#", "##."],
    6: ["#..", "###", "#.#", "###"], 7: ["###", "..#", ".#.", ".#."],
    8: ["###", "###", "#.#", "###"], 9: ["###", "#.#", "###", "..#"],
    10: [".#.", "...", ".#.", "..."],
}


def digit_strip():
    """Entry 2: eleven 4 x 4 cells."""
    rows = [[(0, 0, 0, 0)] * 44 for _ in range(4)]
    for d, g in DIGITS.items():
        for y in range(4):
            for x, p in enumerate(g[y]):
                if p == "#":
                    rows[y][4 * d + x] = (255, 255, 160, 255)
    return png(44, 4, rows)


def text_width(s):
    """measureText for font 3: 3 pixels per space, nothing below 32."""
    w = 0
    widths = font_widths()
    for ch in s:
        c = ord(ch)
        if c == 32:
            w += 3
        elif c > 32:
            w += widths[ord(chr(c).lower()) - FIRST_CHAR]
    return w


def wrap_lines(s, width=112):
    """The game's wrapText, to count the lines a text makes."""
    lines, start, line_begin, line_w = [], 0, 0, 0
    while start <= len(s) - 1:
        end = s.find(" ", start)
        if end == -1:
            end = len(s)
        if line_w + text_width(s[start:end]) > width:
            lines.append(s[line_begin:start])
            line_w = 0
            line_begin = start
        line_w += text_width(s[start:end if end == len(s) else end + 1])
        start = end + 1
    lines.append(s[line_begin:start - 1])
    return lines


def text_rows(text, scale=1, colour=(255, 255, 255, 255), shadow=None):
    """Renders a short text with the font into RGBA rows (for the placeholder images)."""
    widths = font_widths()
    w = sum(3 if ch == " " else widths[ord(ch.lower()) - FIRST_CHAR] for ch in text)
    w = w * scale + 1
    h = 7 * scale + 1
    rows = [[(0, 0, 0, 0)] * w for _ in range(h)]
    x = 0
    for ch in text:
        if ch == " ":
            x += 3 * scale
            continue
        g = glyph(ord(ch))
        for gy in range(7):
            for gx, p in enumerate(g[gy]):
                if p != "#":
                    continue
                for sy in range(scale):
                    for sx in range(scale):
                        px, py = x + gx * scale + sx, gy * scale + sy
                        if shadow:
                            rows[py + 1][px + 1] = shadow
                        rows[py][px] = colour
        x += widths[ord(ch.lower()) - FIRST_CHAR] * scale
    return rows


def splash_png(label):
    """A plain splash: a framed box with one label."""
    w, h = 100, 40
    rows = [[(40, 63, 41, 255)] * w for _ in range(h)]
    for x in range(w):
        rows[0][x] = rows[h - 1][x] = (0, 0, 0, 255)
    for y in range(h):
        rows[y][0] = rows[y][w - 1] = (0, 0, 0, 255)
    t = text_rows(label, 1, (255, 230, 120, 255))
    tx, ty = (w - len(t[0])) // 2, (h - len(t)) // 2
    for y, row in enumerate(t):
        for x, p in enumerate(row):
            if p[3]:
                rows[ty + y][tx + x] = p
    return png(w, h, rows)


# ---------------------------------------------------------------------------------------------
# 4-bit sprite images ("/b" 4 and up) and animation packs ("/a")
# ---------------------------------------------------------------------------------------------
# Image: 16 little-endian 4444 ARGB palette entries (entry 0 is made transparent by the game),
# then the tiles' pixels, two per byte, high nibble first, row by row.
# Animation pack: a skipped byte; tile count, then per tile width, height and a u16 LE offset
# of its pixels in the image; frame count, then per frame anchor x, anchor y, part count and
# per part tile, x, y, mirror bits; animation count, then per animation its length and per
# step frame, flags (low 6 bits: ticks) and mirror bits. Counts are single bytes.

PALETTE = [0x0F0F, 0xFFFF, 0xFFE4, 0xFF22, 0xF364, 0xFFC2, 0xF888, 0xF000,
           0xF8E8, 0xF4C4, 0xF48F, 0xFA52, 0xFCCC, 0xF555, 0xFF8F, 0xF0EE]
P_WHITE, P_YELLOW, P_RED, P_DKGREEN, P_GOLD, P_GREY, P_BLACK = 1, 2, 3, 4, 5, 6, 7


def sprite_image(tiles, palette=PALETTE):
    """tiles: list of (w, h, rows of palette indices). Returns (image bytes, tile table)."""
    data = bytearray()
    for c in palette:
        data += u16(c)
    table = []
    for (w, h, rows) in tiles:
        if (w * h) % 2 or w * h > 1024:
            raise SystemExit("tile %dx%d: needs an even pixel count of at most 1024" % (w, h))
        table.append((w, h, len(data)))
        flat = [p for row in rows for p in row]
        for i in range(0, len(flat), 2):
            data.append((flat[i] << 4) | flat[i + 1])
    return bytes(data), table


def anim_pack(tile_table, frames, anims):
    """frames: list of (anchor_x, anchor_y, [(tile, x, y), ...]); anims: list of [(frame, ticks), ...]."""
    out = bytearray(u8(0))
    out += u8(len(tile_table))
    for (w, h, off) in tile_table:
        out += u8(w) + u8(h) + u16(off)
    out += u8(len(frames))
    for (ax, ay, parts) in frames:
        out += u8(ax) + u8(ay) + u8(len(parts))
        for (t, x, y) in parts:
            out += u8(t) + u8(x) + u8(y) + u8(0)
    out += u8(len(anims))
    for steps in anims:
        out += u8(len(steps))
        for (f, ticks) in steps:
            out += u8(f) + u8(ticks) + u8(0)
    return bytes(out)


def grid(w, h, fill=0):
    return [[fill] * w for _ in range(h)]


def draw_pattern(rows, x, y, pattern, colour):
    for py, line in enumerate(pattern):
        for px, ch in enumerate(line):
            if ch == "#":
                rows[y + py][x + px] = colour


def star(colour, outline):
    rows = grid(10, 10)
    shape = ["....##....", "....##....", "...####...", "##########", ".########.",
             "..######..", "..######..", ".###..###.", ".##....##.", "##......##"]
    for y, line in enumerate(shape):
        for x, ch in enumerate(line):
            if ch == "#":
                rows[y][x] = colour
    if outline is not None:
        for y in range(10):
            for x in range(10):
                if rows[y][x] and not (0 < x < 9 and 0 < y < 9 and all(
                        rows[y + dy][x + dx] for dx, dy in ((1, 0), (-1, 0), (0, 1), (0, -1)))):
                    rows[y][x] = outline
                elif rows[y][x]:
                    rows[y][x] = 0
    return rows


def menu_sprite():
    """"/b" 16 and "/a" 11: logo backdrop (anim 0), item/scroll arrows (1, 2), score-row badge
    (3) and the summary medal rows (4 to 10, 0 to 4 stars, picked by 5 + deathless levels)."""
    logo = grid(64, 16)
    t = text_rows("SQUAD", 2)
    tx = (64 - len(t[0])) // 2
    for y, row in enumerate(t):
        for x, p in enumerate(row):
            if p[3]:
                logo[1 + y][tx + x] = P_YELLOW
    for y in range(1, 16):            # shadow one pixel down-right
        for x in range(63, 0, -1):
            if logo[y][x] == 0 and logo[y - 1][x - 1] == P_YELLOW:
                logo[y][x] = P_RED
    up = grid(6, 4)
    draw_pattern(up, 0, 0, ["..##..", ".####.", "######"], P_YELLOW)
    down = grid(6, 4)
    draw_pattern(down, 0, 0, ["######", ".####.", "..##.."], P_YELLOW)
    badge = grid(8, 10)
    draw_pattern(badge, 0, 0, ["########", "#......#", "#.####.#", "#.####.#", "#......#",
                               "#......#", "#.####.#", "#.####.#", "#......#", "########"], P_GOLD)
    tiles = [(64, 16, logo), (6, 4, up), (6, 4, down), (8, 10, badge),
             (10, 10, star(P_GOLD, None)), (10, 10, star(P_GREY, P_GREY))]
    image, table = sprite_image(tiles)
    frames = [(0, 0, [(0, 32, 6)]),      # 0 logo, drawn at the screen's top
              (0, 0, [(1, 0, 2)]),       # 1 up arrow (left of an item; scroll up)
              (0, 0, [(2, 0, 2)]),       # 2 down arrow (right of an item; scroll down)
              (0, 0, [(3, 0, 0)])]       # 3 score-row badge
    for n in range(5):                   # 4..8 medal rows with n gold stars
        frames.append((0, 0, [(4 if i < n else 5, 11 * i, 0) for i in range(4)]))
    anims = [[(0, 1)], [(1, 1)], [(2, 1)], [(3, 1)], [(4, 1)],
             [(4, 1)], [(5, 1)], [(6, 1)], [(7, 1)], [(8, 1)], [(8, 1)]]
    return image, anim_pack(table, frames, anims)


CURSOR_SHAPES = {
    "ring": ["....####....", "..##....##..", ".#........#.", ".#........#.", "#..........#", "#....##....#",
             "#....##....#", "#..........#", ".#........#.", ".#........#.", "..##....##..", "....####...."],
    "cross": ["##........##", "###......###", ".###....###.", "..###..###..", "...######...", "....####....",
              "....####....", "...######...", "..###..###..", ".###....###.", "###......###", "##........##"],
    "plus": ["....####....", "....#..#....", "....#..#....", "....#..#....", "#####..#####", "#..........#",
             "#..........#", "#####..#####", "....#..#....", "....#..#....", "....#..#....", "....####...."],
    "square": ["############", "#..........#", "#..........#", "#...####...#", "#...#..#...#", "#...#..#...#",
               "#...#..#...#", "#...#..#...#", "#...####...#", "#..........#", "#..........#", "############"],
    "diamond": [".....##.....", "....#..#....", "...#....#...", "..#......#..", ".#........#.", "#....##....#",
                "#....##....#", ".#........#.", "..#......#..", "...#....#...", "....#..#....", ".....##....."],
}
P_BLUE, P_ORANGE, P_GREEN, P_CYAN = 10, 11, 9, 15
# Cursor modes (hero.animId): 0 walk, 1 no way there, 2 knife, 3 rifle, 4 and 9 sniper shot,
# 5 grenade, 6 disarm, 7 heal, 8 use (also the marker over the exit), 10 scope view.
CURSOR_MODES = [("ring", P_WHITE), ("cross", P_RED), ("ring", P_RED), ("ring", P_ORANGE),
                ("diamond", P_YELLOW), ("ring", P_CYAN), ("square", P_YELLOW), ("plus", P_GREEN),
                ("square", P_BLUE), ("diamond", P_ORANGE), ("ring", P_GREY)]


def cursor_sprite():
    """"/a" 2 with its default image 10: the map cursor, one 12 x 12 frame per command mode
    (animations 0 to 10), centred on the cursor point."""
    tiles = []
    for shape, colour in CURSOR_MODES:
        t = grid(12, 12)
        draw_pattern(t, 0, 0, CURSOR_SHAPES[shape], colour)
        tiles.append((12, 12, t))
    image, table = sprite_image(tiles)
    frames = [(6, 6, [(i, 0, 0)]) for i in range(len(tiles))]
    anims = [[(i, 1)] for i in range(len(tiles))]
    return image, anim_pack(table, frames, anims)


def placeholder_image():
    """A plain 8 x 8 grey block: the smallest sprite image the drawing code reads."""
    image, _ = sprite_image([(8, 8, grid(8, 8, P_GREY))])
    return image


def placeholder_pack():
    """One 8 x 8 tile, one frame, one animation (for "/a" entries nobody provides)."""
    return anim_pack([(8, 8, 32)], [(4, 4, [(0, 0, 0)])], [[(0, 1)] for _ in range(9)])


# ---------------------------------------------------------------------------------------------
# Sine table and tones
# ---------------------------------------------------------------------------------------------

def sine_table():
    """Entry 1: sin(d) * 10,000,000 for whole degrees 0..90, 32-bit big-endian."""
    return b"".join(struct.pack(">i", int(round(math.sin(math.radians(d)) * 10000000)))
                    for d in range(91))


class Bits:
    def __init__(self):
        self.bits = []

    def put(self, value, n):
        for i in range(n - 1, -1, -1):
            self.bits.append((value >> i) & 1)

    def data(self):
        while len(self.bits) % 8:
            self.bits.append(0)
        return bytes(int("".join(map(str, self.bits[i:i + 8])), 2)
                     for i in range(0, len(self.bits), 8))


NOTE = {"P": 0, "C": 1, "C#": 2, "D": 3, "D#": 4, "E": 5, "F": 6, "F#": 7, "G": 8,
        "G#": 9, "A": 10, "A#": 11, "B": 12}


def tone(title, notes, tempo=12, scale=2):
    """A Smart Messaging ringing tone (the handset tone player's format): one basic song of one
    pattern. notes: list of (note name or "P", duration code 0=whole .. 5=1/32)."""
    b = Bits()
    b.put(0x02, 8)        # command part length
    b.put(0x25, 7)        # ringing-tone programming
    b.put(0, 1)
    b.put(0x1D, 7)        # sound
    b.put(0, 1)
    b.put(0x1, 3)         # basic song
    b.put(len(title), 4)
    for ch in title:
        b.put(ord(ch), 8)
    b.put(1, 8)           # one pattern
    b.put(0, 3)           # pattern header
    b.put(0, 2)           # pattern A
    b.put(0, 4)           # no loop
    b.put(len(notes) + 2, 8)
    b.put(0x4, 3)         # tempo
    b.put(tempo, 5)
    b.put(0x2, 3)         # scale
    b.put(scale, 2)
    for (n, d) in notes:
        b.put(0x1, 3)
        b.put(NOTE[n], 4)
        b.put(d, 3)
        b.put(0, 2)
    return b.data() + b"\x00"  # command end


def tones():
    """Entries 21-25: 0 menu tune, 1 briefing and result jingle, 2 lost, 3 spare, 4 hit."""
    return [
        tone("Menu", [("C", 3), ("E", 3), ("G", 3), ("C", 2), ("P", 3), ("G", 3), ("C", 1)]),
        tone("Brief", [("G", 3), ("G", 3), ("C", 2), ("E", 2), ("G", 1)]),
        tone("Lost", [("G", 2), ("F", 2), ("D#", 2), ("C", 1)]),
        tone("Beep", [("A", 3)]),
        tone("Hit", [("C", 4), ("P", 4), ("C", 4)]),
    ]


# ---------------------------------------------------------------------------------------------
# Texts
# ---------------------------------------------------------------------------------------------

T_EMPTY = 0         # no title (main menu) / blank item (help, last page)
T_SELECT = 1
T_BACK = 2          # fixed by the code (help soft key)
T_EXIT = 3
T_SOUND_ON = 4      # fixed by the code (sound toggle label while sound is on)
T_SOUND_OFF = 5     # fixed by the code (sound toggle label while sound is off)
T_SOUND_Q = 6
T_YES = 7
T_NO = 8
T_NEW_GAME = 9
T_CONTINUE = 10
T_LEVELS = 11
T_SCORES = 12
T_HELP = 13
T_ABOUT = 14
T_NEW_Q = 15
T_LOSE = 16
T_BRIEFING = 17
T_M1, T_M2, T_M3, T_M4 = 18, 19, 20, 21
T_QUICK_HELP = 22
T_MANUAL = 23
T_NAME = 24
T_OK = 25
T_START = 26
T_EXIT_Q = 27
T_PAUSED = 28
T_RESUME = 29
T_NEXT_LEVEL = 30
T_NEXT_PAGE = 31    # fixed by the code (help item)
T_PREV_PAGE = 32    # fixed by the code (help soft key)
T_RESTART = 33
T_QUIT_LEVEL = 34
T_RESTART_Q = 35
T_QUIT_Q = 36
T_FAILED = 37
T_RETRY = 38
T_COMPLETE = 39
T_CONGRATS = 40
T_CAMPAIGN_DONE = 41
T_NEXT = 42

TEXTS = {
    T_EMPTY: "",
    T_SELECT: "Select",
    T_BACK: "Back",
    T_EXIT: "Exit",
    T_SOUND_ON: "Sound: on",
    T_SOUND_OFF: "Sound: off",
    T_SOUND_Q: "Play with sound?",
    T_YES: "Yes",
    T_NO: "No",
    T_NEW_GAME: "New game",
    T_CONTINUE: "Continue",
    T_LEVELS: "Select mission",
    T_SCORES: "High scores",
    T_HELP: "Help",
    T_ABOUT: "About",
    T_NEW_Q: "Start a new game?",
    T_LOSE: "Saved progress is lost",
    T_BRIEFING: "Briefing",
    T_M1: "Mission 1",
    T_M2: "Mission 2",
    T_M3: "Mission 4",
    T_M4: "Mission 5",
    T_QUICK_HELP: "Quick help",
    T_MANUAL: "How to play",
    T_NAME: "Enter your name",
    T_OK: "OK",
    T_START: "Start",
    T_EXIT_Q: "Exit the game?",
    T_PAUSED: "Paused",
    T_RESUME: "Resume",
    T_NEXT_LEVEL: "Go on",
    T_NEXT_PAGE: "Next page",
    T_PREV_PAGE: "Previous",
    T_RESTART: "Restart level",
    T_QUIT_LEVEL: "Quit level",
    T_RESTART_Q: "Restart level?",
    T_QUIT_Q: "Quit level?",
    T_FAILED: "Mission failed",
    T_RETRY: "Retry",
    T_COMPLETE: "Mission complete",
    T_CONGRATS: "Well done!",
    T_CAMPAIGN_DONE: "Campaign complete",
    T_NEXT: "Next",
    70: "Boss level",
    71: "Loading",
}

# 43-69: the long "How to play" text, word-wrapped at startup (at most 123 lines in all).
MANUAL = [
    "YOUR SQUAD",
    "You lead a squad of up to three soldiers through enemy ground. Reach the exit of each "
    "map with your squad alive.",
    "THE CURSOR",
    "Move the cursor with the arrow keys or 2, 4, 6 and 8. Its shape shows what the "
    "selected soldier will do.",
    "Press 5 or the fire key to give the order shown by the cursor.",
    "MOVING",
    "Point at open ground and press 5: the soldier finds a path there around walls.",
    "Press # to move the whole squad together. The squad takes a formation around the "
    "cursor.",
    "Press 0 to select the next soldier. The bar at the bottom shows who is in command.",
    "FIGHTING",
    "Point at an enemy and press 5 to attack. Close up the knife is silent; from afar the "
    "rifle fires.",
    "The sniper can look far ahead: press * to open the scope and * again to close it.",
    "Grenades hit everyone near the blast, friend or foe. Keep your squad clear.",
    "A mounted gun can be used by a soldier standing next to it.",
    "MINES AND AID",
    "Mines hide on the ground. Point at a mine and press 5 to disarm it before anyone "
    "walks over it.",
    "A wounded soldier can be healed by a comrade: point at him and press 5.",
    "THE SCREEN",
    "The view follows the cursor. The panel at the bottom shows the soldier in command, "
    "his health and his ammunition.",
    "A red frame means a soldier of yours is hit.",
    "BOSS LEVELS",
    "Missions 3 and 6 are assaults: your squad rides through a long defended road. Aim "
    "and fire, and watch the bar.",
    "SCORE",
    "Each enemy beaten scores points. A fast finish adds a time bonus, and each soldier "
    "alive adds more.",
    "A mission done without losses earns a star. Stars are shown after each mission.",
    "KEYS",
    "1 help, right soft key pause menu, 0 next soldier, # squad move, * scope.",
]

ABOUT = [
    "SQUAD",
    "A squad tactics game for 128 x 128 phones.",
    "Lead three soldiers through six missions.",
    "Made for MIDP 2.",
    "Version ",                 # the game appends MIDlet-Version here
    "Thanks for playing!",
]

# 78-87: help texts picked by the letters of text 88 (groups ended by a space). Each page starts
# with 'a', a single space that makes an empty first line under the "Next page" item, and
# fits 6 lines (a screen with an item cannot scroll). Pages: 0 normal play, 1 scope view,
# 2 boss level (the game opens these three from play with key 1), then general pages.
HELP = [
    " ",
    "Arrows move the cursor. 5 gives the order the cursor shows. 0 next soldier, # whole "
    "squad.",
    "Scope view: arrows aim, 5 fires, * closes the scope and 0 picks the next soldier.",
    "Boss level: your squad rides on. Aim with the arrows and fire with 5 before the "
    "enemy does.",
    "The cursor shape shows the order: walk, attack, disarm, heal or use a gun.",
    "Press 1 in a mission for this help, and the right soft key to pause.",
    "Reach the exit with your squad. Losing a soldier ends the mission.",
    "A mission without losses earns a star.",
    "Grenades hit everyone near the blast.",
    "Good luck, commander!",
]
HELP_PAGES = "ab ac ad ae afh ag aij "

BRIEFINGS = [  # 89-100: three texts for each non-boss mission (levels 0, 1, 3, 4)
    "Mission 1: the border.",
    "Enemy scouts hold the road past the river.",
    "Get your squad through to the exit on the far side.",
    "Mission 2: the camp.",
    "The enemy camp guards the pass. Mines lie near the gate.",
    "Clear a way and reach the exit.",
    "Mission 4: the town.",
    "The town is full of snipers. Use the scope.",
    "Keep the squad together and reach the exit.",
    "Mission 5: the base.",
    "The last base before the enemy headquarters.",
    "Break through; then the final assault begins.",
]

SUMMARY = [  # 101-108
    "Kills",
    "Score",
    "Total",
    "Time bonus",
    "No losses: a star!",
    "Squad lost",
    "Campaign total",
    "Direct hit!",
]

NAMES = ["ALEX", "BETH", "CARL", "DANA", "ERIK", "FRAN", "GREG", "HANK", "IVAN", "JUDY"]


def all_texts():
    texts = dict(TEXTS)
    for first, group in ((43, MANUAL), (72, ABOUT), (78, HELP), (88, [HELP_PAGES]),
                         (89, BRIEFINGS), (101, SUMMARY), (109, NAMES)):
        for i, s in enumerate(group):
            texts[first + i] = s
    count = max(texts) + 1
    out = []
    for i in range(count):
        if i not in texts:
            raise SystemExit("text %d is missing" % i)
        s = texts[i]
        if any(not (32 <= ord(c) <= 126) for c in s):
            raise SystemExit("text %d: only printable ASCII can be drawn" % i)
        out.append(s)
    return out


def check_texts(texts):
    assert len(MANUAL) == 27 and len(ABOUT) == 6 and len(HELP) == 10
    assert len(BRIEFINGS) == 12 and len(SUMMARY) == 8 and len(NAMES) == 10
    lines = sum(len(wrap_lines(s)) for s in MANUAL)
    if lines > 123:
        raise SystemExit("long text wraps into %d lines; the game keeps 123" % lines)
    for page in HELP_PAGES.split(" ")[:-1]:
        n = sum(len(wrap_lines(texts[78 + ord(ch) - 97])) for ch in page)
        if n > 6:
            raise SystemExit("help page %r wraps into %d lines; 6 fit" % (page, n))
    for i, s in enumerate(texts):
        for word in s.split(" "):
            if text_width(word) > 112:
                raise SystemExit("text %d: word %r is wider than a line" % (i, word))
    for s in NAMES:
        if len(s) > 4:
            raise SystemExit("high-score names must fit the 137-byte save record (4 letters)")
    return lines


def texts_bin(texts):
    payload = u16(len(texts)) + u32(0)
    for s in texts:
        b = s.encode("ascii")
        payload += u16(len(b)) + b
    return u32(len(payload)) + payload


# ---------------------------------------------------------------------------------------------
# Menu tables ("/b" 4)
# ---------------------------------------------------------------------------------------------
# Per screen: title, items, left soft key, right soft key, each a (text, action) pair. Bit 7
# of an item's text disables it. Left soft key = back/no, right soft key = select/yes.
DISABLED = 0x80

A_NONE, A_NEW, A_CONTINUE, A_LEVELS, A_SCORES, A_HELP_MENU, A_ABOUT, A_EXIT_Q = 0, 3, 4, 5, 7, 9, 10, 11
A_SELECT, A_NAME_DONE, A_START, A_BACK, A_PLAY_LEVEL, A_BACK2 = 12, 15, 16, 17, 18, 19
A_NEXT_PAGE, A_PREV_PAGE, A_SOUND, A_QUICK_HELP, A_MANUAL = 20, 21, 22, 24, 25
A_YES, A_NO, A_RESUME, A_AFTER_LEVEL, A_RETRY, A_QUIT_LEVEL, A_BRIEFING = 26, 27, 28, 29, 30, 31, 32

MENUS = [
    # 0 sound question at start: item 1 turns sound on, item 2 off
    [(T_SOUND_Q, A_NONE), (T_YES, A_SOUND), (T_NO, A_SOUND), (T_EMPTY, A_NONE), (T_SELECT, A_SELECT)],
    # 1 main menu (title 0: no title line; item 2 continue is enabled by the code, item 5 is the
    #   sound toggle the code relabels)
    [(T_EMPTY, A_NONE), (T_NEW_GAME, A_NEW), (T_CONTINUE | DISABLED, A_CONTINUE),
     (T_LEVELS, A_LEVELS), (T_SCORES, A_SCORES), (T_SOUND_ON, A_SOUND), (T_HELP, A_HELP_MENU),
     (T_ABOUT, A_ABOUT), (T_EXIT, A_EXIT_Q), (T_EXIT, A_EXIT_Q), (T_SELECT, A_SELECT)],
    # 2 new game while a campaign runs (item 1 is a note, drawn without arrows)
    [(T_NEW_Q, A_NONE), (T_LOSE, A_NONE), (T_NO, A_NO), (T_YES, A_YES)],
    # 3 name entry (letters drawn by the code)
    [(T_NAME, A_NONE), (T_EMPTY, A_NONE), (T_OK, A_NAME_DONE)],
    # 4 briefing (text lines drawn by the code)
    [(T_BRIEFING, A_NONE), (T_BACK, A_BACK), (T_START, A_START)],
    # 5 continue: briefing of the saved mission
    [(T_CONTINUE, A_NONE), (T_BACK, A_BACK), (T_START, A_START)],
    # 6 mission select: rows 1-4 are levels 0, 1, 3, 4; the code disables locked rows
    [(T_LEVELS, A_NONE), (T_M1, A_PLAY_LEVEL), (T_M2, A_PLAY_LEVEL), (T_M3, A_PLAY_LEVEL),
     (T_M4, A_PLAY_LEVEL), (T_BACK, A_BACK), (T_SELECT, A_SELECT)],
    # 7 help menu (opened by action 9)
    [(T_HELP, A_NONE), (T_QUICK_HELP, A_QUICK_HELP), (T_MANUAL, A_MANUAL), (T_BACK, A_BACK),
     (T_SELECT, A_SELECT)],
    # 8 help pages: the code rewrites item 1 (next page / blank) and the left soft key
    [(T_QUICK_HELP, A_NONE), (T_NEXT_PAGE, A_NEXT_PAGE), (T_BACK, A_BACK2), (T_SELECT, A_SELECT)],
    # 9 long text
    [(T_MANUAL, A_NONE), (T_BACK, A_BACK2), (T_EMPTY, A_NONE)],
    # 10 about
    [(T_ABOUT, A_NONE), (T_BACK, A_BACK2), (T_EMPTY, A_NONE)],
    # 11 exit question
    [(T_EXIT_Q, A_NONE), (T_NO, A_NO), (T_YES, A_YES)],
    # 12 pause menu; item 2 is enabled by the code only while a won campaign level ends
    [(T_PAUSED, A_NONE), (T_RESUME, A_RESUME), (T_NEXT_LEVEL | DISABLED, A_RESUME),
     (T_RESTART, A_RETRY), (T_QUIT_LEVEL, A_QUIT_LEVEL), (T_SOUND_ON, A_SOUND),
     (T_QUICK_HELP, A_QUICK_HELP), (T_RESUME, A_BACK2), (T_SELECT, A_SELECT)],
    # 13 restart question (from the pause menu)
    [(T_RESTART_Q, A_NONE), (T_NO, A_NO), (T_YES, A_YES)],
    # 14 quit-level question
    [(T_QUIT_Q, A_NONE), (T_NO, A_NO), (T_YES, A_YES)],
    # 15 level lost
    [(T_FAILED, A_NONE), (T_RETRY, A_RETRY), (T_QUIT_LEVEL, A_QUIT_LEVEL), (T_EMPTY, A_NONE),
     (T_SELECT, A_SELECT)],
    # 16 level won: summary drawn by the code
    [(T_COMPLETE, A_NONE), (T_EMPTY, A_NONE), (T_NEXT, A_AFTER_LEVEL)],
    # 17 campaign finished (item 1 is a note, drawn without arrows); next: name entry
    [(T_CONGRATS, A_NONE), (T_CAMPAIGN_DONE, A_CONTINUE), (T_EMPTY, A_NONE), (T_NEXT, A_CONTINUE)],
    # 18 high scores: list drawn by the code
    [(T_SCORES, A_NONE), (T_BACK, A_BACK), (T_EMPTY, A_NONE)],
]


def menu_tables():
    out = bytearray(u8(len(MENUS)))
    for screen in MENUS:
        out += u8(len(screen))
        for (code, action) in screen:
            if (code & 0x7F) >= 128 or action >= 128:
                raise SystemExit("menu codes and actions are bytes below 128")
            out += u8(code) + u8(action)
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Assembly
# ---------------------------------------------------------------------------------------------

B_COUNT = 26          # "/b" entries 0..25
A_MIN_COUNT = 14      # "/a" entries 0..13 (the level loader walks them all)
L_COUNT = 11          # "/l" entries 0..10


def placeholder_level_entries():
    """Minimal "/l" entries: all-walkable tile kinds, a 16 x 13 empty map, empty waypoint graphs
    and no actors. Enough for the startup table read; levels need level_data.py."""
    tile_kinds = bytes(64)
    blank_map = bytes([0, 16, 13, 0, 0]) + bytes(16 * 13)
    return [tile_kinds, blank_map, blank_map, b"\x00", b"\x00"] + [b"\x00"] * 6


def load_level_side():
    sys.dont_write_bytecode = True      # no __pycache__ next to the data (it would go in the jar)
    sys.path.insert(0, HERE)
    try:
        import level_data
    except ImportError as e:
        if getattr(e, "name", None) != "level_data":
            raise
        print("make_data: no level_data.py; level entries are placeholders")
        return None, {}, {}
    entries = list(level_data.level_entries()) if hasattr(level_data, "level_entries") else None
    images = dict(level_data.level_images()) if hasattr(level_data, "level_images") else {}
    anims = dict(level_data.level_anims()) if hasattr(level_data, "level_anims") else {}
    return entries, images, anims


def merge(name, count, mine, theirs, owned, placeholder):
    out = []
    for i in range(count):
        if i in mine and i in theirs:
            if i in owned:
                print("make_data: warning: %s %d comes from both scripts; make_data.py's is kept"
                      % (name, i))
                out.append(mine[i])
            else:
                print("make_data: warning: %s %d comes from both scripts; level_data.py's is kept"
                      % (name, i))
                out.append(theirs[i])
        elif i in mine:
            out.append(mine[i])
        elif i in theirs:
            out.append(theirs[i])
        else:
            out.append(placeholder(i))
    return out


def main():
    texts = all_texts()
    lines = check_texts(texts)
    level_entries, level_images, level_anims = load_level_side()

    menu_image, menu_pack = menu_sprite()
    cursor_image, cursor_pack = cursor_sprite()

    mine_b = {0: splash_png("SQUAD"), 1: sine_table(), 2: digit_strip(), 3: font_strip(),
              4: menu_tables(), 5: font_widths(), 16: menu_image}
    for i, t in enumerate(tones()):
        mine_b[21 + i] = t
    mine_b[10] = cursor_image            # the cursor pack's image: the two go together
    owned_b = {0, 1, 2, 3, 4, 5, 10, 16, 21, 22, 23, 24, 25}
    extra = [i for i in level_images if i >= B_COUNT or i > 20 or i < 6]
    if extra:
        print("make_data: warning: level_data.py gives \"/b\" %s outside 6-20" % extra)
    b_entries = merge('"/b"', B_COUNT, mine_b, level_images, owned_b, lambda i: placeholder_image())

    mine_a = {2: cursor_pack, 11: menu_pack}
    owned_a = {2, 11}
    a_count = max([A_MIN_COUNT] + [i + 1 for i in level_anims])
    a_entries = merge('"/a"', a_count, mine_a, level_anims, owned_a, lambda i: placeholder_pack())

    if level_entries is None:
        level_entries = placeholder_level_entries()
    elif len(level_entries) < L_COUNT:
        print("make_data: warning: level_data.py gives %d \"/l\" entries; padding to %d"
              % (len(level_entries), L_COUNT))
        level_entries = level_entries + placeholder_level_entries()[len(level_entries):]

    files = {
        "b": make_pack(b_entries, "/b"),
        "a": make_pack(a_entries, "/a"),
        "l": make_pack(level_entries, "/l"),
        "texts.bin": texts_bin(texts),
        "d.png": splash_png("LOADING"),
    }
    for name, data in files.items():
        with open(os.path.join(HERE, name), "wb") as f:
            f.write(data)
        print("make_data: wrote %-9s %6d bytes" % (name, len(data)))
    print("make_data: %d texts, long text %d lines" % (len(texts), lines))


if __name__ == "__main__":
    main()
