# usage: closure.py <root> <cur-list> <bad-list> [<keep-list>]  -> prints the files of cur-list that
# remain after removing bad files and, transitively, every file that references a removed file's
# top-level class. Files on keep-list are never removed: a bad one of them counts the files it
# references (not kept) as bad instead.
import re, sys, os, collections
root, cur, bad = sys.argv[1:4]
files = [l.strip() for l in open(cur) if l.strip()]
badset = set(l.strip() for l in open(bad) if l.strip())
keep = set(l.strip() for l in open(sys.argv[4]) if l.strip()) if len(sys.argv) > 4 else set()
info = {}
bypkg = collections.defaultdict(dict)
for f in files:
    try: src = open(os.path.join(root, f), encoding='utf-8', errors='replace').read()
    except Exception: src = ''
    src = re.sub(r'/\*.*?\*/', ' ', src, flags=re.S)
    src = re.sub(r'//[^\n]*', ' ', src)
    src = re.sub(r'"(\\.|[^"\\])*"', '""', src)
    m = re.search(r'^\s*package\s+([\w.]+)\s*;', src, re.M)
    pkg = m.group(1) if m else ''
    name = os.path.basename(f)[:-5]
    info[f] = (pkg, name, src)
    bypkg[pkg][name] = f
refs = collections.defaultdict(set)   # file -> files it references
for f, (pkg, name, src) in info.items():
    words = set(re.findall(r'[A-Za-z_$][\w$]*', src))
    imports = re.findall(r'^\s*import\s+(static\s+)?([\w.$]+)(\.\*)?\s*;', src, re.M)
    pk = [pkg] + [i[1] for i in imports if i[2]]
    single = set(i[1].split('.')[-1] for i in imports if not i[2] and not i[0])
    for p in pk:
        for n, g in bypkg.get(p, {}).items():
            if n in words and g != f and n not in single: refs[f].add(g)
    for st, q, star in imports:
        if star: continue
        parts = q.split('.')
        for k in range(len(parts) - 1, 0, -1):
            g = bypkg.get('.'.join(parts[:k]), {}).get(parts[k])
            if g: refs[f].add(g); break
    for q in re.findall(r'\b(?:com|app|android)\.[\w.]+', src):
        parts = q.split('.')
        for k in range(len(parts) - 1, 0, -1):
            g = bypkg.get('.'.join(parts[:k]), {}).get(parts[k])
            if g: refs[f].add(g); break
for f in list(badset & keep):
    badset.discard(f)
    badset |= set(g for g in refs[f] if g not in keep)
rev = collections.defaultdict(set)
for f, rs in refs.items():
    for g in rs: rev[g].add(f)
out = set(badset); todo = list(badset)
while todo:
    g = todo.pop()
    for f in rev.get(g, ()):
        if f not in out and f not in keep: out.add(f); todo.append(f)
for f in files:
    if f not in out: print(f)
