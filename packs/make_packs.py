#!/usr/bin/env python3
"""Writes the resource packs /2../18 into src/main/resources: python3 packs/make_packs.py"""
import os
import random
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
rnd = random.Random(9)


def pack(name, entries):
  """One block: u16 entry count, u16 block count 1, u16 first index 0, (n+1) u32 absolute
  offsets, then the entries, each led by a byte the reader skips. All little-endian."""
  data = [b'\0' + e for e in entries]
  pos = 6 + 4 * (len(data) + 1)
  offs = []
  for d in data:
    offs.append(pos)
    pos += len(d)
  offs.append(pos)
  with open(os.path.join(OUT, name), 'wb') as f:
    f.write(struct.pack('<HHH', len(data), 1, 0) + struct.pack('<%dI' % len(offs), *offs) + b''.join(data))


# /18: string tables 0, 1, 2, each string ended by a zero byte
def strings():
  tables = [[], [], []]
  with open(os.path.join(HERE, 'strings.txt'), encoding='latin-1') as f:
    for line in f.read().split('\n'):
      if line:
        key, text = line.split('\t', 1)
        t, i = map(int, key.split(':'))
        assert i == len(tables[t])
        tables[t].append(text.replace('\\n', '\n').encode('latin-1'))
  assert [len(t) for t in tables] == [14, 208, 253]
  return [b''.join(s + b'\0' for s in t) for t in tables]


# Sprites: big-endian shorts, see Sprite.java. Blank art: palettes, frame boxes, animations.
COLOURS = [0xFFFFFF, 0xFFD040, 0x40FF40, 0xFF4040, 0x40C0FF, 0xC0C0C0, 0x808080, 0x000000]


