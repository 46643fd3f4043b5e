/*
 * Reads the indoor map data of a building out of SQLite databases and builds model objects from
 * it. Each loader queries one table and turns its rows into objects; loadBuilding and loadClusters
 * chain several loaders, and other loaders take maps of objects already loaded (networks, devices,
 * floors, clusters, points) so that foreign-key ids in a row can be resolved to objects.
 * Referenced tables must therefore be loaded before the tables that point at them, for example
 * networks and devices before clusters. Methods that take a File extract an "indoors.db" entry to
 * a file, open it read-only, close it and delete the file. Methods that take an SQLiteDatabase
 * leave closing it to the caller, and each cursor is closed in a finally block.
 */
package com.norlavik.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.norlavik.model.Building;
import com.norlavik.model.Cluster;
import com.norlavik.model.DefaultMap;
import com.norlavik.model.Device;
import com.norlavik.model.Edge;
import com.norlavik.model.EdgePoint;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Network;
import com.norlavik.model.Networktype;
import com.norlavik.model.Statistic;
import com.norlavik.model.Tiles;
import com.norlavik.model.Wall;
import com.norlavik.model.WayPoint;
import com.norlavik.model.WaypointLink;
import com.norlavik.model.Zone;
import com.norlavik.model.ZonePoint;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and no state besides the logger, so calls on different databases do
 * not affect one another.
 */
public class IndoorDatabaseLoader {
   /**
    * The anonymous Object subclass is used only to reach its enclosing class, which names this
    * logger after IndoorDatabaseLoader without writing the class literal.
    */
   private static final Logger logger = LoggerFactory.getLogger(new Object() {
   }.getClass().getEnclosingClass());

   /**
    * Returns the files directly inside dir whose names end in ".idm" or ".idp", in any letter
    * case. Subdirectories are not searched. File.listFiles returns null when dir is not a
    * directory or cannot be read, and that null is passed straight back to the caller.
    */
   static File[] listMapFiles(File dir) {
      File[] mapFiles = dir.listFiles(new FileFilter() {
         @Override
         public boolean accept(File file) {
            // The name is lower-cased with Locale.US so the suffix check does not depend on the
            // device locale. For example "Hall.IDM" becomes "hall.idm" and matches.
            return file.getName()
                  .toLowerCase(Locale.US).endsWith(".idm")
                  || file.getName().toLowerCase(Locale.US).endsWith(".idp");
         }
      });
      return mapFiles;
   }

   /**
    * Returns the first building row of the archive's embedded database, or null if the entry is
    * absent or the row cannot be read. Only the building row is read here, with no floors, maps or
    * walls.
    */
   static Building readBuildingFromArchive(File file) {
      Building building = null;

      // The extracted database is a separate file on disk, so it can be opened with
      // SQLiteDatabase, which needs a path.
      File dbFile = ZipUtils.extractEntry(file, "indoors.db");

      if (dbFile != null) {
         building = openBuildingDatabase(dbFile);
         // The extracted copy is deleted once it has been read, whether or not a building was
         // found.
         dbFile.delete();
      }

      return building;
   }

