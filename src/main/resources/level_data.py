# level_data.py: the level data of the game, as plain tables and the small helpers that pack them.
# make_data.py imports it: level_entries() gives the "/l" pack entries (0 tile kinds, 1-2 maps,
# 3-4 waypoint graphs, 5-10 actor lists of levels 0-5), level_images() the "/b" sprite images and
# the tile image (20), level_anims() the "/a" animation packs. Sprites and tiles are plain
# coloured blocks, one colour per kind. Python 3, standard library only.
import math
import struct

# ---------- colours: 4-bit r, g, b; stored as little-endian 4444 ARGB ----------
def col(r, g, b):
    return struct.pack('<H', 0xF000 | r << 8 | g << 4 | b)

def palette(colours, size=16):          # entry 0 stays transparent
    return b'\0\0' + b''.join(col(*c) for c in colours) + b'\0\0' * (size - 1 - len(colours))

# ---------- animation packs ("/a") and their sprite images ("/b") ----------
class Sheet:
    """Tiles are solid w x h blocks of one palette colour (0 = transparent); frames are lists of
    (w, h, colour, x, y) parts, part 0 drawn on top; anims are lists of (frame, ticks)."""
    def __init__(self, colours):
        self.colours, self.tiles, self.frames, self.anims = colours, [], [], {}

    def tile(self, w, h, c):
        if (w, h, c) not in self.tiles:
            self.tiles.append((w, h, c))
        return self.tiles.index((w, h, c))

    def frame(self, ax, ay, parts):
        f = (ax, ay, tuple((self.tile(w, h, c), x, y) for w, h, c, x, y in parts))
        if f not in self.frames:
            self.frames.append(f)
        return self.frames.index(f)

    def anim(self, n, *steps):          # steps: (ax, ay, parts, ticks)
        self.anims[n] = [(self.frame(ax, ay, p), t) for ax, ay, p, t in steps]

    def image(self):
        return palette(self.colours) + b''.join(bytes([c * 17]) * (w * h // 2) for w, h, c in self.tiles)

    def pack(self):
        out, off = bytearray([0, len(self.tiles)]), 32
        for w, h, c in self.tiles:
            out += struct.pack('<BBh', w, h, off)
            off += w * h // 2
        out.append(len(self.frames))
        for ax, ay, parts in self.frames:
            out += bytes([ax, ay, len(parts)])
            for t, x, y in parts:
                out += struct.pack('<BbbB', t, x, y, 0)
        assert len(self.frames) < 128 and sorted(self.anims) == list(range(len(self.anims)))
        out.append(len(self.anims))
        for n in sorted(self.anims):
            out.append(len(self.anims[n]))
            for f, t in self.anims[n]:
                out += bytes([f, t, 0])
        return bytes(out)

WHITE, YELLOW, GREY, BLACK = (15, 15, 15), (15, 15, 0), (8, 8, 8), (0, 0, 0)
DIRS = [(0, -1), (1, -1), (1, 0), (1, 1), (0, 1), (-1, 1), (-1, 0), (-1, -1)]
EDGE = [(3, 0), (6, 0), (6, 5), (6, 10), (3, 10), (0, 10), (0, 5), (0, 0)]   # facing marks on an 8x12 body
FLASH = [(2, 0), (4, 0), (4, 4), (4, 8), (2, 8), (0, 8), (0, 4), (0, 0)]

def person(c, f, flash=False, head=None):
    """8x12 body anchored at its feet with a mark (or a muzzle flash) on the facing side; part 1,
    the head, is the frame's second part, where a shot counts as a direct hit."""
    mark = (4, 4, 2) + FLASH[f] if flash else (2, 2, 1) + EDGE[f]
    return 4, 11, [mark, (4, 4, head or c, 2, 0), (8, 12, c, 0, 0)]

def people_pack(colours, bodies, count, head=None):
    """Anims 0 to count-1 in groups of 24 (one group per body colour 3, 4, 5): idle 0-7, walk 8-15,
    attack 16-23 by facing (the enemies' attack is 16-23 only); then death, then the gun post (65)."""
    s = Sheet(colours)
    for n in range(count):
        c, f = bodies[min(n // 24, len(bodies) - 1)], n % 8
        if n % 24 >= 16 and (len(bodies) > 1 or n < 24):
            s.anim(n, person(c, f, True, head) + (3,), person(c, f, False, head) + (3,))
        else:
            s.anim(n, person(c, f, False, head) + (4,))
    s.anim(count, (4, 11, [(8, 12, 6, 0, 0)], 4), (6, 5, [(12, 6, 6, 0, 0)], 12))
    return s

def players():                           # /a 0, image 6: soldier blue, sniper cyan, medic white
    s = people_pack([BLACK, YELLOW, (2, 5, 15), (0, 13, 13), (15, 15, 15), (6, 6, 6), (11, 10, 5)], [3, 4, 5], 64)
    s.anim(65, person(7, 0) + (4,))
    return s

def enemies():                           # /a 3, image 17: red soldiers, death 58; the green ambusher
    # (its anim 42): 40 hidden, 41 rising, 42-49 standing and 50-57 firing by facing
    s = people_pack([WHITE, YELLOW, (14, 1, 1), (7, 0, 0), GREY, (9, 3, 3), (3, 9, 3), (1, 5, 1)], [3], 58, 4)
    s.anim(40, (4, 5, [(8, 6, 7, 0, 0)], 4))
    s.anim(41, (4, 5, [(8, 6, 7, 0, 0)], 3), (4, 8, [(8, 9, 7, 0, 0)], 3))
    for f in range(8):
        s.anim(42 + f, person(7, f, False, 8) + (4,))
        s.anim(50 + f, person(7, f, True, 8) + (3,), person(7, f, False, 8) + (3,))
    return s

def mines():                             # /a 4, image 18: yellow and black mine
    s = Sheet([(15, 12, 0), BLACK])
    s.anim(0, (3, 2, [(2, 2, 2, 2, 1), (6, 4, 1, 0, 0)], 4))
    return s

def barrel_parts(a):                     # the mounted gun's barrel at angle a (degrees, 90 = up)
    return [(2, 2, 2, 4 + round(d * math.cos(math.radians(a))), 5 - round(d * math.sin(math.radians(a))))
            for d in (5, 3)]

def objects():                           # /a 6, image 13: mounted gun 0-7, explosive 8, exit 9,
    # explosive target 10, route blockers 11 and 12, cover 13
    # Actor.paint never draws the exit (type 7); its frame only sizes it, the map's 'x' tiles and
    # the cursor pack's animation 8 above it show where it is.
    s = Sheet([(7, 7, 7), BLACK, (15, 7, 0), (6, 2, 0), (0, 15, 4), WHITE, (14, 1, 1), YELLOW, (4, 6, 9),
               (12, 10, 6), (5, 7, 3)])
    for n, a in enumerate([90, 90, 80, 65, 45, 135, 115, 100]):
        s.anim(n, (5, 9, barrel_parts(a) + [(6, 6, 1, 2, 4), (10, 10, 0, 0, 0)], 4))
    s.anim(8, (4, 9, [(8, 2, 4, 0, 4), (8, 10, 3, 0, 0)], 4))
    s.anim(9, (6, 6, [(4, 4, 6, 4, 4), (12, 12, 5, 0, 0)], 4))
    s.anim(10, (5, 9, [(10, 2, 8, 0, 4), (10, 10, 7, 0, 0)], 4))
    s.anim(11, (6, 11, [(12, 12, 9, 0, 0)], 4))
    s.anim(12, (8, 7, [(16, 8, 10, 0, 0)], 4))
    s.anim(13, (8, 5, [(16, 6, 11, 0, 0)], 4))
    return s

def effects():                           # /a 7, image 12: 0 explosion, 1 smoke, 2 fire, 3 shot flash
    s = Sheet([YELLOW, (15, 8, 0), (15, 2, 0), GREY, (5, 5, 5), WHITE])
    s.anim(0, *[(z // 2, z // 2, [(z, z, c, 0, 0)], 2) for z, c in ((4, 1), (8, 2), (12, 3), (8, 4))])
    s.anim(1, (3, 3, [(6, 6, 4, 0, 0)], 3), (4, 4, [(8, 8, 5, 0, 0)], 3))
    s.anim(2, (3, 3, [(6, 6, 2, 0, 0)], 2), (3, 3, [(6, 6, 3, 0, 0)], 2))
    s.anim(3, (2, 2, [(4, 4, 6, 0, 0)], 1), (1, 1, [(2, 2, 1, 0, 0)], 1))
    return s

def grenade():                           # /a 8, image 19: the falling grenade, 4 frames of 1 tick
    s = Sheet([(4, 7, 1)])
    s.anim(0, *[(2, 2, [(4, 4, 1, 0, 0)], 1)] * 4)
    return s

def vehicle():                           # /a 1, image 8: boss vehicle; part 0 is the turret mount
    s = Sheet([(2, 8, 2), (1, 4, 1), (4, 11, 4)])
    for n in range(7):
        s.anim(n, (7, 10, [(6, 6, 3, 4, 7), (2, 20, 2, 0, 0), (2, 20, 2, 12, 0), (14, 20, 1, 0, 0)], 4))
    return s

def pursuers():                          # /a 9, image 14: orange pursuers; odd anims 1-9 attack
    s = Sheet([(15, 6, 0), WHITE, YELLOW])
    body = [(2, 2, 2, 4, 0), (10, 14, 1, 0, 0)]
    for n in range(12):
        if n % 2 and n < 10:
            s.anim(n, (5, 7, [(6, 4, 3, 2, 0)] + body[1:], 3), (5, 7, body, 3))
        else:
            s.anim(n, (5, 7, body, 4))
    return s

def turret():                            # /a 10, image 15: turret 1-8 by direction, 0 as 1, 9 wreck
    s = Sheet([(12, 12, 12), (3, 3, 3), (4, 1, 1)])
    for n in range(9):
        dx, dy = DIRS[max(n - 1, 0)]
        s.anim(n, (7, 7, [(2, 2, 2, 6 + 6 * dx, 6 + 6 * dy), (2, 2, 2, 6 + 4 * dx, 6 + 4 * dy),
                          (6, 6, 1, 4, 4), (14, 14, 0, 0, 0)], 4))
    s.anim(9, (7, 7, [(6, 6, 3, 4, 4), (14, 14, 0, 0, 0)], 4))
    return s

def hud():                               # /a 12, image 11: status bar 0-2 per player, 3-5 knife mode, 6 scope
    s = Sheet([(2, 5, 15), (0, 13, 13), (15, 15, 15), (11, 10, 5), (15, 0, 0), (9, 6, 2), GREY, (0, 9, 0)])
    icons = [[(6, 4, 4, 72, 5)], [(6, 4, 4, 72, 5)], [(4, 4, 6, 51, 5), (4, 4, 5, 69, 5)]]
    for n in range(6):
        s.anim(n, (0, 0, [(16, 10, n % 3 + 1, 3, 2)] + (icons[n] if n < 3 else [(8, 2, 7, 70, 6)]), 4))
    s.anim(6, (0, 0, [(2, 2, 0, 62, 62), (52, 2, 8, 6, 56), (2, 48, 8, 6, 8), (2, 48, 8, 56, 8),
                      (16, 2, 8, 10, 31), (16, 2, 8, 38, 31), (2, 16, 8, 31, 10), (2, 16, 8, 31, 38),
                      (52, 2, 8, 6, 6), (2, 2, 0, 0, 0)], 4))
    assert s.anims[6][0][0] == 6
    return s

def boss_hud():                          # /a 13, image 9: boss status bar
    s = Sheet([(2, 8, 2), (15, 12, 0)])
    s.anim(0, (0, 0, [(8, 12, 1, 4, 6), (6, 4, 2, 92, 6)], 4))
    return s

SHEETS = {0: (players, 6), 1: (vehicle, 8), 3: (enemies, 17), 4: (mines, 18),
          6: (objects, 13), 7: (effects, 12), 8: (grenade, 19), 9: (pursuers, 14), 10: (turret, 15),
          12: (hud, 11), 13: (boss_hud, 9)}

# ---------- map tiles (image 20: 26 colours, then 64 one-byte pixels per 8x8 tile) ----------
TILE_COLOURS = [(12, 11, 7), (10, 9, 5), (5, 4, 4), (3, 2, 2), (9, 9, 8), (7, 7, 6), (0, 13, 4), (15, 15, 15)]
TILE_KINDS = bytes([0x00, 0x21, 0x00, 0x00])   # floor; wall (blocks walking, and sight as type 1); road; exit pad

def tile_pixels(kind):
    if kind == 1:                         # wall: bricks
        return bytes(4 if y % 4 == 3 or x == (0 if y % 8 < 4 else 4) else 3 for y in range(8) for x in range(8))
    if kind == 3:                         # exit pad: green and white squares
        return bytes(7 if (x // 4 + y // 4) % 2 else 8 for y in range(8) for x in range(8))
    base = 1 if kind == 0 else 5
    return bytes(base + (1 if (x, y) in ((2, 2), (6, 5)) else 0) for y in range(8) for x in range(8))

def tile_image():
    return palette(TILE_COLOURS, 26) + b''.join(tile_pixels(k) for k in range(len(TILE_KINDS)))

# ---------- maps: '#' wall, '.' floor, ',' road, 'x' exit pad (under each level's exit) ----------
MAP0 = """
################################
#..............#...............#
#..............#.............xx#
#..............#.............xx#
#....,,,,,.....#...............#
#....#####.....,.....,,,,,.....#
#..............,.....,,,,,.....#
#..............#.....#####.....#
#..............#...............#
#..............#...............#
#..............#...............#
#..............#...............#
#####,,,###############,,,######
#.........#....................#
#.........#....................#
#.........#.......###..........#
#.........#.......###..........#
#.........,.......###..........#
#.........,.......###..........#
#.........#.......###..........#
#.........#....................#
#.........#....................#
#.........#....................#
################################"""
MAP1 = """
################################
#.........#.........,,,,,......#
#.........#....................#
#.........#....................#
#.........#....................#
#.........#..........#.........#
#.........#..........#.........#
#..###....#..........#.........#
#..###....#..........#....###..#
#.........#...####...#....###..#
#.........#...####...#.........#
#.........#...####...#.........#
#.........#..........#.........#
#.........#..........#.........#
#.........#..........#.........#
#.........#..........#.........#
#.........#..........#.........#
#.........#..........#.........#
#.........#..........#.........#
#....................#.........#
#....................#.........#
#.....,,,,,,,,,,.....#.......xx#
#....................#.......xx#
################################"""

def grid(text):
    return [['.#,x'.index(ch) for ch in row] for row in text.split()]

def map_entry(text):
    g = grid(text)
    return bytes([0, len(g[0]), len(g), 0, 0]) + bytes(c for row in g for c in row)

# ---------- waypoint graphs: one area over the whole map ----------
WAYPOINTS = {
    0: [(24, 20), (100, 24), (24, 70), (100, 70), (52, 88), (52, 100), (52, 112), (108, 48), (124, 48),
        (140, 48), (236, 24), (160, 24), (160, 84), (236, 84), (196, 88), (196, 100), (196, 112), (128, 108),
        (184, 108), (128, 176), (184, 176), (236, 140), (84, 144), (24, 176)],
    1: [(24, 20), (64, 20), (24, 90), (64, 90), (24, 176), (70, 160), (100, 160), (130, 176),
        (140, 60), (100, 60), (140, 120), (100, 120), (130, 20), (160, 36), (190, 20), (230, 20),
        (194, 90), (194, 176), (236, 100), (236, 176), (160, 120)],
}

def blocked(g, x, y):                    # AppController.isWalkable
    x = min(max(x, 0), len(g[0]) * 8 - 1)
    y = min(max(y, 0), len(g) * 8 - 1)
    return TILE_KINDS[g[y // 8][x // 8]] & 31 != 0

def clear(g, x1, y1, x2, y2):            # AppController.traceLine with filter 0 reaching its end
    dx, dy, sx, sy = abs(x2 - x1), abs(y2 - y1), 1 if x2 >= x1 else -1, 1 if y2 >= y1 else -1
    ax, ay = dx * 2, dy * 2
    if ax > ay:
        err = ay - (ax >> 1)
        while x1 != x2:
            if err >= 0:
                y1, err = y1 + sy, err - ax
            x1, err = x1 + sx, err + ay
            if blocked(g, x1, y1):
                return False
    else:
        err = ax - (ay >> 1)
        while y1 != y2:
            if err >= 0:
                x1, err = x1 + sx, err - ay
            y1, err = y1 + sy, err + ax
            if blocked(g, x1, y1):
                return False
    return True

def graph_entry(text, pts):
    """gridSize 1; nodeNext and nodeNextHop of the one area are 255 (none); bounds, waypoints and
    the next-waypoint table, from shortest paths over the lines of sight between waypoints."""
    g, n = grid(text), len(pts)
    dist = [[0 if i == j else math.dist(pts[i], pts[j]) if clear(g, *pts[i], *pts[j]) and clear(g, *pts[j], *pts[i])
             else math.inf for j in range(n)] for i in range(n)]
    nxt = [[j if dist[i][j] < math.inf and i != j else 255 for j in range(n)] for i in range(n)]
    for k in range(n):
        for i in range(n):
            for j in range(n):
                if dist[i][k] + dist[k][j] < dist[i][j]:
                    dist[i][j], nxt[i][j] = dist[i][k] + dist[k][j], nxt[i][k]
    assert all(d < math.inf for row in dist for d in row), 'waypoints not connected'
    out = bytes([1, 255, 255, 255, n]) + struct.pack('<4H', 0, len(g[0]) * 8 - 1, 0, len(g) * 8 - 1)
    return out + b''.join(struct.pack('<2H', *p) for p in pts) + bytes(v for row in nxt for v in row)

# ---------- actors ----------
# (x, y, anim, type, subtype, "/a" pack, "/b" image, path). Players come first, in slots 0-2:
# type 0 subtype 0 soldier (knife, rifle), 1 sniper, 2 medic/engineer (grenade, disarm, heal).
# Type 2 enemies (subtype 0 rifleman, 2 gunner, 5 heavy; 3 is a hidden mine; 4 comes back at its
# path's first point RESPAWN[1] seconds after it dies while it has charges left, RESPAWN[0] at
# the start; 6 is an ambusher that lies hidden, no path, until a soldier comes into its sight),
# 3/1 explosive, 3/0 cover (stops the squad's fire, not its walking), 5/2 explosive target,
# 5/4 and 5/5 objects that block routes, 16 mounted gun, 7 exit; boss levels: 0/3 vehicle with
# its path, 13 pursuers.
RESPAWN = (2, 2)                         # charges, respawnDelay in seconds
def P(x, y, sub):  return (x, y, sub * 24, 0, sub, 0, 6, [])
def E(x, y, sub, path=()):  return (x, y, 0, 2, sub, 3, 17, list(path))
def MINE(x, y):    return (x, y, 0, 2, 3, 4, 18, [])
def BARREL(x, y):  return (x, y, 8, 3, 1, 6, 13, [])
def GUN(x, y):     return (x, y, 0, 16, 0, 6, 13, [])
def EXIT(x, y):    return (x, y, 9, 7, 0, 6, 13, [])
def RESPAWNER(path): return path[0] + (0, 2, 4, 3, 17, path)
def AMBUSHER(x, y): return (x, y, 42, 2, 6, 3, 17, [])
def TARGET(x, y):  return (x, y, 10, 5, 2, 6, 13, [])
def BLOCKER(x, y, sub): return (x, y, 7 + sub, 5, sub, 6, 13, [])
def COVER(x, y):   return (x, y, 13, 3, 0, 6, 13, [])
def VEHICLE(path): return path[0] + (0, 0, 3, 1, 8, path)
def PURSUER(path): return path[0] + (0, 13, 0, 9, 14, path)

def zigzag(x, dx, y0, y1, step):         # upward path weaving by +-dx; every leg is steep
    return [(x + (dx if i % 2 else 0), y) for i, y in enumerate(range(y0, y1, -step))]

LEVELS = [
    [P(24, 168, 0), P(44, 168, 1), P(34, 180, 2),                       # level 0, map 0
     E(184, 176, 0, [(128, 176), (200, 176), (200, 128), (200, 176)]), E(30, 70, 0, [(30, 70), (100, 70)]),
     E(160, 24, 2, [(160, 24), (160, 84)]), E(236, 84, 5), MINE(84, 141), BARREL(96, 60),
     GUN(196, 124), RESPAWNER([(60, 24), (104, 24)]), AMBUSHER(110, 180), TARGET(236, 66),
     BLOCKER(16, 124, 4), COVER(140, 48), EXIT(240, 24)],
    [P(24, 24, 0), P(44, 24, 1), P(34, 36, 2),                          # level 1, map 1
     E(100, 120, 0, [(100, 120), (100, 60), (140, 60), (100, 60)]), E(140, 170, 2, [(140, 170), (70, 170)]),
     E(230, 20, 0, [(230, 20), (160, 36)]), E(236, 120, 5), MINE(120, 168), BARREL(224, 112),
     GUN(130, 172), RESPAWNER([(40, 100), (40, 140)]), AMBUSHER(200, 110), TARGET(224, 130),
     BLOCKER(24, 52, 4), COVER(110, 150), EXIT(240, 176)],
    [VEHICLE([(128, 740)] + zigzag(150, -40, 660, 80, 100)[:-1] + [(240, 24), (244, 6)]),   # level 2, boss
     PURSUER(zigzag(60, 10, 750, 0, 100) + [(84, 10)]), PURSUER(zigzag(196, -10, 750, 0, 100) + [(172, 10)]),
     EXIT(240, 24)],
    [P(24, 168, 0), P(44, 168, 1), P(34, 180, 2),                       # level 3, map 0
     E(128, 130, 0, [(128, 176), (128, 108), (184, 108), (128, 108)]), E(24, 20, 5, [(24, 20), (24, 70)]),
     E(100, 70, 0, [(100, 70), (100, 24)]), E(236, 24, 2, [(236, 24), (236, 84)]), E(200, 176, 5),
     E(160, 84, 1), MINE(52, 96), MINE(196, 96), BARREL(88, 60), BARREL(224, 60),
     GUN(196, 124), RESPAWNER([(236, 112), (236, 160)]), AMBUSHER(110, 180), TARGET(104, 60),
     BLOCKER(232, 180, 5), COVER(140, 48), EXIT(240, 24)],
    [P(24, 24, 0), P(44, 24, 1), P(34, 36, 2),                          # level 4, map 1
     E(100, 60, 5, [(100, 60), (150, 60), (150, 120), (150, 60)]), E(70, 170, 0, [(70, 170), (150, 170)]),
     E(190, 20, 2, [(190, 20), (130, 20)]), E(236, 110, 0, [(236, 100), (236, 160)]), E(194, 176, 1),
     MINE(60, 168), MINE(200, 30), BARREL(224, 92), GUN(130, 172), RESPAWNER([(40, 100), (40, 140)]),
     AMBUSHER(196, 130), TARGET(214, 100), BLOCKER(100, 20, 5), COVER(110, 150), EXIT(240, 176)],
    [VEHICLE([(128, 740)] + zigzag(110, 40, 660, 80, 80)[:-1] + [(240, 24), (244, 6)]),    # level 5, boss
     PURSUER(zigzag(60, 10, 750, 0, 100) + [(84, 10)]), PURSUER(zigzag(196, -10, 750, 0, 100) + [(172, 10)]),
     PURSUER([(130, 760)] + [(130, y) for y in range(660, 0, -100)] + [(150, 10)]),
     EXIT(240, 24)],
]

def actor_entry(actors):
    out = bytearray([len(actors)])
    for x, y, anim, typ, sub, pack, image, path in actors:
        out += struct.pack('<hh6B', x, y, anim, typ, sub, pack, image, 0)
        out += bytes(RESPAWN if (typ, sub) == (2, 4) else ()) + bytes([len(path)])
        out += b''.join(struct.pack('<hh', *p) for p in path)
    return bytes(out)

# ---------- what make_data.py merges ----------
def level_entries():
    return ([TILE_KINDS, map_entry(MAP0), map_entry(MAP1)] + [graph_entry(m, WAYPOINTS[i]) for i, m in enumerate((MAP0, MAP1))]
            + [actor_entry(a) for a in LEVELS])

def level_images():
    images = {image: make().image() for make, image in SHEETS.values()}
    images[20] = tile_image()
    return images

def level_anims():
    return {n: make().pack() for n, (make, image) in SHEETS.items()}
