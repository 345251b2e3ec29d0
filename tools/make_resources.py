#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources.

Art is blank: each sheet frame is a box of its size in one flat colour per sheet (SpriteSheet says
the .frm layout); the animation tables (Sprite says the animssnd.pk layout) give every animation
the player and the enemies use its ticks and steps; the music is a few notes of valid MIDI; the
levels come from levels.py beside this file (Level says their layout).
Run from the project's root: python3 tools/make_resources.py
"""
import os
import struct
import sys
import zlib

OUT = os.path.join("src", "main", "resources")
LOOP, WIDE = 0x1000000, 0x2000000


def shorts(*values):
    return struct.pack("<%dh" % len(values), *values)


def sheet(colour, frames):
    """frames: (width, height, offsetX, offsetY) each."""
    data = shorts(len(frames))
    for frame in frames:
        data += shorts(*frame)
    return data + struct.pack("<i", colour)


def table(anims):
    """anims: (ticks, loop) each; a tick is a sheet frame, or (frame, dx, push, dy)."""
    flags, data = [], b""
    for ticks, loop in anims:
        wide = any(isinstance(t, tuple) for t in ticks)
        flag = len(data) | len(ticks) << 16 | (LOOP if loop else 0) | (WIDE if wide else 0)
        for t in ticks:
            if wide:
                t = t if isinstance(t, tuple) else (t, 0, 0, 0)
                data += struct.pack("<bbbb", *t)
            else:
                data += struct.pack("<b", t)
        flags.append(flag)
    return shorts(len(flags)) + struct.pack("<%di" % len(flags), *flags) + struct.pack("<i", len(data)) + data


def png(width, height, rgb):
    row = b"\0" + bytes(rgb) * width
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def midi(notes):
    track = b"\0\xc0\x30"  # strings
    for note in notes:
        track += b"\0\x90" + bytes([note, 90]) + b"\x83\x60\x80" + bytes([note, 0])
    track += b"\0\xff\x2f\0"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track)


def walk(frames, dx, push=0):
    return [(f, dx, push, 0) for f in frames]


def arc(frame, dx):
    return [(frame, dx, 1, dy) for dy in (0, -5, -4, -3, -2, -1, 1, 2, 3, 4, 5, 0)]


# Player frames: 0 stand, 1 walk, 2 prone, 3 crawl, 4 aim, 5 fire, 6 climb, 7 kneel, 8 dead,
# 9 hidden, 10 jump, 11 fall, 12 knife, 13 push, 14 machine gun, 15 lever, 16 salute, 17 rope.
AGENT = [(9, 28, -4, -27), (11, 28, -5, -27), (25, 9, -12, -8), (25, 8, -12, -7), (14, 28, -4, -27),
         (18, 28, -4, -27), (11, 28, -5, -27), (12, 18, -6, -17), (28, 6, -14, -5), (8, 8, -4, -7),
         (11, 24, -5, -27), (11, 28, -5, -27), (16, 28, -4, -27), (12, 27, -2, -26), (12, 22, -6, -21),
         (12, 28, -4, -27), (9, 30, -4, -29), (9, 28, -4, -27)]
PLAYER_ANIMS = [
    ([0], False), ([0, 1, 0], False), (walk([1, 1], 2, 1), False), (walk([1, 0, 1, 0], 3, 1), True),  # 0-3
    ([6, 6, 6], False), ([0, 0], False),                                                       # 4, 5
    ([(6, 0, 0, 0)] + [(6, 0, 0, 6)] * 4, False), ([(6, 0, 0, -3)] * 2, True),                 # 6, 7
    ([(6, 0, 0, 3)] * 2, True), ([0, 0], False),                                               # 8, 9
    ([0, 4, 4], False), ([5, 4, 4], False), ([4], False), ([4, 0, 0], False),                  # 10-13
    ([0, 7, 2, 2], False), (walk([2, 3, 2, 3], 2), True), (walk([2, 3, 2, 3], -2), True),      # 14-16
    ([2, 7, 0, 0], False), ([11], False), ([0, 0, 0], False),                                  # 17-19
    (arc(10, 2), False), (arc(10, 0), False),                                                  # 20, 21
    ([0, 7, 7, 8, 8, 8, 8, 8], False), ([0, 9, 9, 9], False), ([9, 0, 0], False),              # 22-24
    ([16] * 20, False), (walk([13, 13], 1), True), ([12, 12, 12, 0, 0], False),                # 25-27
    ([15] * 6, False), ([14], False), ([14, 14, 14], False), ([17], False),                    # 28-31
    ([0] * 16, False), ([2, 8, 8, 8, 8, 8], False)]                                            # 32, 33

# Enemy frames: 0-8 rifleman (stand, walk, aim, fire, hit, falling, dead, stab, thrust), 9-17 the
# same crouching, 18-20 the machine gun (still, turning, firing), 45 its dead gunner, 49-52 its
# gunner (sitting, then falling); the frames between are spare.
RIFLEMAN = [(9, 28, -4, -27), (11, 28, -5, -27), (14, 28, -4, -27), (18, 28, -4, -27), (12, 26, -6, -25),
            (20, 16, -10, -15), (28, 6, -14, -5), (16, 28, -4, -27), (20, 28, -4, -27)]
CROUCHING = [(w, h * 3 // 4, x, y * 3 // 4) for w, h, x, y in RIFLEMAN]
ENEMY = (RIFLEMAN + CROUCHING + [(30, 14, -4, -13), (24, 14, -12, -13), (32, 14, -4, -13)]
         + [(4, 4, -2, -3)] * 24 + [(20, 6, -22, -5)] + [(4, 4, -2, -3)] * 3
         + [(10, 26, -10, -25), (12, 24, -12, -23), (18, 14, -20, -13), (22, 6, -24, -5)] + [(4, 4, -2, -3)] * 3)


def soldier(base):
    return [([base], False), ([base, base + 1, base], False), (walk([base + 1, base], 1), True),
            ([base + 2, base + 2, base + 2, base + 3, base + 2, base + 2], False),
            ([base + 4, base + 4, base + 5, base + 5, base + 6, base + 6], False),
            ([base + 4, base + 5, base + 5, base + 6, base + 6, base + 6], False),
            ([base] * 4, False), ([base + 7, base + 7, base + 8, base + 7, base], False),
            ([base + 7, base + 8, base + 8, base + 7, base], False)]


ENEMY_ANIMS = soldier(0) + soldier(9) + [
    ([18], False), ([18, 19, 18], False), ([18], False), ([20, 18, 20, 18], False),
    ([18] * 4, False), ([18] * 4, False), ([18] * 4, False), ([18], False)]


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        "sprites.frm": sheet(0xE7D384, [(4, 4, 0, 0)] * 6 + [(3, 10, 0, 0)] + [(4, 4, 0, 0)] * 26
                             + [(8, 8, 0, 0), (7, 6, 0, 0), (7, 6, 0, 0)]),
        "weapons.frm": sheet(0xCCCCCC, [(40, 8, 0, 0), (40, 20, 0, 0), (4, 1, 0, 0)]),
        "generator.frm": sheet(0x8B5A2B, [(16, 15, 0, 0), (6, 11, 0, 0), (11, 4, 0, 0), (8, 40, 0, 0),
                                          (8, 4, 0, 0), (24, 20, 0, 0), (24, 12, 0, 0), (6, 6, 0, 0),
                                          (16, 9, 0, 0), (4, 16, 0, 0), (8, 16, 0, 0), (8, 10, 0, 0)]),
        "v1.frm": sheet(0x707070, [(16, 4, 0, 0), (2, 16, 0, 0), (12, 2, 0, 0), (1, 8, 0, 0)]),
        "agent.frm": sheet(0x3C8C3C, AGENT),
        "enemy.frm": sheet(0xB04848, ENEMY),
        "animssnd.pk": table(PLAYER_ANIMS) + table(ENEMY_ANIMS),
        "charmap.pk": bytes(range(256)),
        "icon.png": png(40, 16, (200, 60, 40)),
        "logo.png": png(120, 60, (60, 90, 60)),
        "title.mid": midi([55, 60, 64, 67, 72]),
        "story.mid": midi([57, 60, 64, 57]),
    }
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    import levels
    for index, level in enumerate(levels.LEVELS):
        files["level%d.pk" % index] = levels.encode(level)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
