#!/usr/bin/env python3
"""Writes the classic skin's binary assets into src/main/assets:
screens.lsb (the screen layouts, in the format ui/Lsb.kt parses), icons.rsi (plain
placeholder icons, a shape of its own for each, in the format ui/Rsi.kt parses) and fonts/*.bin
(the machine's VGA console fonts and X11's 4x6 font in the raw layout ui/BitmapFont.kt reads).

Run from the project's root:  python3 tools/make_assets.py
Needs Debian's console-setup-linux (the Lat15-VGA fonts) and xfonts-base (the 4x6 font)."""
import gzip, re, struct, textwrap, os

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(ROOT, "src/main/assets")
NONE = 0xFFFF
# palette indices (ui/Lsb.PALETTE)
GRAY, BLACK, WHITE, RED, YELLOW, NAVY, GREEN, CREAM, TEAL, BLUE = 0, 1, 2, 4, 6, 8, 9, 10, 12, 14
NOCOL = 0xFF
B14, Z8, S6 = 0, 2, 4   # font numbers (ui/LsbRenderer.font); advances 8, 7, 6 px


# ---- LSB items: (type, extra, [children], geometry) -------------------------------------
def ux(px): return round(px * 20.8)
def uy(py): return round(py * 10000 / 350)

class It:
    def __init__(self, t, x1, y1, x2=None, y2=None, extra=b"", children=(), size=None):
        self.t, self.x1, self.y1, self.x2, self.y2 = t, x1, y1, x2, y2
        self.extra, self.children, self.size = extra, list(children), size

    def record(self):
        rx1, ry1 = ux(self.x1), uy(self.y1)
        if self.size is not None:          # slots and fields: scalars in the size words
            rx2, ry2 = self.size, 0
        else:
            rx2, ry2 = ux(self.x2) - rx1, uy(self.y2) - ry1
        body = struct.pack("<HHHHH", 0, rx1, ry1, rx2, ry2) + self.extra
        return struct.pack("<HHBB", len(body), len(body), 2, self.t) + body

def ex(font=NOCOL, fg=NOCOL, bg=NOCOL, word7=None):
    return bytes([0, 0, 0, font, 0, fg, bg]) + (b"" if word7 is None else struct.pack("<H", word7))

def latin(s): return s.replace("\u2013", "-").encode("latin-1", "replace")

def line(x1, y1, x2, y2, color=BLACK): return It(1, x1, y1, x2, y2, ex(fg=color))
def frame(x1, y1, x2, y2, bg=WHITE, border=BLACK): return It(2, x1, y1, x2, y2, ex(fg=border, bg=bg))
def text(x, y, s, font=S6, fg=BLACK, bg=0):
    # fg and bg both 0 (the default here for black text) draws without a background
    return It(3, x, y, x, y, ex(font, fg if fg != BLACK else 0, bg) + latin(s) + b"\0")
def slot(x, y, n, font=S6, fg=BLACK, bg=NOCOL): return It(4, x, y, extra=ex(font, fg, bg, n), size=0)
def field(x, y, n, length, font=B14): return It(7, x, y, extra=ex(font, BLACK, WHITE, n), size=65536 - length)
def icon(x, y, name, fg=BLACK, bg=NOCOL):
    return It(10, x, y, x + 15, y + 11, bytes([0, 0, 0, fg, bg]) + name.encode() + b"\0")
