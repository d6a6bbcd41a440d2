#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource that res/ defines, pinned to the id
that com/galdaro/smarthome/anypad/R.java gives it, and values/ids.xml declaring each @+id of
the layouts and menus (aapt pins no id that only an @+id defines). Run after adding resources."""
import os, re, sys

BASE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(BASE, "src/main/res")
RJAVA = os.path.join(BASE, "src/main/java/com/galdaro/smarthome/anypad/R.java")
FIELD = re.compile(r"class (\w+) \{|int (\w+)\s*=\s*(0x[0-9a-fA-F]+)")
VALUE = re.compile(r"<(string|color|dimen|style|string-array|integer-array|array|attr|bool|integer|item)\s+[^>]*?name=\"([\w.]+)\"([^>]*)>")
NEWID = re.compile(r"@\+id/(\w+)")
KINDS = {"string-array": "array", "integer-array": "array"}

ids = {}
kind = None
for m in FIELD.finditer(open(RJAVA, encoding="utf-8").read()):
    if m.group(1):
        kind = m.group(1)
    elif int(m.group(3), 16) >> 24 == 0x7f:
        ids[(kind, m.group(2))] = m.group(3)

found = set()
for folder in sorted(os.listdir(RES)):
    ftype = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        path = os.path.join(RES, folder, name)
        text = open(path, encoding="utf-8", errors="ignore").read() if name.endswith(".xml") else ""
        if ftype == "values":
            if name in ("public.xml", "ids.xml"):
                continue
            for m in VALUE.finditer(text):
                t = m.group(1)
                if t == "item":
                    tm = re.search(r'type="(\w+)"', m.group(3) + m.group(0))
                    if not tm:
                        continue
                    t = tm.group(1)
                found.add((KINDS.get(t, t), m.group(2).replace(".", "_") if t != "style" else m.group(2)))
        else:
            found.add((ftype, name.split(".")[0]))
        for m in NEWID.finditer(text):
            found.add(("id", m.group(1)))

newids = sorted(n for t, n in found if t == "id" and ("id", n) in ids)
open(os.path.join(RES, "values/ids.xml"), "w", encoding="utf-8").write(
    '<?xml version="1.0" encoding="utf-8"?>\n<!-- made by tools/public-xml.py -->\n<resources>\n'
    + "".join(f'    <item type="id" name="{n}" />\n' for n in newids) + "</resources>\n")
missing = sorted(k for k in found if k not in ids)
lines = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- made by tools/public-xml.py: ids as R.java gives them -->", "<resources>"]
for t, n in sorted(found, key=lambda k: ids.get(k, "")):
    if (t, n) in ids:
        lines.append(f'    <public type="{t}" name="{n}" id="{ids[(t, n)]}" />')
lines.append("</resources>")
open(os.path.join(RES, "values/public.xml"), "w", encoding="utf-8").write("\n".join(lines) + "\n")
for t, n in missing:
    print(f"not in R.java: {t}/{n}", file=sys.stderr)
