"""The five levels, in the layout Level.loadLevel reads (Level says it).

Everything stands on the ground at y 150 unless said; things on a floor have their y one above it.
Object type 99 is no object, only the point of its index.
"""
import struct

FLOOR, FEET = 150, 149
NONE = (0, 0, 0, 255, 0)
CLIMB = 1 << 16  # a rope's data: its top << 16 | its bottom


def ground(tiles):
    right = tiles * 16
    return [(150, 0, right - 1)], [(4, 0, FLOOR, 1), (right - 5, 0, FLOOR, 0)]


def soldier(x, left, right, facing=0, kind=0, idle=30, wait=25, delay=0, respawn=0, revives=0, spawn=-1):
    return (kind, x, FEET, facing, left, right, idle, wait, delay, respawn, revives, spawn)


def point(left, right, kind):
    return (left, right, FLOOR, kind, 0)


def door(x, left, right, kind=0):
    """A door at x and the point of its index, which its lever changes."""
    return ((2, x, FEET, 0), point(left, right, kind))


def lever(x, index):
    return (0, x, FEET, index)


def make(tiles, start, walls=(), platforms=(), ladders=(), objects=(), exits=(), zones=(), spawns=(),
         enemies=()):
    floors, sides = ground(tiles)
    return {"width": tiles, "start": start, "walls": sides + list(walls), "platforms": floors + list(platforms),
            "ladders": list(ladders), "objects": list(objects), "exits": list(exits), "zones": list(zones),
            "spawns": list(spawns), "enemies": list(enemies)}


LEVELS = [
    # 0: a ladder up to a ledge, cover, a patrol, and a lever that opens the door to the finish.
    make(48, (20, FEET, 0), platforms=[(100, 170, 300)], ladders=[(100, 150, 190)],
         objects=[door(640, 670, 750), ((99, 260, FEET, 0), point(230, 290, 5))],
         exits=[lever(630, 0)], zones=[(330, 420, 120, 150, 0)],
         enemies=[soldier(520, 470, 600, facing=1)]),
    # 1: a crate to push, a hiding spot, a rope up to the ledge over a wall, a ladder down, sandbags,
    # a patrol turned by a marker; the lever makes a checkpoint behind its door.
    make(56, (120, FEET, 0), walls=[(478, 70, FLOOR, 0), (482, 70, FLOOR, 1)], platforms=[(60, 340, 560)],
         ladders=[(60, 150, 540)],
         objects=[door(830, 840, 860), ((8, 360, 100, 40 * CLIMB + FEET), NONE), ((6, 60, FEET, 0), NONE),
                  ((99, 870, FEET, 0), point(865, 885, 3)), ((1, 620, FEET, 0), NONE)],
         exits=[(7, 250, FEET, 0), lever(820, 0), (9, 780, FEET, 0)], spawns=[(0, 600, 820)],
         enemies=[soldier(700, 600, 820, spawn=0)]),
    # 2: a ledge to fall from, a crouching soldier, one that comes back, and the lever to the finish.
    make(48, (30, FEET, 0), platforms=[(60, 200, 330)], ladders=[(60, 150, 210)],
         objects=[door(650, 680, 740), ((99, 140, FEET, 0), point(120, 160, 4))], exits=[lever(640, 0)],
         enemies=[soldier(450, 400, 520, facing=1, kind=1),
                  soldier(560, 530, 590, facing=1, delay=60, respawn=1, revives=2)]),
    # 3: a machine-gun nest to take and turn on the soldier behind it; the lever makes a checkpoint.
    make(52, (30, FEET, 0),
         objects=[door(710, 730, 760), ((99, 790, FEET, 0), point(770, 820, 3))], exits=[lever(700, 0)],
         enemies=[soldier(400, 400, 400, facing=1, kind=2, idle=0, wait=20),
                  soldier(560, 520, 600, facing=1)]),
    # 4: cover, a hiding spot, two patrols and the lever to the finish.
    make(56, (30, FEET, 0),
         objects=[door(760, 780, 880), ((99, 480, FEET, 0), point(460, 500, 5))], exits=[(7, 420, FEET, 0), lever(750, 0)],
         zones=[(200, 300, 120, 150, 0)],
         enemies=[soldier(350, 320, 400), soldier(600, 540, 660, facing=1)]),
]


def encode(level):
    out = []

    def put(*values):
        out.append(struct.pack("<%dh" % len(values), *values))

    def group(rows, write):
        put(len(rows))
        for row in rows:
            write(*row)

    def thing(type_, x, y, data):
        put(type_, x, y)
        out.append(struct.pack("<i", data))

    put(level["width"], *level["start"])
    group(level["walls"], put)
    group(level["platforms"], put)
    group(level["ladders"], put)
    put(len(level["objects"]))
    for obj, point in level["objects"]:
        thing(*obj)
        put(*point)
    group(level["exits"], thing)
    group(level["zones"], put)
    group(level["spawns"], put)
    put(len(level["enemies"]))
    for e in level["enemies"]:
        put(*e[:9])
        out.append(struct.pack("<b", e[9]))
        put(*e[10:])
    return b"".join(out)
