/*
 * Places a set of fingerprints on a floor, at a map point and within a cluster, and indexes them
 * by Network so that a scanned network finds its fingerprint by bssid and type.
 */
package com.norlavik.model;

import com.norlavik.shared.Coordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A reference point of the map with its fingerprints, also reachable by their network.
 */
public class FingerprintPoint {
	private Long id;
	private MapPoint mapPoint;
	private Cluster cluster;
	private Floor floor;
	private List<Fingerprint> fingerprints = new ArrayList<Fingerprint>();
	/**
	 * Starts empty and is not filled from fingerprints here, so callers keep the two collections
	 * in step.
	 */
	private Map<Network, Fingerprint> fingerprintsByNetwork = new HashMap<Network, Fingerprint>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public MapPoint getMapPoint() {
		return mapPoint;
	}

	public void setMapPoint(MapPoint mapPoint) {
		this.mapPoint = mapPoint;
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public Floor getFloor() {
		return floor;
	}

	public void setFloor(Floor floor) {
		this.floor = floor;
	}

	public List<Fingerprint> getFingerprints() {
		return fingerprints;
	}

	public Map<Network, Fingerprint> getFingerprintsByNetwork() {
		return fingerprintsByNetwork;
	}

	/**
	 * x and y in millimetres, z the floor level.
	 */
	public Coordinate getCoordinate() {
		// Needs mapPoint and floor to be set. A point at (1200, 3400) on level 2 yields
		// Coordinate(1200, 3400, 2), built fresh on each call.
		return new Coordinate(mapPoint.getX(), mapPoint.getY(), floor.getLevel());
	}
}
