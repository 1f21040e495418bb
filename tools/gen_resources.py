#!/usr/bin/env python3
"""Generate the plainest resource set for the GameCanvas MIDlet (see the README's Resources section).

Usage: python3 tools/gen_resources.py src/main/resources
Writes: data.bin, 0.dat, 0.png (1x1 blank), 1.png (palette font sheet), buy.png (1x1 blank),
        2.png (240x320 opaque 0x4E2373: sprite 138, the backdrop the results and level intro draw first),
        {e,f,i,g,s}{g,m,c,s,h}.txt (25 files, all English).
Only the standard library is used (struct, zlib).
"""
import os, struct, sys, zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else "res"
os.makedirs(OUT, exist_ok=True)

# ---------------------------------------------------------------- hard-coded indices
PLAYER_ANIMS = [2781, 2732, 2768, 3419, 3455, 2841, 3143, 2817, 3406]  # player anims
ITEM_ANIMS = [1388, 1890, 2158, 1756, 1622, 1488, 2024, 1274, 3545, 1068, 1043, 2548, 3639,
             1332, 1226, 2517, 1195, 3593, 1425, 903, 956, 1009]  # object anims
ITEM_END_ANIMS = [2182, 1914, 2182, 1780, 1646, 1512, 2048, 1281, 3569, 1089, 1050, 2572, 3663,
                 1345, 1250, 2524, 1202, 3603, 1452, 938, 991, 1019]  # pickup anims
ANIMS = sorted(set(PLAYER_ANIMS + ITEM_ANIMS + ITEM_END_ANIMS + [1358, 2292, 3491]))
NEAR_LAYER = [100, 56, 30, 70, 122]  # near band, repeated by its width
SKY_IMAGES = [106, 80, 20, 86, 46]  # backdrop, drawn once
MID_LAYER = [92, 52, 26, 66, 118]  # mid band, repeated by its width
FAR_LAYER = [96, 60, 34, 74, 126]  # far band, repeated by its width
STAGE_ICONS = [112, 40]
DIGITS = [824, 820, 816, 812, 808, 804, 800, 796, 792, 788, 784]
UI_SPRITES = [132, 138, 144, 166, 170, 174, 178, 184, 188, 194, 200, 602, 718, 724, 728,
              732, 736, 828]
SPRITES = sorted(set(NEAR_LAYER + SKY_IMAGES + MID_LAYER + FAR_LAYER + STAGE_ICONS + DIGITS + UI_SPRITES))
FONTS = [1412, 1417]
SOUNDS = [855, 858, 861, 864, 867]
MENU_DESC, LEVEL_CONST = 870, 872
LEVELS = {0: 899, 1: 897, 2: 895, 4: 893, 5: 891, 6: 889, 8: 887, 9: 885, 10: 883,
          12: 881, 13: 879, 14: 877, 16: 901}
N = max(ANIMS) + 1                                     # 3664 ints

T = [None] * N


def pk(hi, lo):
    return ((hi & 0xFFFF) << 16) | (lo & 0xFFFF)


def put(i, v):
    assert T[i] is None, "index %d used twice" % i
    T[i] = v & 0xFFFFFFFF


def reserve(i, n):
    for k in range(n):
        assert T[i + k] is None, "index %d reserved twice" % (i + k)
        T[i + k] = "R"


def alloc(n, start=204):
    i = start
    while True:
        if all(T[i + k] is None for k in range(n)):
            return i
        i += 1