   /**
    * Opens the file read-only and without localized collators, reads the building row, and closes
    * the database in every case. An SQLiteException is logged with the file path and gives a null
    * result instead of being thrown.
    */
   private static Building openBuildingDatabase(File dbFile) {
      Building building = null;
      SQLiteDatabase readableDatabase = null;

      try {
         readableDatabase = SQLiteDatabase.openDatabase(
               dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY
                     | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

         building = queryBuildingRow(readableDatabase);

      } catch (SQLiteException e) {
         logger.error(dbFile.getAbsolutePath(), e);
      } finally {
         if (readableDatabase != null) {
            readableDatabase.close();
         }
      }
      return building;
   }

   /**
    * Reads the building table and maps its first row to a Building. Column indexes 0 to 5 follow
    * the order of the columns array. The method returns null when the query gives no cursor or the
    * table is empty. Any SQLiteException is left to the caller.
    */
   private static Building queryBuildingRow(SQLiteDatabase readableDatabase) {
      Building building;
      Cursor cursor = null;
      try {

         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
         queryBuilder.setTables("building");

         String[] columns = {"id", "latorigin", "lonorigin", "name",
               "description", "rotation"};
         cursor = queryBuilder.query(readableDatabase, columns, null, null,
               null, null, null);
         if (cursor == null) {
            return null;
         }

         // More than one row is not an error: only the first row is used, and the count is logged
         // at debug level. With three rows, for example, rows two and three are ignored.
         if (cursor.getCount() != 1) {
            logger.debug("building table row count: " + cursor.getCount()
                  + ", try to access first row");
         }

         if (cursor.moveToNext()) {

            long id = cursor.getLong(0);
            int latorigin = cursor.getInt(1);
            int lonorigin = cursor.getInt(2);
            String name = cursor.getString(3);
            String description = cursor.getString(4);
            float rotation = cursor.getFloat(5);

            building = new Building();

            building.setId(id);
            building.setName(name);
            building.setDescription(description);
            building.setLatOrigin(latorigin);
            building.setLonOrigin(lonorigin);
            building.setRotation(rotation);

            return building;
         } else {
            return null;
         }

      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   /**
    * Returns null if there is no building row, if there are no floors, or if any floor lacks a map
    * or tiles. A floor without walls is still accepted. An SQLiteException is printed, and null is
    * returned, as the building would lack what was still to be read.
    */
   static Building loadBuilding(SQLiteDatabase readableDatabase) {
      Building building = null;
      try {

         building = queryBuildingRow(readableDatabase);
         if (building != null) {
            building.setFloors(loadFloors(readableDatabase, building));
            // A null floor map, which loadFloors returns for a missing cursor or an empty table,
            // is rejected in the same way as an empty map.
            if(building.getFloors() == null || building.getFloors().size() < 1)
               return null;
            // Floors are visited in HashMap order, which is not necessarily level order. A single
            // failing floor discards the whole building, not just that floor.
            for (Floor floor : building.getFloors().values()) {
               DefaultMap floorMap = loadFloorMap(readableDatabase, floor);
               if(floorMap == null)
                  return null;
               // The tiles are stored on the map before the size check, and prepareTiles runs only
               // after the map has at least one tile entry.
               floorMap.setTiles(loadTiles(readableDatabase, floorMap));
               if(floorMap.getTiles().size() < 1)
                  return null;
               floorMap.prepareTiles();
               floor.setDefaultMap(floorMap);
               // loadWalls returns null rather than an empty list when the floor has no edge rows,
               // so callers of getWalls must handle null.
               floor.setWalls(loadWalls(readableDatabase, floor));
            }
         }

      } catch (SQLiteException e) {
         e.printStackTrace();
         building = null;
      }
      return building;
   }

   /**
    * Looks up the value for a name in the metadata table through a compiled statement with one
    * bound parameter. It returns null when no row matches, and the statement is closed either way.
    */
   public static String queryMetadata(SQLiteDatabase readableDatabase,
         String optionalName) {
      SQLiteStatement compiledQuery = readableDatabase.compileStatement("select value from metadata where name=?;");
      // String.valueOf turns a null name into the text "null", so a null argument is bound as that
      // four-letter string and not as SQL NULL.
      compiledQuery.bindString(1, String.valueOf(optionalName));
      try {
         // simpleQueryForString reads the first column of the first row only. If several rows
         // share the name, the first one SQLite returns wins.
         return compiledQuery.simpleQueryForString();
      } catch (SQLiteDoneException e) {
         return null;
      } finally {
         compiledQuery.close();
      }
   }

   /**
    * Builds one Wall per edge row of the floor and fills each wall with its points through a
    * separate query. The two empty cases give different results: an empty list when the query
    * gives no cursor, and null when the floor has no edge rows.
    */
   public static List<Wall> loadWalls(SQLiteDatabase readableDatabase,
         Floor floor) {
      Cursor cursor = null;
      List<Wall> walls = new ArrayList<Wall>();

      try {
         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
         queryBuilder.setTables("edge");

         String[] columns = {"id"};
         // The floor id is passed as a selection argument. Appending an empty string converts the
         // long id to its decimal text.
         cursor = queryBuilder.query(readableDatabase, columns, "floor_id=?",
               new String[]{floor.getId() + ""}, null, null, null);

         if (cursor == null) {
            return walls;
         }

         if (cursor.getCount() < 1) {
            logger.debug("floor  " + floor.getName() + " has no edges (walls)");
            return null;
         }

         while (cursor.moveToNext()) {
            long id = cursor.getLong(0);

            Wall wall = new Wall();
            wall.setId(id);
            wall.setFloor(floor);
            // Every wall costs one further query on edgepoint, so a floor with n walls runs n + 1
            // queries. loadEdgePoints can return null for a wall without points, and that null is
            // stored on the wall.
            wall.setEdgePoints(loadEdgePoints(readableDatabase, wall));

            walls.add(wall);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return walls;
   }

   /**
    * Reads the points of one edge as EdgePoints that carry their x, y and sortOrder. The query has
    * no ORDER BY, so the list follows SQLite's row order and callers that need the drawing order
    * must sort by sortOrder. It returns null when the edge has no point rows.
    */
   public static List<EdgePoint> loadEdgePoints(
         SQLiteDatabase readableDatabase, Edge edge) {
      Cursor cursor = null;
      List<EdgePoint> edgePoints = new ArrayList<EdgePoint>();
      try {
         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
         queryBuilder.setTables("edgepoint");

         String[] columns = {"id", "x", "y", "sortOrder"};
         cursor = queryBuilder.query(readableDatabase, columns, "edge_id=?",
               new String[]{edge.getId() + ""}, null, null, null);

         if (cursor == null) {
            return edgePoints;
         }

         if (cursor.getCount() < 1) {
            logger.debug("edge has no edge points (walls)");
            return null;
         }

         while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            int x = cursor.getInt(1);
            int y = cursor.getInt(2);
            int sortOrder = cursor.getInt(3);
            EdgePoint edgePoint = new EdgePoint();
            edgePoint.setId(id);
            edgePoint.setSortOrder(sortOrder);
            edgePoint.setMapPoint(new MapPoint(x, y));
            edgePoints.add(edgePoint);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return edgePoints;
   }

   /**
    * Reads every point-of-interest zone from the database inside an archive, along with its
    * polygon points. SQLite errors are logged, and whatever zones were read before the error are
    * returned. The result is never null, but it is empty when the entry cannot be extracted.
    */
   public static List<Zone> loadPoiZones(File localFile) {
      SQLiteDatabase readableDatabase = null;
      Cursor cursor = null;
      List<Zone> poiZones = new ArrayList<Zone>();

      File dbFile = ZipUtils.extractEntry(localFile, "indoors.db");
      if (dbFile != null) {

         try {
            readableDatabase = SQLiteDatabase.openDatabase(
                  dbFile.getAbsolutePath(), null,
                  SQLiteDatabase.OPEN_READONLY
                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            // A LEFT OUTER JOIN keeps zones whose floor_id matches no floor row, so those zones
            // are returned with a NULL floor level.
            queryBuilder
                  .setTables("zone LEFT OUTER JOIN floor ON (zone.floor_id = floor.id)");

            // id is needed for joining with other entities
            String[] columns = {"zone.id", "zone.name", "zone.description",
                  "zone.speed", "zone.floor_id", "floor.level"};

            // The zone type is compared with the enum ordinal, so the integers stored in zonetype
            // must follow the declaration order of Zone.ZoneType. If POI were declared third, only
            // rows with zonetype 2 would match.
            String selection = "zonetype=" + Zone.ZoneType.POI.ordinal();
            cursor = queryBuilder.query(readableDatabase, columns, selection,
                  null, null, null, null);
            if (cursor != null) {
               if (cursor.getCount() < 1) {
                  logger.debug("has no zones");
               }

               while (cursor.moveToNext()) {
                  long id = cursor.getLong(0);
                  String name = cursor.getString(1);
                  String description = cursor.getString(2);
                  double speed = cursor.getDouble(3);
                  long floor_id = cursor.getLong(4);
                  int level = cursor.getInt(5);

                  Zone zone = new Zone();
                  zone.setId(id);
                  zone.setName(name);
                  zone.setDescription(description);
                  zone.setSpeed(speed);

                  // Each zone gets its own Floor that carries only id and level. It is not the
                  // same object as the Floor instances built by loadFloors or loadFloorLevels.
                  Floor floor = new Floor();
                  floor.setId(floor_id);
                  floor.setLevel(level);
                  zone.setFloor(floor);
                  // Points are loaded while the zone cursor is still open, so every zone runs one
                  // extra query on the same database.
                  zone.setZonePoints(loadZonePoints(readableDatabase, zone));

                  poiZones.add(zone);
               }
            }

         } catch (SQLiteException e) {
            logger.error("could not read zones", e);
         } finally {
            if (cursor != null) {
               cursor.close();
            }
            if (readableDatabase != null) {
               readableDatabase.close();
            }
            // The extracted file is deleted only after both the cursor and the database are
            // closed.
            if (dbFile != null)
               dbFile.delete();
         }
      }

      return poiZones;
   }

   /**
    * Reads the polygon points of a zone, building each point from x, y and sortOrder. The result
    * is never null, even when the zone has no points or the query gives no cursor. As with edge
    * points, there is no ORDER BY, so list order is SQLite's row order and not sortOrder.
    */
   public static List<ZonePoint> loadZonePoints(
         SQLiteDatabase readableDatabase, Zone zone) {
      Cursor cursor = null;
      List<ZonePoint> zone_points = new ArrayList<ZonePoint>();
      try {
         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
         queryBuilder.setTables("zonepoint");

         String[] columns = {"id", "x", "y", "sortOrder"};
         // The zone id is concatenated into the selection text. It is a long, so the text holds
         // only digits and a possible minus sign.
         cursor = queryBuilder.query(readableDatabase, columns, "zone_id="
               + zone.getId(), null, null, null, null);
         if (cursor != null) {
            if (cursor.getCount() < 1) {
               logger.debug("zone has no zone points");
            }
            while (cursor.moveToNext()) {
               long point_id = cursor.getLong(0);
               int x = cursor.getInt(1);
               int y = cursor.getInt(2);
               int sortOrder = cursor.getInt(3);
               ZonePoint zonePoint = new ZonePoint();
               zonePoint.setId(point_id);
               zonePoint.setSortOrder(sortOrder);
               MapPoint mapPoint = new MapPoint(x, y);
               zonePoint.setMapPoint(mapPoint);

               zone_points.add(zonePoint);
            }
         }

      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return zone_points;
   }

   /**
    * Reads every tile set of one map and keys it by tileSize. If two rows share a tile size, the
    * later row replaces the earlier one; two rows of size 256, for example, leave one entry. The
    * result is empty, never null, when there are no rows.
    */
   static HashMap<Integer, Tiles> loadTiles(SQLiteDatabase readableDatabase, DefaultMap floorMap) {
      Cursor cursor = null;
      HashMap<Integer, Tiles> tiles = new HashMap<Integer, Tiles>();
      try {
         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
         queryBuilder.setTables("tiles");

         String[] columns = {"id", "countHorizontalTiles",
               "countVerticalTiles", "sumPixHeight", "sumPixWidth", "tileSize"};
         cursor = queryBuilder.query(readableDatabase, columns, "map_id="
               + floorMap.getId(), null, null, null, null);
         if (cursor != null) {
            if (cursor.getCount() < 1) {
               logger.debug("map id " + floorMap.getId() + " has no tiles");
            }

            while (cursor.moveToNext()) {
               long id = cursor.getLong(0);
               int countHorizontalTiles = cursor.getInt(1);
               int countVerticalTiles = cursor.getInt(2);
               int sumPixHeight = cursor.getInt(3);
               int sumPixWidth = cursor.getInt(4);
               int tileSize = cursor.getInt(5);

               Tiles tile = new Tiles();
               tile.setId(id);
               tile.setCountHorizontalTiles(countHorizontalTiles);
               tile.setCountVerticalTiles(countVerticalTiles);
               tile.setSumPixHeight(sumPixHeight);
               tile.setSumPixWidth(sumPixWidth);
               tile.setTileSize(tileSize);

               tiles.put(tileSize, tile);
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return tiles;
   }

   /**
    * Reads the map row of a floor, holding its id, maximum tile size and millimetres per base
    * pixel. It returns null when the query gives no cursor or the floor has no map row. If a floor
    * has several map rows, only the first one is used.
    */
   static DefaultMap loadFloorMap(SQLiteDatabase readableDatabase, Floor floor) {
      DefaultMap floorMap;
      Cursor cursor = null;
      try {
         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
         queryBuilder.setTables("map");

         String[] columns = {"id", "maxTileSize", "mmPerPixelBase"};
         cursor = queryBuilder.query(readableDatabase, columns, "floor_id="
               + floor.getId(), null, null, null, null);
         if (cursor == null) {
            return null;
         }

         if (cursor.getCount() < 1) {
            logger.debug("floor  " + floor.getName() + " has no map");
            return null;
         }

         if (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            int maxTileSize = cursor.getInt(1);
            double mmPerPixelBase = cursor.getDouble(2);
            floorMap = new DefaultMap();
            floorMap.setId(id);
            floorMap.setMaxTileSize(maxTileSize);
            floorMap.setMmPerPixelBase(mmPerPixelBase);
            return floorMap;
         } else {
            return null;
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   /**
    * Reads all floors with their size and origin in millimetres, keyed by level. Two floors on the
    * same level collapse into one entry, with the later row winning. The building argument is not
    * read. The method returns null when the query fails, gives no cursor or finds no rows.
    */
   static HashMap<Integer, Floor> loadFloors(SQLiteDatabase readableDatabase, Building building) {
      Cursor cursor = null;
      HashMap<Integer, Floor> floors = new HashMap<Integer, Floor>();
      try {
         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
         queryBuilder.setTables("floor");

         String[] columns = {"id", "name", "description", "level", "mmheight",
               "mmwidth", "mmleftorigin", "mmtoporigin"};
         // An SQLiteException from the query itself is caught and printed so that the null-cursor
         // branch below returns null. Exceptions thrown while reading rows are not caught here.
         try {
            cursor = queryBuilder.query(readableDatabase, columns, null, null,
                  null, null, null);
         } catch (SQLiteException e) {
            logger.debug("does not have a valid indoors.db (floor) file, complain to the package provider");
            e.printStackTrace();
         }
         if (cursor == null) {
            return null;
         }

         if (cursor.getCount() < 1) {
            logger.debug(readableDatabase.getPath() + " has no floors");
            return null;
         }

         while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            String name = cursor.getString(1);
            String description = cursor.getString(2);
            int level = cursor.getInt(3);
            int mmheight = cursor.getInt(4);
            int mmwidth = cursor.getInt(5);
            int mmleftorigin = cursor.getInt(6);
            int mmtoporigin = cursor.getInt(7);

            Floor floor = new Floor();
            floor.setId(id);
            floor.setName(name);
            floor.setDescription(description);
            floor.setLevel(level);
            floor.setMmHeight(mmheight);
            floor.setMmWidth(mmwidth);
            floor.setMmLeftOrigin(mmleftorigin);
            floor.setMmTopOrigin(mmtoporigin);

            floors.put(level, floor);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return floors;
   }

   /**
    * Builds the routing graph in two passes. The first pass creates every waypoint and keys it by
    * id, and the second pass reads the links and connects waypoints through that map.
    * building.getFloors() must already be set, because each waypoint's floor is found in it. The
    * method returns null when either table is empty, and the waypoints come back in HashMap order.
    */
   public static List<WayPoint> loadWayPoints(SQLiteDatabase readableDatabase, Building building) {
      Map<Long, WayPoint> wayPointsMap = new HashMap<Long, WayPoint>();
      Cursor cursor = null;
      try {
         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
         queryBuilder.setTables("waypoint");

         String[] columns = {"id", "x", "y", "floor_id"};
         cursor = queryBuilder.query(readableDatabase, columns, null, null, null,
               null, null);

         if (cursor != null) {
            if (cursor.getCount() < 1) {
               logger.debug("building  " + building.getName()
                     + " has no waypoints");
               return null;
            }

            while (cursor.moveToNext()) {
               long id = cursor.getLong(0);
               int x = cursor.getInt(1);
               int y = cursor.getInt(2);
               long floor_id = cursor.getLong(3);

               WayPoint wayPoint = new WayPoint();
               wayPoint.setId(id);
               wayPoint.setMapPoint(new MapPoint(x, y));
               // The floor is found by a linear search that compares floor ids, because the
               // building's floors are keyed by level and not by id. A waypoint whose floor_id
               // matches none of them keeps no floor.
               for (Floor floor : building.getFloors().values()) {
                  if (floor.getId() == floor_id) {
                     wayPoint.setFloor(floor);
                     break;
                  }
               }
               wayPointsMap.put(wayPoint.getId(), wayPoint);
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      // The cursor is reset so that the finally block of the second pass cannot close the first
      // cursor a second time.
      cursor = null;
      try {

         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
         queryBuilder.setTables("waypointlink");

         String[] columns = {"id", "cost", "from_id", "to_id"};

         cursor = queryBuilder.query(readableDatabase, columns, null, null, null,
               null, null);
         if (cursor != null) {
            if (cursor.getCount() < 1) {
               logger.debug("building  " + building.getName()
                     + " has no waypointlinks");
               return null;
            }

            while (cursor.moveToNext()) {
               long id = cursor.getLong(0);
               double cost = cursor.getDouble(1);
               long from_id = cursor.getLong(2);
               long to_id = cursor.getLong(3);

               WayPoint from = wayPointsMap.get(from_id);
               WayPoint to = wayPointsMap.get(to_id);

               WaypointLink link = new WaypointLink();
               link.setId(id);
               link.setFrom(from);
               link.setTo(to);
               link.setCost(cost);
               // Each link is attached only to its from waypoint, which makes it directed. A
               // two-way connection needs two rows, one in each direction.
               from.addLink(link);
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return new ArrayList<WayPoint>(wayPointsMap.values());
   }

   /**
    * Reads every fingerprint that belongs to a point and links it to already loaded networks and
    * points, keyed by fingerprint id. Each fingerprint is also added to its point's list and to
    * the point's map by network. If a point has two fingerprints for one network, both stay in the
    * list but only the later one stays in the map.
    */
   public static Map<Long, Fingerprint> loadFingerprints(
         SQLiteDatabase readableDatabase, Map<Long, Network> networks, Map<Long, FingerprintPoint> points) {
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables("fingerprint");

      Cursor fingerprintsCursor = queryBuilder.query(readableDatabase, new String[]{"id", "network_id", "point_id"},
            "point_id NOT NULL", null, null, null, null);
      try {
         Map<Long, Fingerprint> resultingFingerprints = new HashMap<Long, Fingerprint>();
         if (fingerprintsCursor != null) {
            // A freshly returned cursor is expected to start before its first row, and if it does
            // not, an AssertionError ends the load. The same check guards every loader that reads
            // one of these cursors.
            if (!fingerprintsCursor.isBeforeFirst()) {
               throw new AssertionError();
            }
            while (fingerprintsCursor.moveToNext()) {
               long fingerprintID = fingerprintsCursor.getInt(0);
               long networkID = fingerprintsCursor.getInt(1);
               long pointID = fingerprintsCursor.getInt(2);

               Network network = networks.get(networkID);
               FingerprintPoint point = points.get(pointID);

               Fingerprint fingerprint = new Fingerprint();
               fingerprint.setId(fingerprintID);
               fingerprint.setNetwork(network);
               fingerprint.setPoint(point);

               point.getFingerprints().add(fingerprint);
               point.getFingerprintsByNetwork().put(network, fingerprint);

               resultingFingerprints.put(fingerprintID, fingerprint);
            }
         }
         return resultingFingerprints;
      } finally {
         if (fingerprintsCursor != null) {
            fingerprintsCursor.close();
         }
      }
   }

   /**
    * Works like loadFingerprints but is limited to the given point ids through an IN clause built
    * into raw SQL. Each fingerprint is added to its point's list only, and
    * getFingerprintsByNetwork is left untouched. The points map must hold every id in idPoints.
    */
   public static Map<Long, Fingerprint> loadFingerprintsByIds(
         SQLiteDatabase readableDatabase, Map<Long, Network> networks, Map<Long, FingerprintPoint> points,
         Collection<Long> idPoints) {
      StringBuilder query = new StringBuilder();
      query.append("SELECT ");
      query.append("id");
      query.append(" , ");
      query.append("network_id");
      query.append(" , ");
      query.append("point_id");
      query.append(" FROM ");
      query.append("fingerprint");
      query.append(" WHERE ");
      query.append(buildInClause("point_id", idPoints));
      Cursor fingerprintsCursor = readableDatabase.rawQuery(query.toString(), new String[0]);
      logger.debug(query.toString());
      try {
         Map<Long, Fingerprint> resultingFingerprints = new HashMap<Long, Fingerprint>();
         if (fingerprintsCursor != null) {
            if (!fingerprintsCursor.isBeforeFirst()) {
               throw new AssertionError();
            }
            while (fingerprintsCursor.moveToNext()) {
               long fingerprintID = fingerprintsCursor.getInt(0);
               long networkID = fingerprintsCursor.getInt(1);
               long pointID = fingerprintsCursor.getInt(2);

               Network network = networks.get(networkID);
               FingerprintPoint point = points.get(pointID);

               Fingerprint fingerprint = new Fingerprint();
               fingerprint.setId(fingerprintID);
               fingerprint.setNetwork(network);
               fingerprint.setPoint(point);

               point.getFingerprints().add(fingerprint);

               resultingFingerprints.put(fingerprintID, fingerprint);
            }
         }
         return resultingFingerprints;
      } finally {
         if (fingerprintsCursor != null) {
            fingerprintsCursor.close();
         }
      }

   }

   /**
    * Reads all networks keyed by id. The stored networktype integer is used as an index into
    * Networktype.values(), so 0 maps to the first declared constant, and any value outside the
    * enum's range throws ArrayIndexOutOfBoundsException.
    */
   public static Map<Long, Network> loadNetworks(
         SQLiteDatabase readableDatabase) {
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables("network");

      Cursor networkCursor = queryBuilder.query(readableDatabase, new String[]{"id", "bssid", "networktype"}, null,
            null, null, null, null);
      try {
         Map<Long, Network> resultingNetworks = new HashMap<Long, Network>();
         if (networkCursor != null) {
            if (!networkCursor.isBeforeFirst()) {
               throw new AssertionError();
            }
            while (networkCursor.moveToNext()) {
               long id = networkCursor.getLong(0);
               long bssid = networkCursor.getLong(1);
               int networktypeID = networkCursor.getInt(2);

               Network network = new Network();
               network.setId(id);
               network.setBssid(bssid);
               network.setNetworktype(Networktype.values()[networktypeID]);

               resultingNetworks.put(id, network);
            }
         }
         return resultingNetworks;
      } finally {
         if (networkCursor != null) {
            networkCursor.close();
         }
      }
   }

   /**
    * Reads all devices as id and name, keyed by id. The result is used to resolve device_id in
    * statistic rows.
    */
   public static Map<Long, Device> loadDevices(
         SQLiteDatabase readableDatabase) {
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables("device");

      Cursor deviceCursor = queryBuilder.query(readableDatabase, new String[]{"id", "name"}, null, null, null, null,
            null);
      Map<Long, Device> resultingDevices = new HashMap<Long, Device>();
      try {
         if (deviceCursor != null) {
            if (!deviceCursor.isBeforeFirst()) {
               throw new AssertionError();
            }
            while (deviceCursor.moveToNext()) {
               long id = deviceCursor.getLong(0);
               String name = deviceCursor.getString(1);

               Device device = new Device();
               device.setId(id);
               device.setName(name);

               resultingDevices.put(id, device);
            }
         }
         return resultingDevices;
      } finally {
         if (deviceCursor != null) {
            deviceCursor.close();
         }
      }
   }

   /**
    * Reads every fingerprint point, keyed by id, and resolves cluster_id and floor_id through the
    * given maps. The floor map is keyed by floor id, as loadFloorLevels builds it. An id that is
    * missing from a map leaves the reference null.
    */
   public static Map<Long, FingerprintPoint> loadFingerprintPoints(
         SQLiteDatabase readableDatabase, Map<Long, Floor> floors, Map<Long, Cluster> clusters) {
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables("fingerprintpoint");

      Cursor pointsCursor = queryBuilder.query(readableDatabase, new String[]{"id", "x", "y", "cluster_id",
            "floor_id"}, null, null, null, null, null);
      logger.debug(queryBuilder.toString());
      try {
         Map<Long, FingerprintPoint> resultingPoints = new HashMap<Long, FingerprintPoint>();
         if (pointsCursor != null) {
            if (!pointsCursor.isBeforeFirst()) {
               throw new AssertionError();
            }
            while (pointsCursor.moveToNext()) {
               long id = pointsCursor.getLong(0);
               int x = pointsCursor.getInt(1);
               int y = pointsCursor.getInt(2);
               long clusterID = pointsCursor.getInt(3);
               long floorID = pointsCursor.getInt(4);

               // The MapPoint is built empty and then filled through setters, unlike the other
               // loaders, which use the two-argument constructor.
               MapPoint mapPoint = new MapPoint();
               mapPoint.setX(x);
               mapPoint.setY(y);

               FingerprintPoint point = new FingerprintPoint();
               point.setId(id);
               point.setMapPoint(mapPoint);
               point.setCluster(clusters.get(clusterID));
               point.setFloor(floors.get(floorID));

               resultingPoints.put(id, point);
            }
         }
         return resultingPoints;
      } finally {
         if (pointsCursor != null) {
            pointsCursor.close();
         }
      }
   }

   /**
    * Works like loadFingerprintPoints but returns only the points whose ids are listed in
    * pointIDs. The ids are written into the selection as an IN clause.
    */
   public static Map<Long, FingerprintPoint> loadFingerprintPointsByIds(
         SQLiteDatabase readableDatabase, Map<Long, Floor> floors,
         Map<Long, Cluster> clusters, Collection<Long> pointIDs) {
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables("fingerprintpoint");

      Cursor pointsCursor = queryBuilder.query(readableDatabase, new String[]{"id", "x", "y", "cluster_id",
            "floor_id"}, buildInClause("id", pointIDs), null, null, null, null);
      try {
         Map<Long, FingerprintPoint> resultingPoints = new HashMap<Long, FingerprintPoint>();
         if (pointsCursor != null) {
            if (!pointsCursor.isBeforeFirst()) {
               throw new AssertionError();
            }
            while (pointsCursor.moveToNext()) {
               long id = pointsCursor.getLong(0);
               int x = pointsCursor.getInt(1);
               int y = pointsCursor.getInt(2);
               long clusterID = pointsCursor.getInt(3);
               long floorID = pointsCursor.getInt(4);

               MapPoint mapPoint = new MapPoint();
               mapPoint.setX(x);
               mapPoint.setY(y);

               FingerprintPoint point = new FingerprintPoint();
               point.setId(id);
               point.setMapPoint(mapPoint);
               point.setCluster(clusters.get(clusterID));
               point.setFloor(floors.get(floorID));

               resultingPoints.put(id, point);
            }
         }
         return resultingPoints;
      } finally {
         if (pointsCursor != null) {
            pointsCursor.close();
         }
      }

   }

   /**
    * Writes the ids, separated by commas, into an SQL IN expression. For field "id" and the ids 3,
    * 7 and 9 the result is "id IN (3,7,9)". An empty collection gives "id IN ()". The values are
    * Longs, so only numbers reach the SQL text, but a null element would be written as the word
    * null.
    */
   private static String buildInClause(String field, Collection<Long> longs) {
      StringBuilder inClause = new StringBuilder();
      inClause.append(field);
      inClause.append(" IN (");
      Iterator<Long> iterator = longs.iterator();
      while(iterator.hasNext()) {
         Long id = iterator.next();
         inClause.append(id);
         if (iterator.hasNext()) {
            inClause.append(',');
         }
      }
      inClause.append(')');
      return inClause.toString();
   }

   /**
    * Reads every floor with only its id and level and keys the result by id. That is the key the
    * fingerprint-point loaders expect, whereas loadFloors keys by level.
    */
   public static Map<Long, Floor> loadFloorLevels(
         SQLiteDatabase readableDatabase) {
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables("floor");

      Cursor floorsCursor = queryBuilder.query(readableDatabase, new String[]{"id", "level"}, null, null, null, null,
            null);
      try {
         Map<Long, Floor> resultingFloors = new HashMap<Long, Floor>();
         if (floorsCursor != null) {
            if (!floorsCursor.isBeforeFirst()) {
               throw new AssertionError();
            }
            while (floorsCursor.moveToNext()) {
               long id = floorsCursor.getLong(0);
               int level = floorsCursor.getInt(1);

               Floor floor = new Floor();
               floor.setId(id);
               floor.setLevel(level);

               resultingFloors.put(id, floor);
            }
         }
         return resultingFloors;
      } finally {
         if (floorsCursor != null) {
            floorsCursor.close();
         }
      }
   }

   /**
    * Builds the cluster graph step by step: clusters and their reference ids first, then neighbor
    * links, then only the reference points with their fingerprints and statistics, and finally
    * each cluster's reference point. The order is required. The points need the cluster map to set
    * their clusters, the fingerprints need those points, and the statistics need those
    * fingerprints. Networks, devices and floors must be loaded before this method is called.
    */
   public static Map<Long, Cluster> loadClusters(
         SQLiteDatabase readableDatabase, Map<Long, Network> networks, Map<Long, Device> devices,
         Map<Long, Floor> floors) {
      Map<Long, Cluster> resultingClusters = new HashMap<Long, Cluster>();
      // The reference ids are held apart from the clusters until the end, because their points can
      // only be loaded once every cluster exists.
      Map<Long, Long> clusterReferences = new HashMap<Long, Long>();

      StringBuilder query = new StringBuilder();
      query.append("SELECT ");
      query.append("id");
      query.append(" , ");
      query.append("reference_id");
      query.append(" FROM ");
      query.append("cluster");
      Cursor clusterCursor = readableDatabase.rawQuery(query.toString(), new String[0]);
      try {
         if (!clusterCursor.isBeforeFirst()) {
            logger.error("db contains no clusters");
            throw new AssertionError();
         }
         while (clusterCursor.moveToNext()) {
            long id = clusterCursor.getLong(0);
            long referenceID = clusterCursor.getLong(1);

            // Each cluster id is mapped to the id of its reference fingerprint point. The points
            // are loaded later, in one query.
            clusterReferences.put(id, referenceID);

            Cluster cluster = new Cluster();
            cluster.setId(id);
            // A HashSet is used, so duplicate neighbor rows add a neighbor only once.
            cluster.setNeighbors(new HashSet<Cluster>());

            resultingClusters.put(id, cluster);
         }
      } finally {
         if (clusterCursor != null) {
            clusterCursor.close();
         }
      }

      StringBuilder neighborQuery = new StringBuilder();
      neighborQuery.append("SELECT ");
      neighborQuery.append("cluster_id");
      neighborQuery.append(" , ");
      neighborQuery.append("neighbor_id");
      neighborQuery.append(" FROM ");
      neighborQuery.append("cluster_neighbors");
      clusterCursor = readableDatabase.rawQuery(neighborQuery.toString(), new String[0]);
      try {
         if (!clusterCursor.isBeforeFirst()) {
            logger.error("db contains no clusters");
            throw new AssertionError();
         }
         while (clusterCursor.moveToNext()) {
            long clusterID = clusterCursor.getLong(0);
            long neighborID = clusterCursor.getLong(1);

            Cluster cluster = resultingClusters.get(clusterID);
            Cluster neighbor = resultingClusters.get(neighborID);
            // Each row adds the neighbor only to the set of the first cluster named in it. The
            // relation is symmetric only when the table holds both directions. Both ids must
            // belong to clusters read in the first query.
            cluster.getNeighbors().add(neighbor);
         }
      } finally {
         if (clusterCursor != null) {
            clusterCursor.close();
         }
      }

      // Only the reference points are loaded here, not every fingerprint point. Ids shared by
      // several clusters simply appear more than once in the IN list.
      Map<Long, FingerprintPoint> resultingPoints = loadFingerprintPointsByIds(
            readableDatabase, floors, resultingClusters, clusterReferences.values());
      Map<Long, Fingerprint> resultingFingerprints = loadFingerprintsByIds(
            readableDatabase, networks, resultingPoints, resultingPoints.keySet());
      // attaches the statistics to the fingerprints
      loadStatisticsByIds(
            readableDatabase, resultingFingerprints, devices, resultingFingerprints.keySet());

      // A cluster whose reference id matched no loaded point is given a null reference.
      for (Cluster cluster : resultingClusters.values()) {
         Long referenceID = clusterReferences.get(cluster.getId());
         FingerprintPoint point = resultingPoints.get(referenceID);
         cluster.setReference(point);
      }

      return resultingClusters;
   }

   /**
    * Reads every statistic whose fingerprint has a point. The join with fingerprint exists only to
    * filter on fingerprint.point_id. Each statistic is added to its fingerprint's list and to the
    * fingerprint's map by device, so a second statistic for the same device replaces the first one
    * in that map. The fingerprints map must hold every fingerprint id that the rows refer to.
    */
   public static Map<Long, Statistic> loadStatistics(
         SQLiteDatabase readableDatabase, Map<Long, Fingerprint> fingerprints, Map<Long, Device> devices) {
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables("statistic LEFT OUTER JOIN fingerprint ON (statistic.fingerprint_id = fingerprint.id)");

      String[] columns = {"statistic.id", "statistic.fingerprint_id", "statistic.device_id", "statistic.mean",
            "statistic.amount", "fingerprint.point_id"};

      Cursor statisticsCursor = queryBuilder.query(readableDatabase, columns, "fingerprint.point_id NOT NULL", null,
            null, null, null);
      try {
         Map<Long, Statistic> resultingStatistics = new HashMap<Long, Statistic>();
         if (statisticsCursor != null) {
            if (!statisticsCursor.isBeforeFirst()) {
               throw new AssertionError();
            }
            while (statisticsCursor.moveToNext()) {
               long id = statisticsCursor.getLong(0);
               long fingerprintID = statisticsCursor.getLong(1);
               long deviceID = statisticsCursor.getLong(2);
               // The indexes follow the columns array, where mean is index 3 and amount is index
               // 4, even though amount is read first.
               int amount = statisticsCursor.getInt(4);
               double mean = statisticsCursor.getDouble(3);

               Fingerprint fingerprint = fingerprints.get(fingerprintID);
               Device device = devices.get(deviceID);

               Statistic statistic = new Statistic();
               statistic.setId(id);
               statistic.setDevice(device);
               statistic.setFingerprint(fingerprint);
               fingerprint.getStatistics().add(statistic);
               fingerprint.getStatisticByDevice().put(device, statistic);

               statistic.setMean(mean);
               // fixed variance, not read from the db
               statistic.setVariance(1.0);
               statistic.setAmount(amount);

               resultingStatistics.put(id, statistic);
            }
         }
         return resultingStatistics;
      } finally {
         if (statisticsCursor != null) {
            statisticsCursor.close();
         }
      }
   }

   /**
    * Works like loadStatistics but reads only the rows whose fingerprint_id is in fingerprintIDs,
    * with no join. Each statistic is added to its fingerprint's list only, not to the map by
    * device. Within this class it is called from loadClusters, where the statistics are attached
    * to the fingerprints and the returned map is not kept.
    */
   public static Map<Long, Statistic> loadStatisticsByIds(
         SQLiteDatabase readableDatabase, Map<Long, Fingerprint> fingerprints, Map<Long, Device> devices,
         Collection<Long> fingerprintIDs) {
      StringBuilder query = new StringBuilder();
      query.append("SELECT ");
      query.append("id");
      query.append(" , ");
      query.append("fingerprint_id");
      query.append(" , ");
      query.append("device_id");
      query.append(" , ");
      query.append("mean");
      query.append(" , ");
      query.append("amount");
      query.append(" FROM ");
      query.append("statistic");
      query.append(" WHERE ");
      query.append(buildInClause("fingerprint_id", fingerprintIDs));
      Cursor statisticsCursor = readableDatabase.rawQuery(query.toString(), new String[0]);
      try {
         Map<Long, Statistic> resultingStatistics = new HashMap<Long, Statistic>();
         if (statisticsCursor != null) {
            if (!statisticsCursor.isBeforeFirst()) {
               throw new AssertionError();
            }
            while (statisticsCursor.moveToNext()) {
               long id = statisticsCursor.getLong(0);
               long fingerprintID = statisticsCursor.getLong(1);
               long deviceID = statisticsCursor.getLong(2);
               int amount = statisticsCursor.getInt(4);
               double mean = statisticsCursor.getDouble(3);

               Fingerprint fingerprint = fingerprints.get(fingerprintID);
               Device device = devices.get(deviceID);

               Statistic statistic = new Statistic();
               statistic.setId(id);
               statistic.setDevice(device);
               statistic.setFingerprint(fingerprint);
               fingerprint.getStatistics().add(statistic);

               statistic.setMean(mean);
               // fixed variance, not read from the db
               statistic.setVariance(1.0);
               statistic.setAmount(amount);

               resultingStatistics.put(id, statistic);
            }
         }
         return resultingStatistics;
      } finally {
         if (statisticsCursor != null) {
            statisticsCursor.close();
         }
      }

   }

   /**
    * Reads every inbound zone and its points from the open database, using the same join and
    * columns as loadPoiZones. The caller owns the database and must close it. The result is empty,
    * never null, when there are no such zones.
    */
   public static List<Zone> loadInboundZones(SQLiteDatabase readableDatabase) {
      Cursor cursor = null;
      List<Zone> inboundZones = new ArrayList<Zone>();

      try {
         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

         queryBuilder
               .setTables("zone LEFT OUTER JOIN floor ON (zone.floor_id = floor.id)");

         // id is needed for joining with other entities
         String[] columns = {"zone.id", "zone.name", "zone.description",
               "zone.speed", "zone.floor_id", "floor.level"};

         // As with POI zones, the stored zonetype must equal the ordinal of Zone.ZoneType.Inbound.
         String selection = "zonetype=" + Zone.ZoneType.Inbound.ordinal();
         cursor = queryBuilder.query(readableDatabase, columns, selection,
               null, null, null, null);
         if (cursor != null) {
            if (cursor.getCount() < 1) {
               logger.debug("no inbound zones in db");
            }

            while (cursor.moveToNext()) {
               long id = cursor.getLong(0);
               String name = cursor.getString(1);
               String description = cursor.getString(2);
               double speed = cursor.getDouble(3);
               long floor_id = cursor.getLong(4);
               int level = cursor.getInt(5);

               Zone zone = new Zone();
               zone.setId(id);
               zone.setName(name);
               zone.setDescription(description);
               zone.setSpeed(speed);

               Floor floor = new Floor();
               floor.setId(floor_id);
               floor.setLevel(level);
               zone.setFloor(floor);
               zone.setZonePoints(loadZonePoints(readableDatabase, zone));
               inboundZones.add(zone);
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return inboundZones;
   }
   /**
    * Reads every dead zone and its points in the same way, selecting rows whose zonetype equals
    * the ordinal of Zone.ZoneType.DeadZone. Each zone gets its own Floor that holds only id and
    * level, and one extra query per zone loads its points.
    */
   public static List<Zone> loadDeadZones(SQLiteDatabase readableDatabase) {
      Cursor cursor = null;
      List<Zone> deadZones = new ArrayList<Zone>();

      try {
         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

         queryBuilder
               .setTables("zone LEFT OUTER JOIN floor ON (zone.floor_id = floor.id)");

         // id is needed for joining with other entities
         String[] columns = {"zone.id", "zone.name", "zone.description",
               "zone.speed", "zone.floor_id", "floor.level"};

         String selection = "zonetype=" + Zone.ZoneType.DeadZone.ordinal();
         cursor = queryBuilder.query(readableDatabase, columns, selection,
               null, null, null, null);
         if (cursor != null) {
            if (cursor.getCount() < 1) {
               logger.debug("no inbound zones in db");
            }

            while (cursor.moveToNext()) {
               long id = cursor.getLong(0);
               String name = cursor.getString(1);
               String description = cursor.getString(2);
               double speed = cursor.getDouble(3);
               long floor_id = cursor.getLong(4);
               int level = cursor.getInt(5);

               Zone zone = new Zone();
               zone.setId(id);
               zone.setName(name);
               zone.setDescription(description);
               zone.setSpeed(speed);

               Floor floor = new Floor();
               floor.setId(floor_id);
               floor.setLevel(level);
               zone.setFloor(floor);
               zone.setZonePoints(loadZonePoints(readableDatabase, zone));
               deadZones.add(zone);
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return deadZones;
   }
}
