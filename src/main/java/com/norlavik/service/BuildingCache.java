/*
 * Opens an indoor map package. It extracts the archive into a cache directory derived from the
 * file, opens the extracted indoors.db read-only, and loads the building, devices and zones.
 * Waypoints load on Worker.executor. open() must run before the getters return data, and a failed
 * or partial open leaves some of them null. close() releases the database, and the current floor
 * is set separately by package code.
 */
package com.norlavik.service;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norlavik.model.Building;
import com.norlavik.model.Device;
import com.norlavik.model.Floor;
import com.norlavik.model.WayPoint;
import com.norlavik.model.Zone;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildingCache {
	
	private static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
	
	private File mapFile;
	private volatile File cacheDir;
	private volatile SQLiteDatabase database;
	private volatile Building building;
	
	private volatile com.google.common.util.concurrent.ListenableFuture<List<WayPoint>> waypointsFuture;
	private volatile List<Zone> zones;
	private volatile List<Zone> secondaryZones;
	private volatile Map<Long, Device> devices;
	private volatile Floor currentFloor;
	
	
	
	BuildingCache(File mapFile) {
		this.mapFile = mapFile;
	}
	
	
	boolean open() {
		
		final long t0 = System.currentTimeMillis();

		// extract indoors package if not extracted before
		cacheDir = cacheDirFor(mapFile);
		// An existing directory is taken as already extracted, and the archive is not unzipped
		// again.
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
				return false;
			}
			
			ZipUtils.unzip(mapFile, cacheDir);
			
			log.debug("extracting idm took: {} ms", System.currentTimeMillis() - t0);
		}
		else {
			log.debug("already extracted: {}", mapFile.getAbsoluteFile());
		}

		// load database
		final File databaseFile = new File(cacheDir, "indoors.db");
		final long t1 = System.currentTimeMillis();
		try {
			// If this throws, database stays null; close() checks for that before closing.
			database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLException e) {
			log.error("BuildingCache init: " + e.getMessage(), e);
			return false;
		}
		log.debug("open indoors db took: {} ms", System.currentTimeMillis() - t1);
		
		final long t2 = System.currentTimeMillis();
		building = IndoorDatabaseLoader.loadBuilding(database);
		log.debug("get buildings resolved took: {} ms", System.currentTimeMillis() - t2);
		
		// A null building fails open() while the database stays open, so close() still has to be
		// called to release it.
		if(building == null) 
			return false;
		// The floor table has no rotation, so each floor takes its building's.
		for (Floor floor : building.getFloors().values())
			floor.setRotation(building.getRotation());

		// Waypoints load in the background and are reached through getWaypointsFuture, which stays
		// null until open() gets here. The task reads the database and building fields set above.
		waypointsFuture = Worker.executor.submit(new Callable<List<WayPoint>>() {
			@Override
			public List<WayPoint> call() {
				final long t = System.currentTimeMillis();
				List<WayPoint> waypoints = IndoorDatabaseLoader.loadWayPoints(database, building);
				log.debug("get waypoints took: {} ms", System.currentTimeMillis() - t);
				return waypoints;
			}
		});
		
		devices = IndoorDatabaseLoader.loadDevices(database);
		// If either zone query throws, open() still returns true. secondaryZones may then be set
		// while zones stays null, or both may stay null.
		try {
			secondaryZones = IndoorDatabaseLoader.loadInboundZones(database);
			zones = IndoorDatabaseLoader.loadDeadZones(database);
		} catch (SQLiteException e) {
			log.error("old map format / or invalid map", e);
		}
		
		return true;
	}
	

	void close() {
		if (database != null)
			database.close();
	}


	public Building getBuilding() {
		return building;
	}
	
	public File getMapFile() {
		return mapFile;
	}


	public SQLiteDatabase getDatabase() {
		return database;
	}
	

	File getCacheDir() {
		return cacheDir;
	}
	

	public com.google.common.util.concurrent.ListenableFuture<List<WayPoint>> getWaypointsFuture() {
		return waypointsFuture;
	}
	

	public List<Zone> getSecondaryZones() {
		return secondaryZones;
	}


	public List<Zone> getZones() {
		return zones;
	}


	public Map<Long, Device> getDevices() {
		return devices;
	}


	/**
	 * The floor the tracker last located the device on; null before a fix.
	 */
	public Floor getCurrentFloor() {
		return currentFloor;
	}


	void setCurrentFloor(Floor currentFloor) {
		this.currentFloor = currentFloor;
	}


	public static File cacheDirFor(File mapFile) {
		// The key multiplies the path-based File hash by the file length, so the same path with a
		// different size maps to another directory. For example, a hash of 7 and a length of 100
		// give cache/700/. Math.abs makes an overflowed negative product positive, except for
		// Long.MIN_VALUE.
		long hash = mapFile.hashCode() * mapFile.length();
		return new File(Worker.dataDir, "cache/" + Math.abs(hash) + "/");
	}
}
