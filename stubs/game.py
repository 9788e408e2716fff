#!/usr/bin/env python3
"""Stand-in game: it stands for the game that the app scans on a phone, since no game runs here.

It holds an int, a long, a float, a row of neighbouring ints and a double in one page of memory
mapped from a file named huntgame* (the double in the page's last bytes), prints its pid on its
first line, then reads lines on standard input and answers each with one line of
"name address value" triples:
  p     prints every current value
  hit   takes 7 off the int, as a hit in a game would

    python3 stubs/game.py [INT [LONG [FLOAT [DOUBLE [ROW-INT ...]]]]]
defaults: 1500000000 9000000000123 2.75 12345.5 4242 4242 9 4242 77
"""
import ctypes
import mmap
import os
import sys
import tempfile

defaults = ["1500000000", "9000000000123", "2.75", "12345.5", "4242", "4242", "9", "4242", "77"]
args = sys.argv[1:5] + defaults[len(sys.argv[1:5]):4] + (sys.argv[5:] or defaults[4:])
# The file is removed at once: its mapping stays, listed as "/tmp/huntgame... (deleted)".
fd, path = tempfile.mkstemp(prefix="huntgame")
os.unlink(path)
os.ftruncate(fd, mmap.PAGESIZE)
page = mmap.mmap(fd, mmap.PAGESIZE)

values = [
    ("int", ctypes.c_int32.from_buffer(page, 0), int(args[0])),
    ("long", ctypes.c_int64.from_buffer(page, 8), int(args[1])),
    ("float", ctypes.c_float.from_buffer(page, 16), float(args[2])),
    ("double", ctypes.c_double.from_buffer(page, mmap.PAGESIZE - 8), float(args[3])),
]
values += [("row%d" % i, ctypes.c_int32.from_buffer(page, 32 + 4 * i), int(v)) for i, v in enumerate(args[4:])]
for _, cell, value in values:
    cell.value = value


def show():
    print(" ".join("%s %#x %r" % (name, ctypes.addressof(cell), cell.value) for name, cell, _ in values), flush=True)


print(os.getpid(), flush=True)
for line in sys.stdin:
    if line.strip() == "hit":
        values[0][1].value -= 7
    show()
