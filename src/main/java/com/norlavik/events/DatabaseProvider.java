/*
 * Reads the reference data used for locating from the SQLite database of the worker's building
 * cache and holds it in memory. load builds the maps in dependency order: networks, devices from
 * the cache, floors, clusters, fingerprint points, fingerprints and statistics, with each step
 * taking the maps built before it. Between phases it checks for thread interruption, so a stopped
 * locater can give up early. Fingerprints, points and statistics are then exposed as flat lists,
 * while networks are served from their id map; scaling and pruning are not supported here.
 */
package com.norlavik.events;

import android.database.sqlite.SQLiteDatabase;

import com.norlavik.model.Cluster;
import com.norlavik.model.Device;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Floor;
import com.norlavik.model.Network;
import com.norlavik.model.Statistic;
import com.norlavik.service.IndoorDatabaseLoader;
import com.norlavik.service.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseProvider implements DataProvider {

	private static final Logger LOG = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());

	/**
	 * Null until the first load, so getNetworks returns an empty list until then.
	 */
	private Map<Long, Network> networksById;
	private Map<Long, Device> devicesById;
	private Map<Long, Floor> floorsById;
	private Map<Long, Cluster> clustersById;

	/**
	 * The three lists keep their identity across loads: load clears and refills them, so callers
	 * holding the returned collections see the new contents.
	 */
	ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>();
	ArrayList<FingerprintPoint> fingerprintPoints = new ArrayList<FingerprintPoint>();
	ArrayList<Statistic> statistics = new ArrayList<Statistic>();

	@Override
	public synchronized Collection<Network> getNetworks() {
		if (networksById == null)
			return Collections.emptyList();
		// The values view belongs to the current map; a later load assigns a new map, so callers
		// must call again to see it.
		return networksById.values();
	}

	public synchronized void clearCaches() {
	}

	private SQLiteDatabase getDatabase() {
		return Worker.locatorHandle.getBuildingCache().getDatabase();
	}

	@Override
	public synchronized boolean reset() {
		clearCaches();
		// Because reset returns true here, a loop that polls reset until it succeeds does not
		// sleep.
		return true;
	}

	@Override
	public boolean load() {
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}

		SQLiteDatabase db = getDatabase();
		if (db == null)
			return false;

		long t0 = System.currentTimeMillis();
		networksById = IndoorDatabaseLoader.loadNetworks(db);
		LOG.debug("networksForProvider  " + networksById.size());
		
		// Devices come from the building cache rather than the database, and clusters and
		// statistics below both need them.
		devicesById=Worker.locatorHandle.getBuildingCache().getDevices();
		LOG.debug("devicesForProvider  " + devicesById.size());

		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		floorsById = IndoorDatabaseLoader.loadFloorLevels(db);
		LOG.debug("floorsForProvider  " + floorsById.size());

		clustersById = IndoorDatabaseLoader.loadClusters(db, networksById,
				devicesById, floorsById);

		LOG.debug("Initialized, took " + (System.currentTimeMillis() - t0)
				+ " ms.");
		t0 = System.currentTimeMillis();

		final Map<Long, FingerprintPoint> fingerprintPointsForProvider = IndoorDatabaseLoader
				.loadFingerprintPoints(db, floorsById, clustersById);
		LOG.debug("fingerprintPointsForProvider  "
				+ fingerprintPointsForProvider.size());

		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		final Map<Long, Fingerprint> fingerprintsForProvider = IndoorDatabaseLoader
				.loadFingerprints(db, networksById, fingerprintPointsForProvider);
		LOG.debug("fingerprintsForProvider  " + fingerprintsForProvider.size());

		final Map<Long, Statistic> statisticsForProvider = IndoorDatabaseLoader
				.loadStatistics(db, fingerprintsForProvider, devicesById);
		LOG.debug("statisticsForProvider  " + statisticsForProvider.size());

		// The lists are replaced only after every map is built; an interrupt before this point
		// leaves the previous lists in place, though the id maps above are already reassigned.
		fingerprints.clear();
		fingerprintPoints.clear();
		statistics.clear();
		
		fingerprints.addAll(fingerprintsForProvider.values());
		fingerprintPoints.addAll(fingerprintPointsForProvider.values());
		statistics.addAll(statisticsForProvider.values());

		LOG.debug("Fetched fp from db for " + (System.currentTimeMillis() - t0)
				+ " ms.");
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		return true;
	}

	@Override
	public Collection<Fingerprint> getFingerprints() {
		return fingerprints;
	}

	@Override
	public Collection<FingerprintPoint> getFingerprintPoints() {
		return fingerprintPoints;
	}

	@Override
	public void close() {
	}

	@Override
	public void scaleStatistics(double scale) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<Network> removeNetworks(Collection<Network> liveNetworks) {
		throw new UnsupportedOperationException();
	}
}