def sprite(frames=64, size=16, boxes=None, anims=24, steps=6):
  box = [(-size // 2, -size // 2, size, size, -1)] * frames
  for k, b in (boxes or {}).items():
    box[k] = b
  out = struct.pack('>h%di' % len(COLOURS), len(COLOURS), *COLOURS)
  out += struct.pack('>h', frames) + b''.join(struct.pack('>4hi', *b) for b in box)
  out += struct.pack('>h', anims)
  for a in range(anims):
    out += struct.pack('>%dh' % (steps + 1), steps, *[(a + j) % frames for j in range(steps)])
  return out


SCREEN = {0: (-104, -104, 208, 208, 0x203048)}
BAR = {0: (-62, 56, 124, 12, 0x808080), 1: (-60, 58, 120, 8, 0x40C0FF)}
HUD = {2: (-50, -100, 100, 6, -1), 11: (-50, 92, 100, 6, -1)}
# The panel of dialogs and the pause and result pages, frames 0-5 of its animation 0, and the page
# frame 18 drawn under the achievements and statistics pages: each covers what it is drawn over.
PANEL = {k: (-88, -64, 176, 168, 0x304060) for k in range(6)}
PAGE = {18: SCREEN[0]}


# Puzzles: cell i = row * 9 + column
UNITS = [[r * 9 + c for c in range(9)] for r in range(9)] + [[r * 9 + c for r in range(9)] for c in range(9)] + \
    [[(b // 3 * 3 + k // 3) * 9 + b % 3 * 3 + k % 3 for k in range(9)] for b in range(9)]
PEERS = [sorted({p for u in UNITS if i in u for p in u} - {i}) for i in range(81)]


def cands(g, i):
  m = 0x3FE
  for p in PEERS[i]:
    m &= ~(1 << g[p])
  return m


def solutions(g, limit=2):
  """Counts the solutions of g, up to limit."""
  g = list(g)
  if any(g[i] and not cands(g, i) >> g[i] & 1 for i in range(81)):
    return 0
  empty = [i for i in range(81) if not g[i]]
  found = [0]

  def rec():
    best, bm, bc = -1, 0, 10
    for i in empty:
      if not g[i]:
        m = cands(g, i)
        c = bin(m).count('1')
        if c < bc:
          best, bm, bc = i, m, c
          if c < 2:
            break
    if best < 0:
      found[0] += 1
      return
    for d in range(1, 10):
      if bm >> d & 1:
        g[best] = d
        rec()
        g[best] = 0
        if found[0] >= limit:
          return
  rec()
  return found[0]


def solved():
  """A random full grid: a base pattern under digit, row, column, band and stack shuffles."""
  def order():
    bands = rnd.sample(range(3), 3)
    return [b * 3 + r for b in bands for r in rnd.sample(range(3), 3)]
  digits = rnd.sample(range(1, 10), 9)
  rows, cols = order(), order()
  g = [digits[(r * 3 + r // 3 + c) % 9] for r in rows for c in cols]
  return g if rnd.random() < 0.5 else [g[c * 9 + r] for r in range(9) for c in range(9)]


DIAGONALS = [[i * 10 for i in range(9)], [i * 8 + 8 for i in range(9)]]
X_PEERS = [sorted({p for u in UNITS + DIAGONALS if i in u for p in u} - {i}) for i in range(81)]


def diagonal_solved():
  """A random full grid whose two diagonals hold 1-9 too (Master, level 4): backtracking from the
  cell where the fewest digits fit, digits in random order."""
  g = [0] * 81

  def fits(i):
    return [d for d in range(1, 10) if all(g[p] != d for p in X_PEERS[i])]

  def fill():
    free = [i for i in range(81) if not g[i]]
    if not free:
      return True
    i = min(free, key=lambda i: len(fits(i)))
    digits = fits(i)
    for d in rnd.sample(digits, len(digits)):
      g[i] = d
      if fill():
        return True
    g[i] = 0
    return False
  fill()
  return g


def puzzle(givens, sol=None, keep=(), blank=()):
  """Removes cells of a full grid in random order while the solution stays unique."""
  sol = sol or solved()
  g = [0 if i in blank else sol[i] for i in range(81)]
  assert solutions(g) == 1
  for i in rnd.sample(range(81), 81):
    if sum(1 for v in g if v) <= givens:
      break
    if g[i] and i not in keep:
      g[i] = 0
      if solutions(g) != 1:
        g[i] = sol[i]
  return g, sol


def record(g, sol, targets=None):
  assert solutions(g) == 1 and all(not v or v == s for v, s in zip(g, sol))
  out = bytes(g) + bytes(sol)
  if targets is not None:
    out += bytes(1 if i in targets else 0 for i in range(81))
  return out


def timed(givens, n):
  """243-byte record: the targets are n empty cells that the givens alone decide."""
  while True:
    g, sol = puzzle(givens)
    singles = [i for i in range(81) if not g[i] and bin(cands(g, i)).count('1') == 1]
    if len(singles) >= n:
      return record(g, sol, rnd.sample(singles, n))


def tutorial():
  """Board of the tutorial scripts: the cells they reveal, enter and clear are blank, the cells
  they only mark are given; 19 solves to 1 and 28 to 5, the digits the scripts put there, and
  the cursor cell 40 has one candidate."""
  while True:
    sol = solved()
    if len({sol[0], sol[9], sol[19], sol[28]}) == 4:
      break
  old = [sol[19], sol[28], sol[0], sol[9]]
  rest = [d for d in range(1, 10) if d not in old]
  new = dict(zip(old + rest, [1, 5, 9, 2] + [d for d in range(1, 10) if d not in (1, 5, 9, 2)]))
  sol = [new[d] for d in sol]
  while True:
    g, sol = puzzle(36, sol, keep={5, 7, 17, 37, 54}, blank={0, 3, 8, 9, 19, 20, 28, 30, 40, 63, 72})
    if bin(cands(g, 40)).count('1') == 1:
      return record(g, sol)


def wav(samples=400):
  """Silent 8-bit mono PCM, 8000 Hz."""
  return b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVEfmt ' + \
      struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', samples) + b'\x80' * samples


def main():
  os.makedirs(OUT, exist_ok=True)
  pack('18', strings())
  pack('2', [b'\x00\x00'] + [sprite(boxes=BAR) if k == 5 else sprite() for k in range(1, 7)])
  pack('3', [sprite(frames=45, size=17) for _ in range(2)])
  pack('4', [sprite()])
  pack('5', [sprite(boxes={1: PAGE, 6: PANEL, 10: SCREEN}.get(k)) for k in range(11)])
  pack('6', [sprite() for _ in range(6)])
  pack('7', [sprite(boxes=SCREEN) for _ in range(6)])
  pack('8', [sprite(boxes=SCREEN) for _ in range(2)])
  pack('9', [sprite(boxes=HUD) if k == 7 else sprite() for k in range(16)])
  pack('14', [sprite(), sprite(boxes=SCREEN)])
  pack('15', [sprite(boxes=SCREEN) if k == 1 else sprite() for k in range(4)])
  pack('16', [sprite() for _ in range(4)])
  pack('17', [wav() for _ in range(23)])
  pack('10', [tutorial()] + [b''.join(record(*puzzle(givens, diagonal_solved() if givens == 25 else None))
                                     for _ in range(n))
                             for givens, n in zip((38, 34, 30, 27, 25), (125, 125, 125, 125, 100))])
  pack('11', [b''.join(timed(givens, 1) for _ in range(50)) for givens in (40, 34, 30)])
  pack('12', [b''.join(timed(givens, 3) for _ in range(50)) for givens in (40, 34, 30)])


main()