def put_list(i, elems):
    s = [len(elems)] + list(elems)
    if len(s) % 2:
        s.append(0)
    for k in range(0, len(s), 2):
        put(i + k // 2, pk(s[k], s[k + 1]))


def list_ints(n):
    return (n + 2) // 2


# reserve every hard-coded record first
for s in SPRITES: reserve(s, 4)
for a in ANIMS: reserve(a, 1)
for f in FONTS: reserve(f, 2)
for d in SOUNDS + [MENU_DESC, LEVEL_CONST] + list(LEVELS.values()): reserve(d, 2)

# index 0/1: anything that wrongly treats 0 as a list sees count 0; a stray
# releaseChunk(0) / releaseChunk(-1) hits the sacrificial chunk-ref at 2 (chunk 7, never loaded)
put(0, pk(0, 2)); put(1, pk(0, 2)); put(2, pk(7, 0)); put(3, 0)

CR = alloc(1); put(CR, pk(0, 0))                       # chunk-ref: "0.dat", refcount 0
R_UI = alloc(2); put(R_UI, pk(0, 0)); put(R_UI + 1, pk(0, 0))       # slot 0 <- /0.png
R_AN = alloc(2); put(R_AN, pk(1, 0)); put(R_AN + 1, pk(0, 0))       # slot 1 <- /0.png

# fonts: 3 colour variants, each its own image-slot record (slots 2..4) on /1.png
CW, CH = 8, 18
VARIANTS = [(168, 210, 172), (255, 247, 113), (255, 0, 0)]   # menu normal / highlight / soft key
vrecs = []
for k, (r, g, b) in enumerate(VARIANTS):
    rf = alloc(2); put(rf, pk(2 + k, 0)); put(rf + 1, pk(0, 1))
    gs = alloc(4); put(gs, pk(0, 0)); put(gs + 1, pk(16 * CW, 8 * CH)); put(gs + 2, pk(rf, 0)); put(gs + 3, 0)
    v = alloc(2); put(v, pk(r, g)); put(v + 1, pk(b, gs))
    vrecs.append(v)
VL = alloc(list_ints(len(vrecs))); put_list(VL, vrecs)
for f in FONTS:
    T[f] = T[f + 1] = None
    put(f, pk(CW, CH)); put(f + 1, pk(1, VL))          # upper-case flag 1

# shared animation: 8 identical frames of one 1-part frame
SHARED_SPRITE = alloc(4); put(SHARED_SPRITE, 0); put(SHARED_SPRITE + 1, pk(16, 16)); put(SHARED_SPRITE + 2, pk(R_AN, 0)); put(SHARED_SPRITE + 3, 0)
ZERO_OFFSET = alloc(1); put(ZERO_OFFSET, 0)
PARTS = alloc(1); put_list(PARTS, [SHARED_SPRITE])
OFFSETS = alloc(1); put_list(OFFSETS, [ZERO_OFFSET])
FRAME = alloc(2); put(FRAME, 50); put(FRAME + 1, pk(PARTS, OFFSETS))  # 50 ms
FRAME_LIST = alloc(list_ints(8)); put_list(FRAME_LIST, [FRAME] * 8)
for a in ANIMS:
    T[a] = None; put(a, pk(FRAME_LIST, 0))


R_BG = alloc(2); put(R_BG, pk(5, 0)); put(R_BG + 1, pk(0, 2))       # slot 5 <- /2.png


def sprite(i, w, h, r=R_UI):
    for k in range(4): T[i + k] = None
    put(i, 0); put(i + 1, pk(w, h)); put(i + 2, pk(r, 0)); put(i + 3, 0)


for s in SPRITES:
    w, h = 16, 16
    if s in NEAR_LAYER + SKY_IMAGES + MID_LAYER + FAR_LAYER: w, h = 64, 16
    if s == 728: w, h = 82, 25
    if s == 138: w, h = 240, 320     # paintResults clears the screen with it: opaque, in the menu's 0x4E2373
    sprite(s, w, h, R_BG if s == 138 else R_UI)

# ---------------------------------------------------------------- chunk 0.dat
blob = bytearray()


def add_blob(rec, data):
    assert len(data) <= 32767
    off = len(blob); blob.extend(data)
    for k in range(2): T[rec + k] = None
    put(rec, off); put(rec + 1, pk(len(data), CR))


def midi(note):
    trk = bytes([0x00, 0x90, note, 0x40, 0x60, 0x80, note, 0x00, 0x00, 0xFF, 0x2F, 0x00])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) +
            b"MTrk" + struct.pack(">I", len(trk)) + trk)


for k, s in enumerate(SOUNDS):
    add_blob(s, midi(60 + 2 * k))

# menu labels (/?m.txt) and descriptor (record 870)
LABELS = ["MAIN MENU", "OPTIONS", "SELECT LEVEL", "HIGH SCORES", "PAUSED",
          "PLAY", "HINTS ON", "HINTS OFF", "SOUND ON", "SOUND OFF", "RESET PROGRESS",
          "RESUME", "HELP", "QUIT", "CREDITS", "ABOUT", "MORE GAMES", "EXIT"]
LVL0 = len(LABELS); LABELS += ["LEVEL %d" % (k + 1) for k in range(16)]
HS0 = len(LABELS); LABELS += ["LEVEL %02d: " % (k + 1) for k in range(16)]   # >= 10 chars
assert all(len(LABELS[HS0 + k]) >= 10 for k in range(16))
MENUS = [  # (title label, [(label, command, param, visible)])
    (0, [(5, 100, 0, 1), (1, 101, 0, 1), (3, 102, 0, 1), (14, 103, 0, 1), (12, 104, 0, 1),
         (15, 105, 0, 1), (16, 0, 0, 1), (17, 106, 0, 1)]),
    (1, [(6, 107, 0, 1), (7, 108, 0, 1), (8, 109, 0, 1), (9, 110, 0, 1), (10, 111, 0, 1)]),
    (2, [(LVL0 + k, 113 + k, 0, 1) for k in range(16)]),
    (3, [(HS0 + k, 0, 0, 1) for k in range(16)]),
    (4, [(11, 130, 0, 1), (6, 107, 0, 1), (7, 108, 0, 1), (8, 109, 0, 1), (9, 110, 0, 1),
         (12, 104, 0, 1), (13, 131, 0, 1)]),
]
d = bytearray([len(LABELS), len(MENUS)])
for title, items in MENUS:
    d += bytes([title, 0, len(items)])
    for lab, cmd, par, vis in items:
        d += bytes([lab, cmd, par, vis])        # p0 label, p1 command, p2 param, p3 visible