def box(x1, y1, x2, y2, cmd=NONE, word=None, font=S6, children=()):
    kids = list(children)
    if word is not None:
        adv = {B14: 8, Z8: 7, S6: 6}[font]
        h = 12 if font == B14 else 8 if font == Z8 else 6
        kids.append(text(x1 + (x2 - x1 + 1 - len(word) * adv) // 2, y1 + (y2 - y1 + 1 - h) // 2, word, font))
        kids.append(frame(x1, y1, x2, y2))
    return It(6, x1, y1, x2, y2, bytes(5) + struct.pack("<H", cmd), kids)
def radio(rid, boxes): return It(12, 0, 0, 0, 0, bytes(5) + struct.pack("<HHH", NONE, 0, rid), boxes)

def emit(item, out):
    if item.t in (6, 12) and item.children:
        out += bytes([7, len(item.children)])
    out += item.record()
    for c in item.children: emit(c, out)

def lsb(screens):
    out = bytearray(b"LSB screen layouts".ljust(42, b"\0"))
    for sid, items in screens:
        out += bytes([1, sid])
        # an invisible first record, so that a container's child count never meets the screen tag
        emit(line(0, 0, 0, 0, NOCOL), out)
        for it in items: emit(it, out)
    return bytes(out)


# ---- the screens -------------------------------------------------------------------------
PLANETS = ["sonne", "mond", "merkur", "venus", "mars", "jupiter", "saturn", "uranus", "neptun", "pluto", "knoten"]
PLANET_EN = ["Sun", "Moon", "Mercury", "Venus", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Pluto", "Node"]
SIGNS = ["widder", "stier", "zwilling", "krebs", "loewe", "jungfrau", "waage", "skorpion", "schuetze",
         "steinbock", "wassermann", "fische"]
GRID_Y = [203, 215, 229, 241, 255, 267, 281, 294, 306, 320, 332]

def texts():
    src = open(os.path.join(ROOT, "src/main/java/com/jaltarel/zodiac/modern/Texts.kt"), encoding="utf-8").read()
    unq = lambda s: re.sub(r"\\u(\w{4})", lambda m: chr(int(m.group(1), 16)), s).replace("\\n", "\n")
    aspects = [(int(c), int(a), m, k, unq(t)) for c, a, m, k, t in
               re.findall(r'Aspect\((\d+), (\d+), "(.*?)", "(.*?)", "(.*?)"\)', src)]
    lords = [(unq(a), unq(b)) for a, b in re.findall(r'"(Lord of the \w+)" to "(.*?)"(?:,|\))', src)]
    return aspects, lords

def paragraph(x, y, s, width=92, pitch=9):
    items = []
    for par in s.split("\n"):
        for l in textwrap.wrap(par, width) or [""]:
            items.append(text(x, y, l)); y += pitch
    return items, y

def info_page(title, blocks, buttons):
    items = [text(60, 36, title, B14)]
    y = 56
    for head, body in blocks:
        items.append(text(40, y, head, Z8)); y += 11
        ps, y = paragraph(40, y, body); items += ps; y += 4
    items += buttons
    items.append(frame(30, 30, 610, 345, CREAM))
    return items

def screens():
    aspects, lords = texts()
    s = []
    # 7: top bar
    s.append((7, [
        box(2, 3, 62, 13, 109, "SELECTION"), text(68, 5, "START"), box(104, 3, 130, 13, 107, "END"),
        box(2, 15, 58, 25, 228, "OVERVIEW"), box(62, 15, 112, 25, 229, "ASPECTS"),
        box(116, 15, 154, 25, 230, "LORDS"),
    ]))
    # 22: the static frames of the main screen
    s.append((22, [frame(0, 0, 639, 349, GRAY, BLACK), line(0, 27, 639, 27)]))
    # 31: the left panel
    s.append((31, [text(8, 55, "Houses"), frame(2, 30, 197, 346, NOCOL)]))
    # 34: tab strip and the house system
    tabs = [(232, "ASP"), (233, "HOUSE"), (234, "PROJ"), (235, "BIRTH"), (236, "OFF")]
    s.append((34, [box(5 + i * 38, 33, 40 + i * 38, 46, c, w) for i, (c, w) in enumerate(tabs)] +
              [slot(60, 52, 227, B14)]))
    # 33: the OFF page
    s.append((33, [text(40, 200, "No table shown.", B14)]))
    # 36: sidereal time, time, date, name
    s.append((36, [slot(206, 34, 240, B14), slot(206, 50, 239, B14), slot(206, 66, 238, B14),
                   slot(590, 34, 237, B14)]))
    # 54: the wheel's static labels
    s.append((54, [text(560, 37, "ST"), text(208, 330, "AC-DC horizon")]))
    # 68: the splash page
    s.append((68, [text(330, 150, "ZODIAC CHART", B14), text(296, 172, "Natal horoscope calculator", Z8),
                   text(310, 200, "SELECTION: enter birth data")]))
    # 38: planet table
    rows = [text(25, 200, "Pos."), text(70, 200, "Sign"), text(110, 200, "Decl."), text(160, 200, "House")]
    for i in range(11):
        y = 212 + i * 12
        rows += [icon(4, y - 2, PLANETS[i] + "v"), slot(25, y, 0), icon(72, y - 2, "widderh", NAVY),
                 slot(97, y, 0, fg=RED), slot(112, y, 0), slot(165, y, 0)]
    s.append((38, rows))
    # 40: house table
    rows = []
    for i in range(12):
        y = 198 + i * 12
        rows += [text(8, y, "%2d" % (i + 1)), slot(40, y, 0), icon(90, y - 2, "widderh", NAVY)]
    s.append((40, rows))
    # 21 and 23: aspect grid lines and its planet labels
    grid = [line(22 + j * 15, 200, 22 + j * 15, 344) for j in range(12)]
    grid += [line(22, y, 187, y) for y in GRID_Y + [344]]
    s.append((21, grid))
    s.append((23, [text(4, GRID_Y[i] + 3, PLANET_EN[i][:3]) for i in range(11)]))
    # 4: birth form
    lab = lambda y, w: text(40, y + 3, w, Z8)
    s.append((4, [
        text(250, 36, "BIRTH DATA", B14),
        lab(60, "Name"), field(140, 58, 66, 30), lab(80, "Place"), field(140, 78, 61, 30),
        box(390, 78, 440, 92, 53, "MAP"),
        lab(100, "Date"), field(140, 98, 59, 10), text(230, 102, "mm/dd/yyyy"),
        lab(120, "Time"), field(140, 118, 58, 5), text(190, 122, "hh.mm"),
        box(300, 98, 350, 112, 60, "NOW"),
        lab(140, "Longitude"), field(140, 138, 57, 6),
        radio(55, [box(200, 138, 220, 152, NONE, "E"), box(224, 138, 244, 152, NONE, "W")]),
        box(250, 138, 300, 152, 47, "MAP"),
        lab(160, "Latitude"), field(140, 158, 56, 5),
        radio(54, [box(200, 158, 220, 172, NONE, "N"), box(224, 158, 244, 172, NONE, "S")]),
        box(250, 158, 300, 172, 51, "MAP"),
        lab(180, "Elevation"), field(140, 178, 52, 6),
        lab(200, "Time zone"), field(140, 198, 49, 2),
        radio(50, [box(200, 198, 220, 212, NONE, "+"), box(224, 198, 244, 212, NONE, "-")]),
        lab(220, "DST"),
        radio(48, [box(140, 218, 170, 232, NONE, "0 h"), box(174, 218, 204, 232, NONE, "1 h"),
                   box(208, 218, 238, 232, NONE, "2 h")]),
        box(60, 300, 140, 318, 62, "SAVE"), box(160, 300, 240, 318, 63, "LOAD"),
        box(380, 300, 460, 318, 64, "CANCEL"), box(480, 300, 560, 318, 65, "OK"),
        frame(20, 30, 620, 340, CREAM),
    ]))
    # 8: selection menu
    s.append((8, [
        box(10, 34, 200, 48, 122, "BIRTH DATA"),
        text(16, 58, "Step"), box(60, 54, 80, 68, 111, "<"), slot(88, 57, 112, S6), box(132, 54, 152, 68, 110, ">"),
        radio(113, [box(16, 74, 96, 88, NONE, "FORWARD"), box(104, 74, 184, 88, NONE, "BACK")]),
        box(10, 96, 200, 110, 115, "PARAMETERS"),
        box(10, 114, 200, 128, 116, "(unused)"), box(10, 132, 200, 146, 117, "(unused)"),
        box(10, 150, 200, 164, 118, children=[frame(10, 150, 200, 164)]),
        box(10, 168, 200, 182, 119, "(unused)"), box(10, 186, 200, 200, 120, "(unused)"),
        box(10, 204, 200, 218, 121, "(unused)"),
        box(10, 226, 200, 240, 114, "CLOSE"),
        frame(4, 30, 206, 246, CREAM),
    ]))
    # 61: parameters
    s.append((61, [
        text(250, 60, "PARAMETERS", B14),
        text(150, 92, "Zodiac", Z8),
        radio(593, [box(260, 88, 340, 102, NONE, "SIDEREAL"), box(350, 88, 430, 102, NONE, "TROPICAL")]),
        text(150, 122, "Houses", Z8),
        radio(598, [box(260, 118, 340, 132, NONE, "PLACIDUS"), box(350, 118, 430, 132, NONE, "KOCH")]),
        box(160, 200, 240, 218, 599, "OK"), box(280, 200, 360, 218, 600, "CANCEL"),
        box(400, 200, 480, 218, 601, "APPLY"),
        frame(120, 50, 520, 240, CREAM),
    ]))
    # 43: overview
    ov = [slot(250, 36, 347, B14)]
    for y, lbl, n in [(60, "Name", 379), (72, "Place", 380), (84, "Coordinates", 378), (96, "Date, time", 377),
                      (108, "Zone, DST", 376), (120, "GMT", 375), (132, "Weekday", 373), (144, "LST", 374),
                      (156, "GMST 0h", 372)]:
        ov += [text(50, y, lbl), slot(140, y, n)]
    for y, lbl, n in [(184, "Fire", 385), (196, "Earth", 386), (208, "Air", 383), (220, "Water", 384),
                      (244, "Cardinal", 382), (256, "Fixed", 381), (268, "Mutable", 391)]:
        ov += [text(50, y, lbl), slot(140, y, n)]
    for r, name in enumerate(["Fortune", "Sickness", "Love", "Knowledge", "Travel", "Art"]):
        y = 222 + r * 14
        ov += [text(420, y + 2, name), icon(510, y, "widderh", NAVY), slot(540, y + 2, 353 - r)]
    ov += [text(420, 206, "Points"), box(270, 316, 370, 334, 395, "CLOSE"), frame(30, 30, 610, 342, CREAM)]
    s.append((43, ov))
    # 30: aspects; 41 and 42: the lords
    s.append((30, info_page("ASPECTS", [("%s (%d deg., %s): %s" % (n, a, m, k), t) for c, a, m, k, t in aspects
                                        for n in [["Conjunction", "Sextile", "Square", "Trine", "Quincunx", "Opposition"][c - 3]]],
                            [box(270, 322, 370, 340, 182, "CLOSE")])))
    s.append((41, info_page("LORDS", lords[:2], [box(150, 322, 250, 340, 343, "CLOSE"), box(390, 322, 490, 340, 344, "NEXT")])))
    s.append((42, info_page("LORDS", lords[2:], [box(150, 322, 250, 340, 345, "CLOSE"), box(390, 322, 490, 340, 346, "BACK")])))
    # 65: file dialog
    fd = [slot(240, 36, 645, B14), slot(60, 60, 679, B14)]
    for i in range(10):
        y = 80 + i * 16
        fd += [box(60, y, 200, y + 14, 677 - 2 * i, children=[slot(64, y + 1, 678 - 2 * i, B14)])]
    fd += [text(240, 84, "Name", Z8), field(290, 80, 680, 8),
           radio(646, [box(240, 110, 300, 124, NONE, "IMPORT"), box(310, 110, 370, 124, NONE, "A:"),
                       box(380, 110, 440, 124, NONE, "C:")]),
           box(210, 80, 230, 94, 658, "<<"), box(210, 98, 230, 112, 657, "<"), box(210, 116, 230, 130, 656, "-"),
           box(210, 200, 230, 214, 655, "+"), box(210, 218, 230, 232, 653, ">"), box(210, 236, 230, 250, 654, ">>"),
           box(240, 300, 320, 318, 682, "OK"), box(340, 300, 420, 318, 683, "CANCEL"),
           box(440, 300, 520, 318, 681, "DELETE"),
           frame(40, 30, 600, 330, CREAM)]
    s.append((65, fd))
    # 66 and 67: overwrite and delete confirmations
    for sid, sl, yes, no, q in [(66, 684, 686, 685, "Overwrite"), (67, 687, 689, 688, "Delete")]:
        s.append((sid, [text(220, 130, q + " this file?", B14), slot(260, 152, sl, B14),
                        box(220, 190, 300, 208, yes, "YES"), box(340, 190, 420, 208, no, "NO"),
                        frame(180, 110, 460, 230, CREAM)]))
    return s


# ---- icons -------------------------------------------------------------------------------
def shape(w, h, inside):
    bpr = (w + 7) // 8
    data = bytearray(bpr * h)
    for y in range(h):
        for x in range(w):
            if inside(x, y): data[y * bpr + x // 8] |= 0x80 >> (x % 8)
    return bytes(data)

# Plain solid shapes over a box (x0, y0)-(x1, y1), in coordinates u, v that run from -1 to 1 across it.
SHAPES = {
    "disc": lambda u, v: u * u + v * v <= 1.1,
    "square": lambda u, v: True,
    "up": lambda u, v: abs(u) <= (v + 1) / 2 + 0.1,          # triangles, named by their point
    "down": lambda u, v: abs(u) <= (1 - v) / 2 + 0.1,
    "left": lambda u, v: abs(v) <= (u + 1) / 2 + 0.1,
    "right": lambda u, v: abs(v) <= (1 - u) / 2 + 0.1,
    "diamond": lambda u, v: abs(u) + abs(v) <= 1.1,
    "cross": lambda u, v: abs(u) <= 0.35 or abs(v) <= 0.35,
    "saltire": lambda u, v: abs(abs(u) - abs(v)) <= 0.4,
    "hbar": lambda u, v: abs(v) <= 0.4,
    "vbar": lambda u, v: abs(u) <= 0.35,
    "dome": lambda u, v: u * u + ((v - 1) / 2) ** 2 <= 1.05,   # half discs, named by their round side
    "bowl": lambda u, v: u * u + ((v + 1) / 2) ** 2 <= 1.05,
    "rhalf": lambda u, v: ((u + 1) / 2) ** 2 + v * v <= 1.05,
    "hourglass": lambda u, v: abs(u) <= abs(v) + 0.15,
    "bowtie": lambda u, v: abs(v) <= abs(u) + 0.15,
    "crescent": lambda u, v: u * u + v * v <= 1.1 and (u - 0.7) ** 2 + v * v > 0.6,
    "tee": lambda u, v: v <= -0.3 or abs(u) <= 0.35,
}

def fit(name, x0, y0, x1, y1):
    f = SHAPES[name]
    return lambda x, y: x0 <= x <= x1 and y0 <= y <= y1 and \
        f(2 * (x - x0) / (x1 - x0) - 1, 2 * (y - y0) / (y1 - y0) - 1)

def disc(w, h, r):
    return lambda x, y: ((x - (w - 1) / 2) / r) ** 2 + ((y - (h - 1) / 2) / (r * h / w)) ** 2 <= 1

def shrunk(f):
    """The pixels of f whose neighbours up to 2 pixels across and 1 up or down are all in f: it
    lies inside f, which shows round it."""
    return lambda x, y: all(f(x + i, y + j) for i in range(-2, 3) for j in range(-1, 2))

def phase(k):
    """Moon phase k of 14: the disc's rim and its lit part, which grows from the right to the
    full disc at 7 and then shrinks to the left."""
    inside, lit = disc(16, 12, 6), round(10 * min(k, 14 - k) / 7)
    def f(x, y):
        if not inside(x, y): return False
        rim = not all(inside(x + i, y + j) for i, j in ((1, 0), (-1, 0), (0, 1), (0, -1)))
        return rim or (x > 12 - lit if k <= 7 else x < 3 + lit)
    return f

PLANET_SHAPES = ["disc", "crescent", "up", "down", "right", "square", "cross", "saltire", "bowl", "dome", "bowtie"]
SIGN_SHAPES = ["up", "disc", "hourglass", "bowl", "rhalf", "diamond", "square", "down", "right", "left", "bowtie", "dome"]
HOUSE_SHAPES = ["vbar", "hbar", "up", "square", "diamond", "cross", "saltire", "down", "disc", "left", "right", "tee"]
ASPECT_SHAPES = ["disc", "saltire", "square", "up", "diamond", "hbar"]

def icons():
    ic = []
    ring = lambda x, y: x in (0, 15) or y in (0, 11)
    ic.append(("rahmen", 16, 12, ring))
    for p, sh in zip(PLANETS, PLANET_SHAPES): ic.append((p + "v", 16, 12, fit(sh, 3, 2, 12, 9)))
    for s, sh in zip(SIGNS, SIGN_SHAPES):
        ic.append((s + "h", 16, 12, fit(sh, 1, 1, 14, 10)))
        ic.append((s + "v", 16, 12, shrunk(fit(sh, 1, 1, 14, 10))))
    for n, sh in enumerate(HOUSE_SHAPES): ic.append(("h%d" % (n + 1), 16, 12, fit(sh, 4, 3, 11, 8)))
    for n in range(14): ic.append(("m%d" % n, 16, 12, phase(n)))
    for a, sh in zip(["konh", "sxth", "quah", "trih", "qkxh", "opph"], ASPECT_SHAPES):
        ic.append((a, 12, 10, fit(sh, 2, 1, 9, 8)))
    out = bytearray(b"RSI icon archive".ljust(38, b"\0"))
    for name, w, h, f in ic:
        data = shape(w, h, f)
        out += bytes(20) + name.encode().ljust(16, b"\0") + struct.pack("<HBB", len(data) + 2, w, h) + data
    return bytes(out)


# ---- fonts -------------------------------------------------------------------------------
def psf_latin1(name):
    d = gzip.open("/usr/share/consolefonts/%s.psf.gz" % name).read()
    assert d[:2] == b"\x36\x04"
    h = d[3]; n = 512 if d[2] & 1 else 256
    glyphs = [d[4 + i * h: 4 + (i + 1) * h] for i in range(n)]
    table, pos, g = {}, 4 + n * h, 0
    while pos + 1 < len(d) and g < n:
        u = struct.unpack_from("<H", d, pos)[0]; pos += 2
        if u == 0xFFFF: g += 1
        elif u != 0xFFFE: table.setdefault(u, g)
    return h, [glyphs[table[c]] if c in table else glyphs[c] if c < 32 else bytes(h) for c in range(256)]

def pcf_latin1(path):
    """The 256 glyphs of an X11 PCF font of one byte a row, each glyph placed in its cell by its
    metrics, so that the rows below the baseline show."""
    d = gzip.open(path).read()
    toc = {}
    for i in range(struct.unpack_from("<i", d, 4)[0]):
        t, _, _, off = struct.unpack_from("<4i", d, 8 + 16 * i)
        toc[t] = off
    def table(t):
        off = toc[t]
        fmt = struct.unpack_from("<i", d, off)[0]
        e = ">" if fmt & 4 else "<"
        return fmt, e, off + 4
    fmt, e, off = table(1 << 1)                                     # accelerators: the cell
    ascent, descent = struct.unpack_from(e + "ii", d, off + 8)
    fmt, e, off = table(1 << 2)                                     # metrics
    assert fmt & 0x100, "compressed metrics"
    n = struct.unpack_from(e + "h", d, off)[0]
    metrics = [tuple(b - 0x80 for b in d[off + 2 + 5 * i: off + 7 + 5 * i]) for i in range(n)]
    fmt, e, off = table(1 << 3)                                     # bitmaps
    assert fmt & 8 and not fmt & 0x30, "bitmaps of MSB-first bits in byte units"
    pad = 1 << (fmt & 3)
    offsets = struct.unpack_from(e + "%di" % n, d, off + 4)
    bits = off + 4 + 4 * n + 16
    fmt, e, off = table(1 << 5)                                     # encodings
    first, last, _, _, _ = struct.unpack_from(e + "5h", d, off)
    index = struct.unpack_from(e + "%dH" % (last - first + 1), d, off + 10)
    out = []
    for c in range(256):
        cell = bytearray(ascent + descent)
        g = index[c - first] if first <= c <= last else 0xFFFF
        if g != 0xFFFF:
            left, right, _, up, down = metrics[g]
            row = (right - left + 7) // 8 + pad - 1 & -pad
            for y in range(up + down):   # the first byte of each row: glyphs of up to 8 pixels
                cell[ascent - up + y] = d[bits + offsets[g] + y * row] >> max(0, left)
        out.append(bytes(cell))
    return out

def fonts():
    _, f14 = psf_latin1("Lat15-VGA14")
    _, f8 = psf_latin1("Lat15-VGA8")
    f6 = pcf_latin1("/usr/share/fonts/X11/misc/4x6-ISO8859-1.pcf.gz")
    return {"ibm8x14.bin": b"".join(f14), "ibm8x8.bin": b"".join(f8), "zodiac8x8.bin": b"".join(f8[32:]),
            "small6.bin": b"".join(f6[32:]), "big14.bin": b"".join(f14[32:])}


if __name__ == "__main__":
    os.makedirs(os.path.join(ASSETS, "fonts"), exist_ok=True)
    open(os.path.join(ASSETS, "screens.lsb"), "wb").write(lsb(screens()))
    open(os.path.join(ASSETS, "icons.rsi"), "wb").write(icons())
    for n, b in fonts().items(): open(os.path.join(ASSETS, "fonts", n), "wb").write(b)
