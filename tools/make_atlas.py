#!/usr/bin/env python3
"""Writes src/main/assets/atlas: cities.tsv (name, country, latitude, longitude, time-zone id,
population; the cities of at least 500,000 people) from the npm package city-timezones, and
countries.bin (each country's outer rings in hundredths of a degree, as modern/Atlas reads them)
from the npm package world-atlas (Natural Earth's 1:110m countries).

Run from the project's root:
    (cd /tmp && npm pack city-timezones world-atlas && mkdir -p ct wa &&
     tar xzf city-timezones-*.tgz -C ct && tar xzf world-atlas-*.tgz -C wa)
    python3 tools/make_atlas.py /tmp/ct/package /tmp/wa/package"""
import json, os, struct, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src/main/assets/atlas")

def cities(pkg):
    rows = [c for c in json.load(open(os.path.join(pkg, "data/cityMap.json"), encoding="utf-8"))
            if (c.get("pop") or 0) >= 500000 and c.get("timezone")]
    rows.sort(key=lambda c: -c["pop"])
    return "".join("%s\t%s\t%.4f\t%.4f\t%s\t%d\n" % (c["city"], c["country"], c["lat"], c["lng"], c["timezone"], c["pop"])
                   for c in rows)

def countries(pkg):
    topo = json.load(open(os.path.join(pkg, "countries-110m.json")))
    (sx, sy), (tx, ty) = topo["transform"]["scale"], topo["transform"]["translate"]
    arcs = []
    for arc in topo["arcs"]:
        x = y = 0; pts = []
        for dx, dy in arc:
            x += dx; y += dy; pts.append((x * sx + tx, y * sy + ty))
        arcs.append(pts)
    def ring(idx):
        pts = []
        for i in idx:
            a = arcs[i] if i >= 0 else arcs[~i][::-1]
            pts += a[1:] if pts else a
        return pts[:-1] if len(pts) > 1 and pts[0] == pts[-1] else pts
    polys = []
    for g in topo["objects"]["countries"]["geometries"]:
        shapes = [g["arcs"]] if g["type"] == "Polygon" else g["arcs"] if g["type"] == "MultiPolygon" else []
        polys += [ring(s[0]) for s in shapes]
    out = struct.pack(">i", len(polys))
    for p in polys:
        out += struct.pack(">i", len(p)) + b"".join(struct.pack(">hh", round(x * 100), round(y * 100)) for x, y in p)
    return out

if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    open(os.path.join(OUT, "cities.tsv"), "w", encoding="utf-8").write(cities(sys.argv[1]))
    open(os.path.join(OUT, "countries.bin"), "wb").write(countries(sys.argv[2]))
