/*
 * Ties one network to one fingerprint point and keeps that pair's per-device statistics twice,
 * once as a list and once as a map keyed by Device, both starting empty.
 */
package com.norlavik.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The readings of one network at one fingerprint point (none for a live scan), one statistic per
 * device. Equality and hashing use the network and the point.
 */
public class Fingerprint {
	private Long id;
	private Network network;
	private FingerprintPoint point;
	private List<Statistic> statistics = new ArrayList<Statistic>();
	/**
	 * The two collections have no setters. Callers fill them through the getters and must keep the
	 * list and the map in step.
	 */
	private Map<Device, Statistic> statisticByDevice = new HashMap<Device, Statistic>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Network getNetwork() {
		return network;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public FingerprintPoint getPoint() {
		return point;
	}

	public void setPoint(FingerprintPoint point) {
		this.point = point;
	}

	public List<Statistic> getStatistics() {
		return statistics;
	}

	public Map<Device, Statistic> getStatisticByDevice() {
		return statisticByDevice;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((network == null) ? 0 : network.hashCode());
		result = prime * result + ((point == null) ? 0 : point.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Fingerprint other = (Fingerprint) obj;
		if (network == null) {
			if (other.network != null) return false;
		} else if (!network.equals(other.network)) return false;
		// The point is compared by identity, which agrees with hashCode because FingerprintPoint
		// keeps Object's equals and hashCode. Changing network or point while the fingerprint sits
		// in a hash set breaks lookups.
		if (point != other.point) return false;
		return true;
	}
}
