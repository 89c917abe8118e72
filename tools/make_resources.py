#!/usr/bin/env python3
"""Writes every resource file the game loads into src/main/resources/ (jar root).

Plain placeholder art (solid colours, simple shapes, a 5x7 pixel font), the data
tables, the texts (English and Chinese), the track files and short sounds.
Standard library only. The formats are those read by src/main/java/unnamed:
TileMap (sprite descriptors), ChunkCodec (asphalt PNGs), BitmapFont, TextLoader,
DataLoader, TrackScene.loadTrackData/buildTrack, Model3D, SoundPlayer(2).

Run: python3 tools/make_resources.py
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def pak(entries):
    """A .pak is [s32 length][bytes] per entry; entries are found by skipping."""
    return b''.join(struct.pack('>i', len(e)) + e for e in entries)


def utf(s):
    b = s.encode('utf-8')          # equals Java's modified UTF-8 for these texts
    return struct.pack('>H', len(b)) + b


def rgb3(c):
    return struct.pack('>I', c)[1:]


# ---------------------------------------------------------------- images
class Img:
    """An 8-bit indexed image. Index 0 is the background, or magenta made transparent."""

    def __init__(self, w, h, bg=0xFF00FF, transparent=True):
        self.w, self.h = w, h
        self.pal, self.trns = [bg], [0] if transparent else None
        self.px = [bytearray(w) for _ in range(h)]

    def c(self, rgb):
        if rgb not in self.pal:
            self.pal.append(rgb)
        return self.pal.index(rgb)

    def rect(self, x, y, w, h, rgb):
        i, x0, x1 = self.c(rgb), max(x, 0), min(x + w, self.w)
        for yy in range(max(y, 0), min(y + h, self.h)):
            if x1 > x0:
                self.px[yy][x0:x1] = bytes([i]) * (x1 - x0)

    def frame(self, x, y, w, h, rgb, t=1):
        self.rect(x, y, w, t, rgb); self.rect(x, y + h - t, w, t, rgb)
        self.rect(x, y, t, h, rgb); self.rect(x + w - t, y, t, h, rgb)

    def disc(self, cx, cy, r, rgb):
        for dy in range(-r, r + 1):
            dx = int(math.sqrt(r * r - dy * dy))
            self.rect(cx - dx, cy + dy, 2 * dx + 1, 1, rgb)

    def text(self, x, y, s, rgb, k=1, shadow=0x000000):
        for ch in s:
            cols = glyph(ch)
            for cx, bits in enumerate(cols):
                for cy in range(7):
                    if bits >> cy & 1:
                        if shadow is not None:
                            self.rect(x + cx * k + k, y + cy * k + k, k, k, shadow)
                        self.rect(x + cx * k, y + cy * k, k, k, rgb)
            x += 6 * k

    def ctext(self, y, s, rgb, k=1, shadow=0x000000):
        self.text((self.w - 6 * k * len(s) + k) // 2, y, s, rgb, k, shadow)

    def png(self, codec=False):
        """codec=True writes the form ChunkCodec edits in place: one IDAT holding a zlib
        header and stored deflate blocks of 32768 raw bytes (the last one shorter)."""
        assert len(self.pal) <= 256
        raw = b''.join(b'\0' + bytes(r) for r in self.px)
        if codec:
            z = b'\x78\x01'
            for i in range(0, len(raw), 32768):
                blk = raw[i:i + 32768]
                z += struct.pack('<BHH', i + 32768 >= len(raw), len(blk), len(blk) ^ 0xFFFF) + blk
            z += struct.pack('>I', zlib.adler32(raw) & 0xFFFFFFFF)
        else:
            z = zlib.compress(raw, 9)

        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
        out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
        out += chunk(b'PLTE', b''.join(rgb3(c) for c in self.pal))
        if self.trns:
            out += chunk(b'tRNS', bytes(self.trns))
        return out + chunk(b'IDAT', z) + chunk(b'IEND', b'')


# 5x7 font, printable ASCII 32..126, five column bytes per glyph (bit 0 = top row)
FONT5X7 = bytes.fromhex(
    '0000000000 00005f0000 0007000700 147f147f14 242a7f2a12 2313086462 3649552250 0005030000'
    '001c224100 0041221c00 082a1c2a08 08083e0808 0050300000 0808080808 0060600000 2010080402'
    '3e5149453e 00427f4000 4261514946 2141454b31 1814127f10 2745454539 3c4a494930 0171090503'
    '3649494936 064949291e 0036360000 0056360000 0814224100 1414141414 0041221408 0201510906'
    '324979413e 7e1111117e 7f49494936 3e41414122 7f4141221c 7f49494941 7f09090101 3e41415132'
    '7f0808087f 00417f4100 2040413f01 7f08142241 7f40404040 7f0204027f 7f0408107f 3e4141413e'
    '7f09090906 3e4151215e 7f09192946 4649494931 01017f0101 3f4040403f 1f2040201f 7f2018207f'
    '6314081463 0304780403 6151494543 007f414100 0204081020 0041417f00 0402010204 4040404040'
    '0001020400 2054545478 7f48444438 3844444420 384444487f 3854545418 087e090102 0814545430'
    '7f08040478 00447d4000 2040443d00 007f102844 00417f4000 7c04180478 7c08040478 3844444438'
    '7c14141408 081414187c 7c08040408 4854545420 043f444020 3c4040207c 1c2040201c 3c4030403c'
    '4428102844 0c5050503c 4464544c44 0008364100 00007f0000 0041360800 0201020402')


def glyph(ch):
    o = ord(ch)
    return FONT5X7[(o - 32) * 5:(o - 31) * 5] if 32 <= o < 127 else b'\0' * 5


def font(rgb, k, char_height, miss):
    """.font: u8 unused, u8 row height H, u8 charHeight, u8 missAdvance, s8 spacing, UTF glyph
    list, one u8 width per glyph. The PNG is one row of glyphs laid out left to right."""
    chars = ''.join(chr(c) for c in range(32, 127))
    cells = []
    for ch in chars:
        cols = glyph(ch)
        used = [i for i, v in enumerate(cols) if v]
        cells.append((used[0], used[-1] - used[0] + 1) if used else (0, 2))
    widths = [(w + 1) * k for _, w in cells]
    img = Img(sum(widths), 8 * k)
    x = 0
    for ch, (first, w), adv in zip(chars, cells, widths):
        img.text(x - first * k, 0, ch, rgb, k)
        x += adv
    fnt = struct.pack('>BBBBb', 0, 8 * k, char_height, miss, 1) + utf(chars) + bytes(widths)
    return fnt, img.png()


# ---------------------------------------------------------------- sprite descriptors
def desc(blocks, frames, groups=(), states=1, palettes=()):
    """TileMap / AnimatedSprite descriptor with every variable field an s16 (enc 0xFFFF).
    blocks: (image, sx, sy, w, h); frames: (x, y, w, h, [(block, dx, dy)]);
    groups: [[(frame, ms)]]; palettes: (state, image, [rgb]) - TileMap.readBlock reads the
    state byte first and the image index second."""
    parts = sum(len(f[4]) for f in frames)
    steps = sum(len(g) for g in groups)
    n = 7 * len(frames) + 2 * len(groups) + 5 * len(blocks) + 4 * parts + 2 * steps
    d = struct.pack('>iBB', 0, len(palettes), states)
    for state, image, cols in palettes:
        d += struct.pack('>BBH', state, image, len(cols)) + b''.join(rgb3(c) for c in cols)
    d += struct.pack('>HHhhH', n, 0xFFFF, len(blocks), len(frames), len(groups))
    for b in blocks:
        d += struct.pack('>Bhhhh', *b)
    for x, y, w, h, ps in frames:
        d += struct.pack('>hhhhhh', len(ps), x, y, w, h, -1)     # -1: no child frame
        for b, dx, dy in ps:
            d += struct.pack('>hhhB', b, dx, dy, 0)
    for g in groups:
        d += struct.pack('>H', len(g)) + b''.join(struct.pack('>hH', f, ms) for f, ms in g)
    return d


def one_part(block, w, h, dx=0, dy=0):
    return (dx, dy, w, h, [(block, dx, dy)])


# ---------------------------------------------------------------- menus
def menu_bg(top, bottom, stripe=0x0C0C0C):
    """Vertical gradient with faint diagonal stripes (each stripe = row colour + stripe)."""
    img = Img(240, 320, transparent=False)
    for y in range(320):
        t, c = y / 319, 0
        for s in (16, 8, 0):
            c |= int(((top >> s) & 255) * (1 - t) + ((bottom >> s) & 255) * t) << s
        img.rect(0, y, 240, 1, c)
        for x in range(y // 2 - 320, 240, 24):
            img.rect(x, y, 6, 1, c + stripe)
    return img


def menu_resources():
    # ?22?: header bar, footer tile, bar tile, two row highlights, a dot
    im = Img(240, 96)
    im.rect(0, 0, 240, 36, 0x101830); im.rect(0, 32, 240, 2, 0xF08020); im.rect(0, 34, 240, 2, 0x000000)
    im.rect(0, 36, 16, 24, 0x101830); im.rect(0, 36, 16, 2, 0xF08020)
    im.rect(16, 36, 16, 20, 0x202840); im.rect(16, 36, 16, 1, 0xF08020)
    im.rect(0, 60, 200, 18, 0x800000); im.frame(0, 60, 200, 18, 0xD04020)
    im.rect(0, 78, 200, 16, 0xA02010); im.frame(0, 78, 200, 16, 0xF08020)
    im.disc(204, 64, 3, 0xF08020)
    blocks = [(0, 0, 0, 240, 36), (0, 0, 36, 16, 24), (0, 16, 36, 16, 20),
              (0, 0, 60, 200, 18), (0, 0, 78, 200, 16), (0, 200, 60, 8, 8)]
    frames = [one_part(5, 8, 8)] * 10
    # highlight 4 hangs from its y; highlight 5 is centred on it (GameScreen2 places it by a row's middle)
    frames[3], frames[4], frames[5] = one_part(1, 16, 24), one_part(3, 200, 18), one_part(4, 200, 16, 0, -8)
    frames[7], frames[8] = one_part(0, 240, 36), one_part(2, 16, 20)
    menu_sprites = desc(blocks, frames)
    # ?23?: 0 unchecked box, 1 checked box, 2 "new" mark
    tick = Img(36, 12)
    for i in range(2):
        tick.rect(12 * i + 1, 1, 10, 10, 0x202020); tick.frame(12 * i + 1, 1, 10, 10, 0xFFFFFF)
    for j in range(4):
        tick.rect(16 + j, 6 + j, 2, 2, 0x40E040); tick.rect(19 + j, 8 - 2 * j, 2, 2, 0x40E040)
    tick.disc(30, 6, 5, 0xFFD020); tick.disc(30, 6, 2, 0xFF4020)
    # boxes 0 and 1 are centred on their y (GameScreen2 places them by a row's middle); mark 2 hangs from it
    headlight = desc([(0, 12 * i, 0, 12, 12) for i in range(3)], [one_part(i, 12, 12, 0, -6) for i in range(2)] + [one_part(2, 12, 12)])
    # /menu.uspac over /meniubg.png: frame 0 is the whole background
    uspac = desc([(0, 0, 0, 240, 320)], [one_part(0, 240, 320)])
    put('/2.pak', pak([menu_sprites, headlight, im.png(), tick.png()]))
    put('/menu.uspac', uspac)
    put('/meniubg.png', menu_bg(0x203060, 0x080810).png())
    put('/menumeniubg.png', menu_bg(0x302050, 0x080810).png())
    put('/morebg.png', menu_bg(0x205030, 0x081008).png())


def screens():
    s = menu_bg(0x102040, 0x000000, 0x080808)
    s.rect(0, 200, 240, 120, 0x304020)
    for y in range(200, 320):                       # a road to the horizon
        half = 8 + (y - 200) * 110 // 120
        s.rect(120 - half, y, 2 * half, 1, 0x505050)
        if (y // 10) % 2:
            s.rect(119, y, 2 + (y - 200) // 40, 1, 0xFFFFFF)
    s.ctext(70, 'STREET', 0xFFD020, 5); s.ctext(120, 'RACING', 0xF08020, 5)
    put('/splash.png', s.png())
    lic = Img(240, 320, 0x000000, False)
    lic.frame(30, 110, 180, 100, 0xC0C0C0, 2)
    lic.ctext(135, 'LICENSED', 0xFFFFFF, 3); lic.ctext(170, 'CONTENT', 0xFFFFFF, 3)
    put('/licensor.png', lic.png())
    logo = Img(240, 320, 0xFFFFFF, False)
    logo.disc(120, 130, 50, 0x2060C0); logo.disc(120, 130, 36, 0xFFFFFF)
    logo.ctext(122, 'LOGO', 0x2060C0, 3, None); logo.ctext(210, 'PUBLISHER', 0x404040, 2, None)
    put('/iplay.png', logo.png())


# ---------------------------------------------------------------- cars
MODELS = ['Street Coupe', 'Roadster', 'Muscle', 'Sport Sedan', 'Hot Hatch', 'Super GT', 'Prototype']
PAINTS = [('Red', 0xD02020), ('Blue', 0x2050D0), ('Yellow', 0xE0C020),
          ('Green', 0x20A040), ('White', 0xE8E8E8), ('Black', 0x383838)]
BASE = [0xE07020, 0x8040C0, 0x20B0C0, 0xE060A0, 0x806040, 0x208080, 0xC0C0C0]


def dark(c):
    return sum(int(((c >> s) & 255) * 0.55) << s for s in (16, 8, 0))


def car(model):
    """128x104: rear view (straight, left, right, braking) 64x32 each, side view 96x40.
    Palette entries 0-2 (transparent, body, body shade) are what the paint states replace."""
    im, body = Img(128, 104), BASE[model]
    for c in (body, dark(body), 0x203048, 0x101010, 0x900000, 0xFF3030, 0xA0A0A0):
        im.c(c)
    cab = [(12, 40), (16, 32), (10, 44), (8, 48), (12, 40), (14, 36), (18, 28)][model]
    for i, (ox, oy) in enumerate([(0, 0), (64, 0), (0, 32), (64, 32)]):
        shift = [0, -3, 3, 0][i]
        im.rect(ox + 4, oy + 22, 10, 10, 0x101010); im.rect(ox + 50, oy + 22, 10, 10, 0x101010)
        im.rect(ox + 2, oy + 12, 60, 14, body); im.rect(ox + 2, oy + 24, 60, 4, dark(body))
        im.rect(ox + cab[0] + shift, oy + 2, cab[1], 11, dark(body))
        im.rect(ox + cab[0] + 2 + shift, oy + 4, cab[1] - 4, 7, 0x203048)
        light = 0xFF3030 if i == 3 else 0x900000
        im.rect(ox + 4, oy + 15, 10, 4, light); im.rect(ox + 50, oy + 15, 10, 4, light)
        im.rect(ox + 26, oy + 19, 12, 4, 0xA0A0A0)
        if model in (2, 5, 6):
            im.rect(ox + 6, oy + 9, 52, 2, dark(body))
    ox, oy = 0, 64
    im.rect(ox + 4, oy + 16, 88, 14, body); im.rect(ox + 4, oy + 26, 88, 4, dark(body))
    im.rect(ox + 20 + cab[0] // 2, oy + 4, cab[1], 13, dark(body))
    im.rect(ox + 23 + cab[0] // 2, oy + 6, cab[1] // 2 - 4, 9, 0x203048)
    im.rect(ox + 22 + cab[0] // 2 + cab[1] // 2, oy + 6, cab[1] // 2 - 4, 9, 0x203048)
    im.rect(ox + 89, oy + 18, 3, 3, 0xA0A0A0); im.rect(ox + 4, oy + 18, 3, 4, 0x900000)
    for cx in (ox + 22, ox + 74):
        im.disc(cx, oy + 30, 8, 0x101010); im.disc(cx, oy + 30, 3, 0xA0A0A0)
    return im


def car_desc(palettes):
    blocks = [(0, 0, 0, 64, 32), (0, 64, 0, 64, 32), (0, 0, 32, 64, 32), (0, 64, 32, 64, 32), (0, 0, 64, 96, 40)]
    # frame 4, the showroom car of menus 40/41, hangs from an anchor 20 px above the soft keys:
    # lift it into the empty middle of the screen
    frames = [one_part(b, 64, 32, -32, -32) for b in (0, 1, 2, 3)] + [one_part(4, 96, 40, -48, -140), one_part(0, 64, 32, -32, -32)]
    groups = [[(f, 0)] for f in range(6)]
    if not palettes:
        return desc(blocks, frames, groups)
    # states 1..6 = car id % 5 + 1 (6 for ids 30 and up); loadCar asks for 1 << state
    return desc(blocks, frames, groups, 7, [(k, 0, [0xFF00FF, c, dark(c)]) for k, (_, c) in enumerate(PAINTS, 1)])


def cars():
    png_of_index = ['/car2.png', '/car1.png', '/car3.png', '/car4.png', '/car5.png', '/car6.png']
    # codec-PNGs: the race draws the cars as AnimatedSprites, scaled by depth
    for i, name in enumerate(png_of_index):
        put(name, car(i).png(codec=True))
    put('/1.pak', pak([car_desc(True) for _ in range(6)] + [car_desc(False)]))
    put('/8.pak', pak([b''] * 7 + [car(6).png(codec=True)]))      # ?87? is the image of car index 6


# ---------------------------------------------------------------- race: HUD, backdrops, asphalt
def hud():
    a = Img(160, 128)
    for y in range(80):                                  # nitro fill
        a.rect(1, y, 10, 1, 0x40E0FF if y % 4 else 0x2080FF)
    a.rect(12, 0, 12, 80, 0x202020); a.frame(12, 0, 12, 80, 0xFFFFFF)   # nitro gauge
    for y in range(10, 80, 10):
        a.rect(13, y, 3, 1, 0x808080)
    a.rect(24, 0, 80, 44, 0x181818); a.frame(24, 0, 80, 44, 0xA0A0A0, 2)  # speed dial
    a.rect(47, 4, 40, 20, 0x303030)                                     # its digit window
    a.disc(62, 90, 38, 0xA0A0A0); a.disc(62, 90, 36, 0x101010)          # rev dial, pivot (62, 90)
    a.rect(24, 97, 80, 3, 0xFF00FF)
    for i in range(11):
        ang = math.radians(150 - 12 * i)
        for r in range(28, 34):
            a.rect(62 + int(r * math.cos(ang)), 90 - int(r * math.sin(ang)), 2, 2, 0xFF3030 if i > 8 else 0xFFFFFF)
    a.rect(104, 0, 36, 14, 0x202020); a.frame(104, 0, 36, 14, 0xA0A0A0)  # pause panel
    a.rect(118, 3, 2, 8, 0xFFFFFF); a.rect(123, 3, 2, 8, 0xFFFFFF)
    a.rect(104, 20, 4, 4, 0xFFFFFF)                                     # needle pivot
    b = Img(40, 32)
    for i in range(5):
        b.rect(8 * i, 0, 8, 8, 0x102040)
    b.rect(0, 0, 8, 1, 0x80A0FF); b.rect(0, 0, 1, 8, 0x80A0FF); b.rect(8, 0, 8, 1, 0x80A0FF); b.rect(15, 0, 1, 8, 0x80A0FF)
    b.rect(16, 7, 8, 1, 0x80A0FF); b.rect(16, 0, 1, 8, 0x80A0FF); b.rect(24, 7, 8, 1, 0x80A0FF); b.rect(31, 0, 1, 8, 0x80A0FF)
    b.rect(4, 10, 16, 10, 0xFFD020); b.rect(10, 20, 4, 6, 0xFFD020); b.rect(6, 26, 12, 3, 0xFFD020)  # trophy
    g = Img(72, 16)
    for i, ch in enumerate('N12345'):
        g.rect(12 * i, 0, 12, 16, 0x202020); g.text(12 * i + 1, 1, ch, 0xFFFFFF, 2)
    blocks = [(0, 0, 0, 12, 80), (0, 12, 0, 12, 80), (0, 24, 0, 80, 44), (0, 24, 44, 80, 56),
              (0, 104, 0, 36, 14), (1, 0, 0, 8, 8), (1, 8, 0, 8, 8), (1, 16, 0, 8, 8), (1, 24, 0, 8, 8),
              (0, 104, 20, 4, 4), (1, 32, 0, 8, 8), (1, 0, 8, 24, 24)] + [(2, 12 * i, 0, 12, 16) for i in range(6)]
    empty = (0, 0, 1, 1, [])
    frames = [(0, -80, 12, 80, [(0, 0, -80)]), (0, -80, 12, 80, [(1, 0, -80)]),   # 0 fill, 1 gauge
              one_part(4, 36, 14), one_part(2, 80, 44),                         # 2 panel, 3 dial
              (55, 20, 12, 16, []), (65, 20, 12, 16, []), (75, 20, 12, 16, []),  # 4-6 digit places
              empty, empty, empty, one_part(11, 24, 24), empty, empty,           # 10 popup icon
              (-40, -56, 80, 56, [(3, -40, -56), (9, -2, -8)])]                 # 13 rev dial + pivot (block 9)
    frames += [one_part(12 + i, 12, 16, -6, -18) for i in range(6)]             # 14-19 gear
    frames += [one_part(6, 8, 8), one_part(5, 8, 8), one_part(7, 8, 8), one_part(8, 8, 8), one_part(10, 8, 8)]
    put('/9.pak', pak([desc(blocks, frames), a.png(), b.png(), g.png()]))


def lcg(seed):
    while True:
        seed = (seed * 1103515245 + 12345) & 0x7FFFFFFF
        yield seed >> 8


THEMES = [(0x8090B0, 0x506070, 0xC0C060, 0x404850), (0x90A0C0, 0x405068, 0xFFE080, 0x2F5F2F),
          (0x9A9080, 0x605048, 0xE0A040, 0x505050), (0x88A8C8, 0xC0B090, 0x405070, 0x2F7F3F)]


def backdrop(group):
    """240x120: rows 0-39 buildings (frame 0), 40-79 hills (frame 1), 80-119 near (frame 2)."""
    far, mid, win, near = THEMES[group]
    im, rnd = Img(240, 120), lcg(group + 7)
    x = 0
    while x < 240:
        w, h = 12 + next(rnd) % 20, 10 + next(rnd) % (18 + 8 * (group == 1))
        w = min(w, 240 - x)
        im.rect(x, 40 - h, w - 1, h, mid)
        for wy in range(40 - h + 3, 38, 5):
            for wx in range(x + 2, x + w - 3, 4):
                if next(rnd) % 3:
                    im.rect(wx, wy, 2, 2, win)
        x += w
    for x in range(240):
        h = 16 + 8 * math.sin(2 * math.pi * 2 * x / 240 + group) + 5 * math.sin(2 * math.pi * 5 * x / 240)
        im.rect(x, 80 - int(h), 1, int(h), far)
    for x in range(0, 240, 8):
        if group in (0, 2):
            im.rect(x, 110, 2, 10, near); im.rect(x, 112, 8, 2, near)
        else:
            im.disc(x + 4, 116, 5, near)
    blocks = [(0, 0, 40 * i, 240, 40) for i in range(3)]
    # anchored at their bottom edge: the layers stand on the horizon line (backgroundY)
    return desc(blocks, [one_part(i, 240, 40, 0, -40) for i in range(3)]), im.png()


ROAD = [(0x606060, 0x585858), (0x646058, 0x5C5850), (0x505458, 0x484C50), (0x686460, 0x605C58)]


def asphalt(group):
    """Codec-PNG 240x5, one row per stripe kind (0-3, kind 4 on group 3 tracks). Only the left
    half is sampled (x=0 the road edge, x=119 the centre) and mirrored on the right."""
    (a, b), im = ROAD[group], Img(240, 5, ROAD[group][0], False)
    for k in range(5):
        dash = k < 2
        im.rect(0, k, 240, 1, a if dash else b)
        for x0 in (0, 234):
            im.rect(x0, k, 6, 1, 0xD02020 if dash else 0xF0F0F0)        # kerb
        im.rect(8, k, 2, 1, 0xF0F0F0); im.rect(230, k, 2, 1, 0xF0F0F0)  # edge lines
        if dash:
            im.rect(62, k, 3, 1, 0xE0E0E0); im.rect(175, k, 3, 1, 0xE0E0E0)   # lane dashes
            im.rect(117, k, 6, 1, 0xF0D020)                                      # centre line
    return im.png(codec=True)


# ---------------------------------------------------------------- tracks
def track(tid):
    """Tiles: u8 ignored, s32 flags, s32 curve radius (0 straight), s32 slope, s32 length,
    all scaled x1.5 by the loader. Two kind-6 marks are the checkpoints (onNavigate)."""
    group, col, rnd = tid // 5, tid % 5, lcg(tid * 31 + 5)
    if col == 3:                                        # drag strip: straight
        tiles = [(0, 120000)] * 4
    else:
        tiles = []
        for i in range(6 + col):
            tiles.append((0, 60000 + next(rnd) % 5 * 20000))
            r = [150000, 200000, 300000][next(rnd) % 3]
            tiles.append((r if next(rnd) % 2 else -r, r * (3 + next(rnd) % 4) // 5))
        tiles.append((0, 100000))                      # the start grid needs >= 41000 after scaling
    n = len(tiles)
    d = bytes([n]) + bytes(range(n)) + b'\0' + bytes([n])
    for curve, length in tiles:
        d += struct.pack('>Biiii', 0, 0, curve, 0, length)
    d += struct.pack('>h', 0)                          # no track objects
    d += b'\0\0' + struct.pack('>h', 2) + struct.pack('>BBhBBh', 6, n // 3, 16384, 6, 2 * n // 3, 16384)
    d += b'\0'                                          # points table
    verge = [(0x3A8A3A, 0x2F7A2F), (0x6A8A5A, 0x5A7A4A), (0x7A6A50, 0x6A5A40), (0xC8B878, 0xB8A868)][group]
    rp = [0] * 26
    rp[4:16] = [verge[0], verge[1]] * 2 + [0xC8B070, 0xB8A060] * 2 + [0x909090, 0x808080] * 2
    rp[20:23] = [0xB0B0B0, 0xE0E0E0, 0xD02020]
    rp[24] = 0x40000000 | 0x9FB4D8                     # fog colour, top byte = fog strength
    d += struct.pack('>26i', *rp) + b'\0\0\0\0'          # u8, bool, no extras, no checkpoints
    return d


def lap_length(tid):
    """A track's lap in world units, as the loader scales its tile lengths."""
    d = track(tid)
    return sum(struct.unpack_from('>i', d, d[0] + 3 + 17 * i + 13)[0] * 3 // 2 for i in range(d[0]))


# ---------------------------------------------------------------- data tables (/0.pak 0-3)
def table(rows, types):
    """loadConfig/loadFlags/loadStats layout: C, C x s16 length (the first is the row length),
    C x s32 type (type of row r), then the rows; type 1 = s8, 0 = s32."""
    c, n = len(rows), len(rows[0])
    d = struct.pack('>B', c) + struct.pack('>%dh' % c, *[n] * c) + struct.pack('>%di' % c, *types)
    for r, t in zip(rows, types):
        d += struct.pack('>%d%s' % (n, 'b' if t == 1 else 'i'), *r)
    return d


# Story: 48 stages. Group g races on tracks 5g..5g+4 and ends with a crew-boss race on
# column 4; the bosses are stages 21, 33, 42 and 47 (BaseScreen menu 33). Columns 0-2 hold
# types 0-2, column 3 the drag race (as menu 28 lists them). Stage 0 is the checkpoint race
# on column 0 that choosing a crew opens.
GROUPS = [[(0, 1), (1, 0), (2, 2), (3, 3), (0, 0), (1, 1), (2, 0), (0, 2), (1, 2), (2, 1), (3, 3),
           (0, 1), (1, 0), (2, 2), (0, 0), (1, 1), (2, 0), (3, 3), (0, 2), (1, 2), (2, 1)],
          [(0, 0), (1, 1), (2, 2), (3, 3), (0, 2), (1, 0), (2, 1), (0, 1), (1, 2), (2, 0), (3, 3)],
          [(0, 1), (1, 2), (2, 0), (3, 3), (0, 0), (1, 1), (2, 2), (0, 2)],
          [(0, 0), (1, 1), (2, 2), (3, 3)]]
STAGES = [(5 * g + col, typ) for g, st in enumerate(GROUPS) for col, typ in st + [(4, 4)]]


def tables():
    n = len(STAGES)
    lanes, order = [t for _, t in STAGES], [tr for tr, _ in STAGES]
    stats = [lanes, order,
             [1] * n,                       # gearHistory: the stage must be won
             [0] * n,                       # gearLimits: no points target
             [1] * (n - 1) + [0],           # shiftPoints: one successor ...
             list(range(2, n + 1)) + [0],   # routeTable[0]: ... the next stage, 1-based
             [0] * n, [0] * n,              # routeTable[1], [2]
             [1] * n,                       # routeLengths (unused)
             lanes]                         # routeOffsets: 4 marks a crew-boss stage
    # ?01?: row 0 = points needed to leave level L; the other rows are read at column = level,
    # non-zero unlocks: rows 1-35 cars 0-1 at level 0 and car L+1 at level L, rows 36-50 part p
    # level j at level 6(j-1)+2+2p, rows 51-55 garage g at level 7g. Columns are cumulative,
    # since a jump over several levels reads only the last column.
    flags = [[200 * (L + 1) + 15 * L * (L + 1) for L in range(35)]]
    flags += [[int(L >= car - 1) for L in range(35)] for car in range(35)]
    flags += [[int(L >= 6 * (j - 1) + 2 + 2 * p) for L in range(35)] for p in range(3) for j in range(1, 6)]
    flags += [[int(L >= 7 * g) for L in range(35)] for g in range(5)]
    # ?00? -> rivalRoutes[0..3] / rivalSpeeds, per track (20 columns): checkpoint time allowances
    # in seconds (start, checkpoints 1-3; each a third of a lap at 174 km/h and some to spare)
    # and rival pace (%).
    third = [lap_length(t) // 238000 // 3 for t in range(20)]
    config = [[third[t] + 10 for t in range(20)]] + [[third[t] + 5 for t in range(20)]] * 3 + [[90 + 4 * (t // 5) + t % 5 for t in range(20)]]
    # ?03? -> DataLoader.table, columns stored one after the other; 0/35/36 = slotX/slotY/slotSpeed
    lens = [3] + [0] * 34 + [3, 3]
    t03 = struct.pack('>B37h37i', 37, *(lens + [0] * 37)) + struct.pack('>9i', 0, 0, 0, 0, 0, 0, *[1228800] * 3)
    return [table(config, [1] * 5), table(flags, [0] + [1] * 55), table(stats, [1] * 10), t03]


# ---------------------------------------------------------------- sounds
def ott(notes, scale=2):
    """A Smart Messaging ringing tone (Nokia FORMAT_TONE): one pattern of (note 1-12, duration)."""
    ins = ['010' + format(scale, '02b')] + ['001' + format(n, '04b') + format(d, '03b') + '00' for n, d in notes]
    bits = '0100101' + '0' + '0011101' + '001' + '0000' + '00000001'
    bits += '000' + '00' + '0000' + format(len(ins), '08b') + ''.join(ins) + '00000000'
    bits += '0' * (-len(bits) % 8)
    return bytes([2]) + int(bits, 2).to_bytes(len(bits) // 8, 'big')


def midi(notes, program, tempo=500000):
    """Standard MIDI file, format 0, 96 ticks per beat; notes are (key, ticks)."""
    ev = b'\0\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\0\xc0' + bytes([program])
    for key, ticks in notes:
        vlq = bytes([0x80 | ticks >> 7, ticks & 127]) if ticks > 127 else bytes([ticks])
        ev += b'\0\x90' + bytes([key, 96]) + vlq + b'\x80' + bytes([key, 0])
    ev += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def sounds():
    m = lambda keys, t: [(k, t) for k in keys]
    put('/sound/menu.mid', midi(m([60, 64, 67, 72, 67, 64] * 2 + [62, 65, 69, 74, 69, 65] * 2, 48), 81))
    put('/sound/tunecc.mid', midi(m([45, 45, 52, 45, 55, 45, 52, 50] * 4, 48), 38))
    put('/sound/tunedr.mid', midi(m([40, 40, 43, 40, 47, 45, 43, 42] * 4, 48), 30))
    put('/sound/tunerr.mid', midi(m([57, 60, 64, 60, 57, 62, 65, 62] * 4, 48), 29))
    put('/sound/tunett.mid', midi(m([48, 55, 48, 58, 48, 55, 53, 51] * 4, 48), 81))
    # /0.pak 4-12, loaded into sound slots 3/9, 4, 1, 0, 5, 6, 7, 8, 2
    return [ott([(10, 3)]), ott([(10, 1)], 3), ott([(8, 3), (6, 3), (3, 2)]), ott([(12, 4)], 3),
            ott([(5, 3)]), ott([(3, 3), (7, 3)]), ott([(1, 3), (5, 3)]), ott([(8, 4), (12, 4)]),
            ott([(1, 3), (5, 3), (8, 3), (1, 2)], 3)]


# ---------------------------------------------------------------- texts
EVENTS = [('Street race', '街头赛'), ('Checkpoint race', '检查点赛'), ('Pursuit', '追逐赛'),
          ('Drag race', '直线加速赛'), ('Crew boss race', '车队首领赛')]
TRACKS = ['Harbor Loop', 'Dock Street', 'Seaside Run', 'Pier Drag Strip', 'Lighthouse Showdown',
          'City Center', 'Main Street', 'Tower Run', 'Avenue Drag Strip', 'Rooftop Showdown',
          'Factory Loop', 'Rail Yard', 'Steel Mill Run', 'Warehouse Drag Strip', 'Foundry Showdown',
          'Beach Road', 'Palm Drive', 'Boardwalk Run', 'Coast Drag Strip', 'Sunset Showdown']
CREWS = [('Red Vipers', '红蛇'), ('Blue Sharks', '蓝鲨'), ('Gold Dragons', '金龙'), ('Black Wolves', '黑狼')]
TURFS = [('South Bay', '南湾'), ('Downtown', '市中心'), ('Industry', '工业区'), ('Beach Front', '海滨')]
ACHIEVEMENTS = [  # ids 381+i (name) and 412+i (description), as granted in GameScreen/RaceScreen
    ('First win', 'Win your first story race.', '首胜', '赢得第一场故事比赛。'),
    ('Gadget racer', 'Win a quick race with the bonus chip fitted.', '道具车手', '装备奖励芯片赢得一场快速比赛。')] + [
    ('Beat the ' + c, 'Beat the boss of the %s.' % c, '击败' + z, '击败%s的首领。' % z) for c, z in CREWS] + [
    ('King of the streets', 'Finish the story.', '街头之王', '完成故事模式。'),
    ('Car collector', 'Unlock every car.', '收藏家', '解锁所有赛车。'),
    ('Fully tuned', 'Unlock every part.', '全面改装', '解锁所有部件。'),
    ('Garage owner', 'Unlock the fifth garage.', '车库老板', '解锁第五个车库。'),
    ('Top level', 'Reach the top level.', '顶级车手', '达到最高等级。'),
    ('3000 points', 'Collect more than 3000 points.', '3000分', '累计超过3000分。'),
    ('50000 points', 'Collect more than 50000 points.', '50000分', '累计超过50000分。'),
    ('Stock winner', 'Win a street race with no parts fitted.', '原装胜利', '不装任何部件赢得街头赛。'),
    ('Clean checkpoints', 'Win a checkpoint race without a scratch.', '完美检查点', '毫发无损地赢得检查点赛。'),
    ('Escape artist', 'Win a pursuit.', '逃脱大师', '赢得一场追逐赛。'),
    ('Drag master', 'Win a drag race with a perfect launch.', '加速大师', '完美起步赢得直线加速赛。'),
    ('Wire to wire', 'Lead a crew boss race from start to finish.', '一路领先', '在首领赛中全程领先。'),
    ('Point hunter', 'Score 2500 points in one race.', '积分猎人', '一场比赛得到2500分。'),
    ('Secret', 'A secret achievement.', '秘密', '秘密成就。'),
    ('Full throttle', 'Reach full speed in a race.', '全速前进', '在比赛中达到全速。'),
    ('Secret', 'A secret achievement.', '秘密', '秘密成就。'),
    ('Secret', 'A secret achievement.', '秘密', '秘密成就。'),
    ('First lap', 'Complete a lap.', '第一圈', '完成一圈。'),
    ('Early lead', 'Lead the first lap with launch control.', '抢先起步', '装备起步控制领跑第一圈。'),
    ('Prototype escape', 'Win a pursuit in the Prototype.', '原型车逃脱', '驾驶原型车赢得追逐赛。'),
    ('Clean race', 'Win a race without crashing.', '完美比赛', '不撞车赢得比赛。'),
    ('Secret', 'A secret achievement.', '秘密', '秘密成就。'),
    ('Boss gadget', 'Win a crew boss race with a level 4 gadget.', '首领道具', '装备4级道具赢得首领赛。'),
    ('Drag gadget', 'Win a drag race with a level 3 gadget.', '加速道具', '装备3级道具赢得直线加速赛。'),
    ('Legend', 'Earn every other achievement.', '传奇', '获得所有其他成就。')]
PARTS = [('nitro', '氮气', ['The standard nitro tank.', 'A stronger nitro boost.', 'A longer nitro boost.',
                            'A faster nitro refill.', 'Twice the nitro.', 'The best nitro money can win.']),
         ('engine', '引擎', ['The standard engine.', 'A little more power.', 'More top speed.',
                             'Faster acceleration.', 'A racing engine.', 'The strongest engine.']),
         ('gadget', '道具', ['No gadget fitted.', 'Bonus chip: extra points in races.',
                             'Launch control: start one beat early.', 'A better racing gadget.',
                             'A pro racing gadget.', 'The ultimate racing gadget.'])]
LABELS = {  # id: (English, Chinese or None for the English text)
    1: ('Continue in $0', '$0秒后继续'), 2: ('About', '关于'), 3: ('Quit race', '退出比赛'),
    4: ('Resume', '继续比赛'), 8: ('Controls', '操作说明'), 9: ('How to play', '游戏玩法'),
    11: ('Controls', '操作说明'), 12: ('Reset progress', '重置进度'),
    13: ('Delete all progress and start over?', '删除所有进度并重新开始？'),
    14: ('Restart', '重新开始'), 15: ('Restart this race?', '重新开始本场比赛？'),
    16: ('Race lost. Try again?', '比赛失败。再试一次？'), 17: ('Score', '积分'), 18: ('.', None),
    19: ('Press 5 to continue', '按5键继续'), 21: ('Enter your name:', '请输入名字：'), 22: ('Name', '名字'),
    24: ('Your progress could not be saved.', '无法保存游戏进度。'), 25: ('Save error', '保存错误'),
    26: ('Exit the game?', '确定退出游戏？'), 27: ('Language', '语言'), 28: ('Sound on', '开启声音'),
    29: ('Sound off', '关闭声音'), 39: ('Help', '帮助'), 40: ('Exit', '退出'), 43: ('About', '关于'),
    44: ('Options', '设置'), 45: ('More games', '更多游戏'), 51: ('Loading...', '载入中...'),
    52: ('Please wait...', '请稍候...'), 53: ('Quit to the main menu?', '返回主菜单？'), 54: ('Paused', '暂停'),
    55: ('Controls', '操作说明'), 56: ('How to play', '游戏玩法'), 57: ('How to play', '游戏玩法'),
    59: ('..', None), 60: ('Sound: on', '声音：开'), 61: ('Sound: off', '声音：关'),
    64: ('Speed: mph', '速度单位：英里/时'), 65: ('Speed: km/h', '速度单位：公里/时'), 66: ('Enable sound?', '开启声音？'),
    # soft keys (load step 32), drawn with the bitmap font, so English in both files
    69: ('Yes', None), 71: ('Back', None), 72: ('No', None), 74: ('Delete', None), 75: ('Skip', None),
    77: ('OK', None), 78: ('Select', None),
    81: ('Continue story', '继续故事'), 82: ('New game', '新游戏'), 83: ('Quick race', '快速比赛'),
    84: ('Free play', '自由比赛'), 85: ('Start a new game? Your story so far will be lost.', '开始新游戏？当前故事进度将丢失。'),
    86: ('High scores', '排行榜'), 87: ('Busted!', '你被抓住了！'),
    88: ('Engine blown! You over-revved too long.', '引擎爆缸！超转时间太长。'), 94: ('Achievements', '成就'),
    96: ('km/h', None), 97: ('mph', None), 101: ('You win!', '你赢了！'), 102: ('You lose!', '你输了！'),
    106: ('Choose a track', '选择赛道'), 107: ('Left/Right: change garage', '左右键：更换车库'),
    109: ('Left/Right: change car', '左右键：更换赛车'), 119: ('A random event on a random track.', '随机赛事，随机赛道。'),
    120: ('Street race: start last and finish first.', '街头赛：从最后出发，第一个冲线。'),
    121: ('Checkpoint race: reach each checkpoint before the clock runs out.', '检查点赛：在时间耗尽前通过每个检查点。'),
    122: ('Pursuit: get away. After a crash, stopping ends the race.', '追逐赛：甩掉追兵。撞车之后一旦停车即失败。'),
    123: ('Drag race: shift at the right time and do not over-rev.', '直线加速赛：适时换挡，不要超转。'),
    124: ('Crew boss race: beat the crew leader for a big bonus.', '车队首领赛：击败首领获得高额奖励。'),
    125: ('Random race', '随机比赛'), 126: ('Street race', '街头赛'), 127: ('Checkpoint', '检查点赛'),
    128: ('Pursuit', '追逐赛'), 129: ('Drag race', '直线加速赛'), 130: ('Boss race', '首领赛'),
    282: ('Race result', '比赛结果'), 283: ('Win the race', '赢得比赛'), 284: ('pts', '分'),
    285: ('Beat the crew boss', '击败车队首领'), 287: ('Stage cleared', '关卡完成'), 288: ('Stage goals', '关卡目标'),
    289: ('Done', '完成'), 290: ('Not done', '未完成'), 291: ('Level', '等级'), 292: ('Stage goals:', '关卡目标：'),
    293: ('Points needed:', '所需积分：'), 294: ('Must win:', '必须获胜：'), 301: (' pts', ' 分'),
    302: ('Choose a track to race on.', '选择要比赛的赛道。'), 370: ('Quick race', '快速比赛'),
    374: ('Race results', '比赛成绩'), 375: ('Level up!', '升级了！'), 376: ('New level:', '新等级：'),
    377: ('Level:', '等级：'), 378: ('Points:', '积分：'), 380: ('Points to next level:', '距下一级：'),
    455: ('Choose your crew', '选择你的车队'), 456: ('Choose a rival crew', '选择对手车队'),
    457: ('Pick the crew you want to join.', '选择你要加入的车队。'),
    458: ('Pick your first rival crew.', '选择第一个对手车队。'),
    459: ('Pick your next rival crew.', '选择下一个对手车队。'), 460: ('Pick the last rival crew.', '选择最后一个对手车队。'),
    461: ('You beat $1 and earned your place in the $0. Now take on the other crews!', '你击败了$1，在$0站稳了脚跟。现在去挑战其他车队吧！'),
    462: ('You beat $1 of the $0 and took over $3.', '你击败了$0的$1，夺下了$3。'),
    463: ('You beat $1 of the $0. $3 is yours now.', '你击败了$0的$1。$3归你了。'),
    464: ('You beat $1 of the $0. You are the king of the streets!', '你击败了$0的$1。你就是街头之王！'),
    465: ('Your level makes you a legend.', '你的等级让你成为传奇。'), 466: ('You reached the top level!', '你已达到最高等级！'),
    467: ('The Red Vipers rule South Bay. Fast and reckless.', '红蛇车队称霸南湾，快速而鲁莽。'),
    468: ('The Blue Sharks run Downtown. Smooth and smart.', '蓝鲨车队掌管市中心，沉稳而聪明。'),
    469: ('The Gold Dragons own the Industry district. Tough and loud.', '金龙车队占据工业区，强硬而张扬。'),
    470: ('The Black Wolves hold the Beach Front. Cool and cold.', '黑狼车队守着海滨，冷静而无情。'),
    471: ('Welcome, $4. Join a crew, beat the other three and become the king of the streets.', '欢迎你，$4。加入一个车队，击败另外三个，成为街头之王。'),
    472: ('Race over', '比赛结束'), 473: ('Position:', '名次：'), 474: ('Points:', '积分：'), 475: ('Time:', '时间：'),
    476: ('New garage:', '新车库：'), 477: ('New car:', '新赛车：'), 478: ('New part:', '新部件：'),
    479: ('Unlocked!', '解锁！'), 480: ('Turf: ', '地盘：'), 481: ('Leader: ', '首领：'), 482: ('Tuning', '改装'),
    # 487-489: menu 40's message when its row is still locked (garage, car, tuning)
    486: ('Next level in', '距下一级'), 487: ('No other garage yet. More garages open as your level rises.', '还没有其他车库。等级提升后会开放更多车库。'),
    488: ('No other car yet. Win races to reach the levels with new cars.', '还没有其他赛车。赢得比赛升级即可获得新车。'),
    489: ('No parts yet. Parts to tune your car open at higher levels.', '还没有部件。更高等级会开放改装部件。'),
    490: ('NEW', '新'), 491: ('+', None), 492: (', ', '，'), 493: ('  /', None), 495: ('Total bonus', '总奖励'),
    496: (' s', '秒'), 497: ('Boss bonus', '首领奖励'), 498: ('Nitro ready!', '氮气就绪！'), 499: ('Boost ready!', '加速就绪！'),
    500: ('Perfect braking!', '完美刹车！'), 501: ('Checkpoint!', '检查点！'), 502: ('Good shift!', '完美换挡！'),
    503: ('racers', '名车手'), 504: ('Lv.', '等级'), 505: ('No track of this kind is open yet: win one in the story first.', '这类比赛还没有开启的赛道：先在故事中赢得一场。'),
    506: ('Quick races use the tracks you have opened in the story.', '快速比赛使用你在故事中开启的赛道。'),
}


def texts():
    en, zh = {}, {}

    def put2(i, e, z=None):
        en[i], zh[i] = e, z if z is not None else e
    for i, (e, z) in LABELS.items():
        put2(i, e, z)
    for g in range(5):
        put2(131 + g, 'Garage %d' % (g + 1), '车库 %d' % (g + 1))
    for c in range(35):   # car id c: image index c // 5 (ids 30-33: 0, 1, 2, 4; 34: 6), paint c % 5 (6 from 30)
        model = c // 5 if c < 30 else [0, 1, 2, 4, 6][c - 30]
        put2(143 + c, MODELS[model] if c == 34 else '%s %s' % (MODELS[model], PAINTS[c % 5 if c < 30 else 5][0]))
    for p, (name, zname, descs) in enumerate(PARTS):
        for lv in range(6):
            put2(178 + 6 * p + lv, ('Stock %s' % name) if lv == 0 else '%s%s level %d' % (name[0].upper(), name[1:], lv),
                 ('原装' + zname) if lv == 0 else '%s %d级' % (zname, lv))
            put2(196 + 6 * p + lv, descs[lv])
    for t, name in enumerate(TRACKS):
        put2(262 + t, name)
    for s, (_, typ) in enumerate(STAGES):
        if typ == 4:
            put2(322 + s, 'Stage %d of 48: crew boss race. Beat $1 of the $0!' % (s + 1),
                 '第%d关（共48关）：首领赛。击败$0的$1！' % (s + 1))
        else:
            put2(322 + s, 'Stage %d of 48: %s, turf of the $0.' % (s + 1, EVENTS[typ][0].lower()),
                 '第%d关（共48关）：%s。这里是$0的地盘。' % (s + 1, EVENTS[typ][1]))
    for i, (n, d, zn, zd) in enumerate(ACHIEVEMENTS):
        put2(381 + i, n, zn); put2(412 + i, d, zd)
    for i, name in enumerate(['Vince', 'Rosa', 'Kenji', 'Duke']):
        put2(443 + i, name)
    for i in range(4):
        put2(447 + i, *TURFS[i]); put2(451 + i, *CREWS[i])
    for lang, table_ in (('en', en), ('zh', zh)):
        lines = [table_.get(i, 'Text %d' % i) for i in range(514)] + [('GO!' if lang == 'en' else '出发！')]
        assert not any(s.endswith('$') for s in lines)
        put('/text_%s.utf8' % lang, struct.pack('>B3h', 3, 514, 0, 1) + b''.join(utf(s) for s in lines))
    put('/langs.utf8', struct.pack('>h', 4) + utf('English') + utf('en') + utf('中文') + utf('zh'))


# ---------------------------------------------------------------- main
def main():
    for name, rgb, k, ch, miss in (('bigwhite', 0xFFFFFF, 1, 14, 14), ('kudos', 0xFFD020, 1, 14, 14),
                                   ('speed', 0xFFFFFF, 2, 16, 16), ('bigmenu', 0xFFFFFF, 1, 14, 14)):
        fnt, img = font(rgb, k, ch, miss)
        put('/font%s_enfritdees.font' % name, fnt)
        put('/font%s_enfritdees.png' % name, img)
    screens()
    menu_resources()
    cars()
    hud()
    for g in range(4):                                  # /4.pak-/7.pak: backdrop of track group g
        d, img = backdrop(g)
        put('/%d.pak' % (4 + g), pak([b'', d, b'', img]))
    put('/0.pak', pak(tables() + sounds() + [asphalt(0)]))
    for g in (1, 2, 3):
        put('/track0%dasphalt.png' % g, asphalt(g))
    put('/3.pak', pak([track(t) for t in range(20)]))
    put('/object3d.bin', struct.pack('>hh', 0, 16))     # no 3D objects, 16 vertices
    texts()


if __name__ == '__main__':
    main()