add_blob(MENU_DESC, bytes(d))

# level constants (record 872): 30 + 17 + 108 + 68 + 32 = 255 bytes
c = bytearray()
for w in range(5):
    c += bytes([20 + 30 * w, 40, 120, 120, 180 + 15 * w, 255])   # sky start RGB, end RGB
c += bytes([3] * 17)                                            # target item count per level
for s in range(12):
    c += bytes(range(9))                                        # bonus-level rows per source level
for lv in range(17):                                            # score goal (BCD) lo, hi
    c += struct.pack("<HH", 0x24 if lv == 16 else 0x30 if lv % 4 == 3 else 0x12, 0)
for k in range(16):
    c += bytes([10 + 40 * (k % 4), 10 + 40 * (k // 4)])         # level-select map x, y
assert len(c) == 255
add_blob(LEVEL_CONST, bytes(c))

# level maps (Board): a row is one stretch of the level; cell = u8 code (object kind 30+code),
# LE16 a = y of the object's bottom, LE16 b = x from the stretch start; 0xFE ends the row, then the
# final cell whose b is the stretch length. Codes: 0 health, 1/2 points, 3+world target item,
# 7+w/11+w/15+w hazards, 19/20 bonus ceiling/floor, 21 an obstacle that ends the level unwon.
# The level is won when the player passes the end of the last stretch.
def cell(code, y, x):
    return bytes([code]) + struct.pack("<hh", y, x)


def stretch(cells, length):
    return b"".join(cell(*k) for k in cells) + bytes([0xFE]) + cell(0xFF, 0, length)


for lvl, rec in LEVELS.items():
    w = lvl // 4
    if lvl == 16:
        rows = [stretch([(1, 200, 60), (2, 260, 120), (19, 30, 180), (20, 470, 180)], 240) for k in range(12)]
    else:
        rows = [stretch([(1, 150, 40), (0, 200, 100), (3 + w, 250, 160), (7 + w, 300, 220), (2, 350, 280)], 400),
                stretch([(3 + w, 150, 40), (11 + w, 250, 120), (21, 60, 160), (1, 200, 200), (15 + w, 350, 280)], 400),
                stretch([(3 + w, 250, 40), (2, 300, 120), (7 + w, 200, 200)], 400)]
    add_blob(rec, b"".join(rows))

with open(os.path.join(OUT, "0.dat"), "wb") as fh:
    fh.write(struct.pack(">I", len(blob)) + blob)

# ---------------------------------------------------------------- data.bin
ints = [0 if (v is None or v == "R") else v for v in T]
assert "R" not in T, [i for i, v in enumerate(T) if v == "R"][:10]
with open(os.path.join(OUT, "data.bin"), "wb") as fh:
    fh.write(struct.pack(">I", 4 * len(ints)) + b"".join(struct.pack(">I", v) for v in ints))


# ---------------------------------------------------------------- PNGs (colour type 3)
def png(path, w, h, rows, palette, alpha):
    def chunk(t, data):
        return struct.pack(">I", len(data)) + t + data + struct.pack(">I", zlib.crc32(t + data))
    raw = b"".join(b"\x00" + bytes(r) for r in rows)
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0)) +
            chunk(b"PLTE", b"".join(bytes(p) for p in palette)) + chunk(b"tRNS", bytes(alpha)) +
            chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    with open(path, "wb") as fh:
        fh.write(data)


png(os.path.join(OUT, "0.png"), 1, 1, [[0]], [(0, 0, 0)], [0])

# 3x5 glyphs (own design), drawn 2x into 8x18 cells; lower case is folded by the upper flag
G = {
    "A": "010101111101101", "B": "110101110101110", "C": "011100100100011", "D": "110101101101110",
    "E": "111100110100111", "F": "111100110100100", "G": "011100101101011", "H": "101101111101101",
    "I": "111010010010111", "J": "001001001101010", "K": "101101110101101", "L": "100100100100111",
    "M": "101111111101101", "N": "110101101101101", "O": "010101101101010", "P": "110101110100100",
    "Q": "010101101110011", "R": "110101110101101", "S": "011100010001110", "T": "111010010010010",
    "U": "101101101101111", "V": "101101101101010", "W": "101101111111101", "X": "101101010101101",
    "Y": "101101010010010", "Z": "111001010100111", "0": "111101101101111", "1": "010110010010111",
    "2": "110001010100111", "3": "110001010001110", "4": "101101111001001", "5": "111100110001110",
    "6": "011100111101111", "7": "111001010010010", "8": "111101111101111", "9": "111101111001110",
    "!": "010010010000010", ".": "000000000000010", ",": "000000000010100", ":": "000010000010000",
    "'": "010010000000000", "-": "000000111000000", "/": "001001010100100", "?": "110001010000010",
    "(": "001010010010001", ")": "100010010010100", "%": "101001010100101", "+": "000010111010000",
}
G["\x04"], G["\x09"] = G["C"], G["N"]          # FRAN\u0004AIS, ESPA\tOL on the language screen
W, H = 16 * CW, 8 * CH
pix = [[0] * W for _ in range(H)]
for ch, bits in G.items():
    code = ord(ch); cx, cy = (code & 15) * CW, (code >> 4) * CH
    for r in range(5):
        for col in range(3):
            if bits[r * 3 + col] == "1":
                for dy in range(2):
                    for dx in range(2):
                        pix[cy + 4 + 2 * r + dy][cx + 1 + 2 * col + dx] = 1
png(os.path.join(OUT, "1.png"), W, H, pix, [(0, 0, 0), (255, 255, 255)], [0, 255])
png(os.path.join(OUT, "buy.png"), 1, 1, [[0]], [(0, 0, 0)], [0])
png(os.path.join(OUT, "2.png"), 240, 320, [[0] * 240] * 320, [(0x4E, 0x23, 0x73)], [255])

# ---------------------------------------------------------------- language files
MSG = ["LEVEL HINT %d" % k for k in range(17)] + [
    "YES", "NO", "OK", "QUIT THE GAME?", "RESET ALL PROGRESS?", "FINISH THE 3 LEVELS BEFORE",
    "BONUS LEVEL", "LEVEL COMPLETE", "LEVEL FAILED", "TIME", "SCORE", "DISTANCE", "BONUSES",
    "BONUS LEVEL", "BEST", "NEW RECORD!", "BONUS OVER", "BONUS", "GAME OVER", "THE END",
    "THANKS", "GET READY", "TARGET", "TARGET REACHED!", "WORLD", "STAGE",
    "ONE", "TWO", "THREE", "FOUR", "PRESS 5", "SCORE GOAL REACHED!", "SOUND OFF?"]
assert len(MSG) == 50
TEXT = {"c": "<c><h>CREDITS<n> <p> GAME DESIGN <n> NORBELIO <p> PROGRAMMING <n> NORBELIO <p>"
              " GRAPHICS AND MUSIC <n> NORBELIO <p> THANKS FOR PLAYING!",
        "s": "<c><h>ABOUT<n> <v> <p> A NORBELIO GAME FOR MIDP 2.0 PHONES. <p> (C) NORBELIO",
        "h": "<l><h>HELP<n> RUN THROUGH THE LEVELS, PICK UP THE ITEMS AND KEEP AWAY FROM THE HAZARDS."
             " <p><h>KEYS<n> 2, 8, 4, 6 OR THE ARROWS: MOVE <n> 5 OR FIRE: ACTION <n> 0: SPECIAL <n>"
             " RIGHT SOFT KEY: PAUSE"
             " <p><h>LEVELS<n> EVERY FOURTH LEVEL OPENS WHEN THE THREE LEVELS BEFORE IT ARE DONE."
             " REACH THE TARGET TO PLAY THE BONUS LEVEL."
             " <p><h>MENU<n> 2 AND 8 MOVE, 5 SELECTS, THE RIGHT SOFT KEY GOES BACK."}
for lang in "efigs":
    for kind, content in (("g", "\n".join(MSG) + "\n"), ("m", "\n".join(LABELS) + "\n"),
                          ("c", TEXT["c"]), ("s", TEXT["s"]), ("h", TEXT["h"])):
        with open(os.path.join(OUT, "%s%s.txt" % (lang, kind)), "wb") as fh:
            fh.write(content.encode("ascii"))


print("data.bin ints=%d (%d bytes), 0.dat %d bytes, shared structures end below index %d"
      % (len(ints), 4 + 4 * len(ints), 4 + len(blob), max(CR, R_UI, R_AN, VL, FRAME_LIST) + 5))
