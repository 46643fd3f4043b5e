-- Map format: the indoors.db inside a map archive (.idm/.idp), as IndoorDatabaseLoader reads it.
-- Shared by the map tool stand-in (maptool.py), through which the tests make their maps. Lengths and coordinates are millimetres. zonetype is Zone.ZoneType's ordinal
-- (POI=0, Inbound=1, DeadZone=2), networktype Networktype's ordinal (WLAN=0), bssid the 48-bit MAC.
CREATE TABLE building (id INTEGER PRIMARY KEY, latorigin INTEGER, lonorigin INTEGER, name TEXT, description TEXT, rotation REAL);
CREATE TABLE floor (id INTEGER PRIMARY KEY, name TEXT, description TEXT, level INTEGER, mmheight INTEGER, mmwidth INTEGER, mmleftorigin INTEGER, mmtoporigin INTEGER);
CREATE TABLE map (id INTEGER PRIMARY KEY, floor_id INTEGER REFERENCES floor(id), maxTileSize INTEGER, mmPerPixelBase REAL);
CREATE TABLE tiles (id INTEGER PRIMARY KEY, map_id INTEGER REFERENCES map(id), countHorizontalTiles INTEGER, countVerticalTiles INTEGER, sumPixHeight INTEGER, sumPixWidth INTEGER, tileSize INTEGER);
CREATE TABLE edge (id INTEGER PRIMARY KEY, floor_id INTEGER REFERENCES floor(id));
CREATE TABLE edgepoint (id INTEGER PRIMARY KEY, edge_id INTEGER REFERENCES edge(id), x INTEGER, y INTEGER, sortOrder INTEGER);
CREATE TABLE zone (id INTEGER PRIMARY KEY, floor_id INTEGER REFERENCES floor(id), name TEXT, description TEXT, speed REAL, zonetype INTEGER);
CREATE TABLE zonepoint (id INTEGER PRIMARY KEY, zone_id INTEGER REFERENCES zone(id), x INTEGER, y INTEGER, sortOrder INTEGER);
CREATE TABLE waypoint (id INTEGER PRIMARY KEY, x INTEGER, y INTEGER, floor_id INTEGER REFERENCES floor(id));
CREATE TABLE waypointlink (id INTEGER PRIMARY KEY, cost REAL, from_id INTEGER REFERENCES waypoint(id), to_id INTEGER REFERENCES waypoint(id));
CREATE TABLE network (id INTEGER PRIMARY KEY, bssid INTEGER, networktype INTEGER);
CREATE TABLE device (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE cluster (id INTEGER PRIMARY KEY, reference_id INTEGER);
CREATE TABLE cluster_neighbors (cluster_id INTEGER REFERENCES cluster(id), neighbor_id INTEGER REFERENCES cluster(id));
CREATE TABLE fingerprintpoint (id INTEGER PRIMARY KEY, x INTEGER, y INTEGER, cluster_id INTEGER REFERENCES cluster(id), floor_id INTEGER REFERENCES floor(id));
CREATE TABLE fingerprint (id INTEGER PRIMARY KEY, network_id INTEGER REFERENCES network(id), point_id INTEGER REFERENCES fingerprintpoint(id));
CREATE TABLE statistic (id INTEGER PRIMARY KEY, fingerprint_id INTEGER REFERENCES fingerprint(id), device_id INTEGER REFERENCES device(id), mean REAL, amount INTEGER);
CREATE TABLE metadata (name TEXT PRIMARY KEY, value TEXT);
