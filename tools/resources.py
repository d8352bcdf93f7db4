#!/usr/bin/env python3
"""Writes the placeholder data files of src/main/resources (see shared/RESOURCES.md for the formats).

No art: screens, panels and backgrounds are blank, everything else is a plain filled box.
Run from the project root: python3 tools/resources.py
"""
import struct

OUT = 'src/main/resources/'


def write(name, data, prefixed=True):
    with open(OUT + name, 'wb') as f:
        f.write((struct.pack('>i', len(data)) if prefixed else b'') + bytes(data))


def box(width, height, box_width, box_height, left=0, top=0):
    """One 1-bit frame, rows padded to bytes, with a filled box."""
    row_bytes = (width + 7) // 8
    data = bytearray(row_bytes * height)
    for y in range(top, top + box_height):
        for x in range(left, left + box_width):
            data[y * row_bytes + x // 8] |= 0x80 >> (x % 8)
    return data


SCREEN = 13 * 80  # 104 x 80
for name in ['_title', '_v', '_logo', '_hiscores', '_sn', '_go', '_gt']:
    write(name + '.raw', bytearray(SCREEN))
# The menu draws the selected item's name in white at the bottom: a black strip under it.
write('_menu.raw', box(104, 80, 104, 16, 0, 64))
write('_bg.raw', bytearray(15 * 90))

player = box(24, 26, 20, 26) * 26
write('p.raw', player)
write('pm.raw', player)

# Enemy kinds 0..9: width, height, damage. Frames: 0 left, 1 right, 2 dying, 3 stomped.
KINDS = [(12, 12, 10), (12, 12, 10), (12, 16, 20), (16, 16, 20), (16, 16, 50),
         (8, 4, 10), (8, 6, 20), (16, 24, 30), (16, 24, 40), (16, 24, 30)]
FRAMES = 4


def enemy_frames(w, h):
    return (box(w, h, w, h) * 2 + box(w, h, w // 2, h // 2, w // 4, h // 4)
            + box(w, h, w, h // 3, 0, h - h // 3))


for kind in (7, 8, 9):
    w, h, _ = KINDS[kind]
    write('m%d.raw' % kind, enemy_frames(w, h))
    write('m%d mask.raw' % kind, enemy_frames(w, h))

tables = bytearray()
tables += bytes([0, 1, 2, 3] * 10)  # frameTable
tables += bytes([0, 1, 2, 3] * 10)  # frameLimits
for w, h, _ in KINDS:
    tables += bytes([0, 0, w, h])  # hitBoxes
tables += bytes(w for w, h, d in KINDS) + bytes(h for w, h, d in KINDS)
tables += bytes([FRAMES] * 10) + bytes(d for w, h, d in KINDS)


def tile(code):
    if 51 <= code <= 58:  # blinking deadly tiles: the box shrinks with the phase
        size = 8 - 2 * ((code - 51) % 4)
        return box(8, 8, size, size, (8 - size) // 2, 8 - size)
    if 42 <= code <= 50 or code in (64, 65, 66):  # pick-ups, goal and switch
        size = 8 if code == 64 else 4
        return box(8, 8, size, size, (8 - size) // 2, 8 - size)
    return box(8, 8, 8, 8)


tiles = b''.join(tile(code) for code in range(3, 67))


def tune(bpm, notes):
    return struct.pack('>h', bpm) + bytes(n for note in notes for n in (note, 4))


blob = {4: box(16, 16, 12, 12, 2, 2) * 11, 5: box(16, 16, 12, 12, 2, 2) * 11,
        6: box(16, 16, 16, 16) * 4, 7: box(16, 16, 16, 16) * 4, 8: bytes([0xff] * 40),
        16: bytes([0xe0] * 200), 48: bytearray(117), 96: tables, 51: tiles, 52: tiles,
        50: box(8, 5, 4, 3, 0, 1) * 3, 49: box(8, 5, 4, 3, 0, 1) * 3,
        160: tune(120, [24, 28, 31, 36, 31, 28]), 161: tune(180, [24, 28, 31, 36]),
        162: tune(90, [31, 28, 24, 19])}
for shot, (w, h, frames) in enumerate([(5, 3, 2), (6, 5, 2), (4, 4, 1)]):
    blob[37 + shot] = blob[32 + shot] = box(8, h, w, h) * frames
for kind in range(7):
    w, h, _ = KINDS[kind]
    blob[64 + kind] = blob[80 + kind] = enemy_frames(w, h)
table, data = bytearray([len(blob)]), bytearray()
for key, value in blob.items():
    table += struct.pack('>Bii', key, len(data), len(value))
    data += value
write('res.raw', table + data)

# Levels: '.' empty, '=' floor (3..14, 18..26 in turn), '#' wall (27..40 in turn), 'W' 41,
# '~' crumbling (15..17), 'x' / 'X' deadly (51..54 / 55..58), '0'..'9' enemy kinds, 'P' start,
# 'S' switch (its record follows the level), 'G' goal; pick-ups below.
PICKUPS = {'k': 42, 'g': 43, 'h': 44, 'A': 45, 'B': 46, 'C': 47, 'f': 48, 'r': 49, '*': 50, 'G': 64,
           'S': 114, 'P': 115}
FLOORS = list(range(3, 15)) + list(range(18, 27))
turn = {'=': 0, '#': 0, '~': 0, 'x': 0, 'X': 0}
CYCLES = {'=': FLOORS, '#': list(range(27, 41)), '~': [15, 16, 17], 'x': [51, 52, 53, 54],
          'X': [55, 56, 57, 58]}


def level(number, feet_row, floor=None, switches=(), above=None):
    """Walls at both ends and a floor; above: {row: its inner tiles} for rows over the feet row."""
    width = len(feet_row) + 2
    rows = [['.'] * width for _ in range(10)]
    above = dict(above or {})
    above.update({8: feet_row, 9: floor or '=' * len(feet_row)})
    for y, inner in above.items():
        rows[y][1:-1] = inner
    for y in range(9):
        rows[y][0] = rows[y][-1] = '#'
    rows[0][0] = 'W'
    rows[9][0] = rows[9][-1] = '='
    codes = bytearray()
    for row in rows:
        for c in row:
            if c in CYCLES:
                codes.append(CYCLES[c][turn[c] % len(CYCLES[c])])
                turn[c] += 1
            else:
                codes.append(118 + int(c) if c.isdigit() else PICKUPS.get(c, 0))
    data = struct.pack('>ii', width, 10) + codes
    for record in switches:
        data += struct.pack('>iiiib', *record)
    write('l%d.lvl' % number, data, False)


WALL = '.' * 19 + '#' + '.' * 8
level(1, '.P..***.....0......G..')
level(2, '.P...*..h..........3..*.G..',
      '=========~~~~==============')
level(3, '.P..A..f....x....*...2....G..')
level(4, '.P..r.*..S....1....#......G.', switches=[(20, 3, 20, 8, 0)],
      above={y: WALL for y in range(3, 8)})
level(5, '.P..B..g....4....XX....*...G.', above={5: '.' * 10 + '=====' + '.' * 14})
level(6, '.P..C..0..3...k..3....0.....G.')
level(7, '.P..A..*.h...xx....7......*..G.')
level(8, '.P..B..h...X..X.....9....h...G.')
level(9, '.P..C..h..f..x.h.......8.....h..G.')
