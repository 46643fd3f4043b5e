#!/usr/bin/env python3
"""Stand-in for the map-making tool, an outside program: writes a map archive (.idm/.idp) from a
short JSON description of a building.

    python3 stubs/maptool/maptool.py BUILDING.json OUT.idm

The archive is a zip holding indoors.db (tables in schema.sql beside this file) and plain tiles,
floor and walls, at images/<floor level>/default-map/<tile size>/<row>_<col>.png. Tile size 1 is
mmPerPixel per pixel, each next size doubles it, up to the one whose tiles cover the floor in one.
Description (millimetres; example: example/map.json):
  {"id": 1, "name": "...", "description": "...", "lat": 0, "lon": 0, "rotation": 0,
   "mmPerPixel": 50, "device": "pc:tl_wn722n", "ignoreFloors": [],
   "floors": [{"level": 0, "name": "...", "width": 20000, "height": 12000,
               "walls": [[[x, y], [x, y], ...], ...],
               "zones": [{"name": "...", "type": "POI|Inbound|DeadZone", "points": [[x, y], ...]}],
               "waypoints": {"name": [x, y], ...},
               "fingerprints": [{"at": [x, y], "rssi": [-45, null, ...]}]}],
   "networks": ["00:1a:2b:3c:4d:5e", ...], "links": [["waypoint", "waypoint"], ...]}
Networks are WLAN access points by bssid. A fingerprint's rssi lists the mean strength (dBm) that
the device measured of each network, in the order of "networks"; null where it heard none.
Positions count only inside each Inbound zone of their floor and outside its DeadZones. Links go
both ways and cost their length. Each floor with fingerprints is one cluster, referenced by its
point nearest the centre, neighbour of the clusters of the floors just above and below it.
Optional: a floor's "left"/"top" origin, a zone's "speed" and "description", a point's "amount".
"""
import json, math, os, sqlite3, struct, sys, tempfile, zipfile, zlib

TILE = 256
WALL_MM = 150
ZONE_TYPES = {"POI": 0, "Inbound": 1, "DeadZone": 2}
SCHEMA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "schema.sql")


def png(width, height, rows):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes(row) for row in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def render(floor, mm_per_px):
    """The floor at mm_per_px as rows of RGB bytes: light ground, dark walls."""
    w, h = math.ceil(floor["width"] / mm_per_px), math.ceil(floor["height"] / mm_per_px)
    rows = [bytearray(b"\xf5\xf5\xf0" * w) for _ in range(h)]
    half = max(1, round(WALL_MM / mm_per_px / 2))
    for wall in floor.get("walls", []):
        for (x0, y0), (x1, y1) in zip(wall, wall[1:]):
            steps = max(1, int(2 * math.hypot(x1 - x0, y1 - y0) / mm_per_px))
            for i in range(steps + 1):
                cx = int((x0 + (x1 - x0) * i / steps) / mm_per_px)
                cy = int((y0 + (y1 - y0) * i / steps) / mm_per_px)
                for y in range(max(0, cy - half), min(h, cy + half)):
                    x_from, x_to = max(0, cx - half), min(w, cx + half)
                    if x_to > x_from:
                        rows[y][3 * x_from:3 * x_to] = b"\x40\x40\x48" * (x_to - x_from)
    return w, h, rows


