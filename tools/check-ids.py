#!/usr/bin/env python3
"""Fails when an id that aapt gave a resource differs from the one the given R.java holds."""
import re, sys

FIELD = re.compile(r"class (\w+) \{|int (\w+)\s*=\s*(0x[0-9a-fA-F]+)")

def ids(path):
    found, kind = {}, None
    for m in FIELD.finditer(open(path, encoding="utf-8").read()):
        if m.group(1):
            kind = m.group(1)
        else:
            found[kind + "." + m.group(2)] = int(m.group(3), 16)
    return found

built, given = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{k}: aapt 0x{v:08x}, R.java " + (f"0x{given[k]:08x}" if k in given else "none")
       for k, v in sorted(built.items()) if given.get(k) != v]
for line in bad:
    print("resource id differs: " + line)
sys.exit(1 if bad else 0)