def make_map(desc, out_path):
    fd, db_path = tempfile.mkstemp(suffix=".db")
    os.close(fd)
    os.remove(db_path)
    db = sqlite3.connect(db_path)
    with open(SCHEMA) as f:
        db.executescript(f.read())

    def insert(table, **values):
        cur = db.execute("INSERT INTO %s (%s) VALUES (%s)" % (table, ", ".join(values), ", ".join("?" * len(values))),
                         list(values.values()))
        return cur.lastrowid

    insert("building", id=desc.get("id", 1), latorigin=desc.get("lat", 0), lonorigin=desc.get("lon", 0),
           name=desc["name"], description=desc.get("description", ""), rotation=desc.get("rotation", 0))
    device_name = desc.get("device", "pc:tl_wn722n")
    device = insert("device", name=device_name)
    insert("metadata", name="map_device", value=device_name)
    if "ignoreFloors" in desc:
        insert("metadata", name="ignorefloorlvl", value=json.dumps(desc["ignoreFloors"]))
    base = desc.get("mmPerPixel", 50)
    networks = [insert("network", bssid=int(bssid.replace(":", ""), 16), networktype=0) for bssid in desc["networks"]]
    waypoints, clusters, images = {}, [], []
    for floor in sorted(desc["floors"], key=lambda f: f["level"]):
        level = floor["level"]
        floor_id = insert("floor", name=floor.get("name", "level %d" % level), description=floor.get("description", ""),
                          level=level, mmheight=floor["height"], mmwidth=floor["width"],
                          mmleftorigin=floor.get("left", 0), mmtoporigin=floor.get("top", 0))
        map_id = insert("map", floor_id=floor_id, maxTileSize=0, mmPerPixelBase=base)
        size = 1
        while True:
            w, h, rows = render(floor, base * size)
            cols, nrows = math.ceil(w / TILE), math.ceil(h / TILE)
            insert("tiles", map_id=map_id, countHorizontalTiles=cols, countVerticalTiles=nrows,
                   sumPixHeight=h, sumPixWidth=w, tileSize=size)
            for r in range(nrows):
                for c in range(cols):
                    tile = [row[3 * c * TILE:3 * min(w, (c + 1) * TILE)] for row in rows[r * TILE:(r + 1) * TILE]]
                    images.append(("images/%d/default-map/%d/%d_%d.png" % (level, size, r, c),
                                   png(min(TILE, w - c * TILE), len(tile), tile)))
            if cols == 1 and nrows == 1:
                break
            size *= 2
        db.execute("UPDATE map SET maxTileSize=? WHERE id=?", (size, map_id))
        for wall in floor.get("walls", []):
            edge = insert("edge", floor_id=floor_id)
            for order, (x, y) in enumerate(wall):
                insert("edgepoint", edge_id=edge, x=x, y=y, sortOrder=order)
        for zone in floor.get("zones", []):
            zone_id = insert("zone", floor_id=floor_id, name=zone["name"], description=zone.get("description", ""),
                             speed=zone.get("speed", 1.0), zonetype=ZONE_TYPES[zone.get("type", "POI")])
            for order, (x, y) in enumerate(zone["points"]):
                insert("zonepoint", zone_id=zone_id, x=x, y=y, sortOrder=order)
        for name, (x, y) in floor.get("waypoints", {}).items():
            waypoints[name] = (insert("waypoint", x=x, y=y, floor_id=floor_id), x, y)
        points = floor.get("fingerprints", [])
        if not points:
            continue
        cluster = insert("cluster", reference_id=None)
        clusters.append(cluster)
        point_ids = []
        for point in points:
            x, y = point["at"]
            point_id = insert("fingerprintpoint", x=x, y=y, cluster_id=cluster, floor_id=floor_id)
            point_ids.append((point_id, x, y))
            for network, mean in zip(networks, point["rssi"]):
                if mean is None:
                    continue
                fingerprint = insert("fingerprint", network_id=network, point_id=point_id)
                insert("statistic", fingerprint_id=fingerprint, device_id=device, mean=mean, amount=point.get("amount", 10))
        mx, my = sum(p[1] for p in point_ids) / len(point_ids), sum(p[2] for p in point_ids) / len(point_ids)
        reference = min(point_ids, key=lambda p: math.hypot(p[1] - mx, p[2] - my))[0]
        db.execute("UPDATE cluster SET reference_id=? WHERE id=?", (reference, cluster))
    for a, b in zip(clusters, clusters[1:]):
        insert("cluster_neighbors", cluster_id=a, neighbor_id=b)
        insert("cluster_neighbors", cluster_id=b, neighbor_id=a)
    for a, b in desc.get("links", []):
        (ia, xa, ya), (ib, xb, yb) = waypoints[a], waypoints[b]
        for f, t in ((ia, ib), (ib, ia)):
            insert("waypointlink", cost=math.hypot(xb - xa, yb - ya), from_id=f, to_id=t)
    db.commit()
    db.close()

    # ZipUtils.unzip makes a folder only from its own entry, so each folder entry comes before its files.
    with zipfile.ZipFile(out_path, "w", zipfile.ZIP_DEFLATED) as archive:
        archive.write(db_path, "indoors.db")
        folders = set()
        for name, data in images:
            parts = name.split("/")[:-1]
            for i in range(1, len(parts) + 1):
                folder = "/".join(parts[:i]) + "/"
                if folder not in folders:
                    folders.add(folder)
                    archive.writestr(folder, b"")
            archive.writestr(name, data)
    os.remove(db_path)


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: maptool.py BUILDING.json OUT.idm")
    with open(sys.argv[1]) as f:
        description = json.load(f)
    os.makedirs(os.path.dirname(os.path.abspath(sys.argv[2])), exist_ok=True)
    make_map(description, sys.argv[2])
