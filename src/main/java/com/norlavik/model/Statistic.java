/*
 * Summarises one device's readings of one fingerprint as amount, mean and variance, next to the
 * raw Measurement set. The summary fields are plain properties and are not recomputed here when
 * measurements change, so whoever adds measurements must update them.
 */
package com.norlavik.model;

import java.util.HashSet;
import java.util.Set;

/**
 * The signal strength of one fingerprint as one device measured it: amount, mean and variance of
 * its measurements. Equality and hashing use the fingerprint and the device.
 */
public class Statistic {
	private Long id;
	private Fingerprint fingerprint;
	private Device device;
	private double mean;
	private double variance;
	private int amount;
	/**
	 * Measurement keeps Object's equals and hashCode, so this set holds every added instance, even
	 * two with equal values.
	 */
	private Set<Measurement> measurements = new HashSet<Measurement>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Fingerprint getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(Fingerprint fingerprint) {
		this.fingerprint = fingerprint;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public double getMean() {
		return mean;
	}

	public void setMean(double mean) {
		this.mean = mean;
	}

	public double getVariance() {
		return variance;
	}

	public void setVariance(double variance) {
		this.variance = variance;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public Set<Measurement> getMeasurements() {
		return measurements;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fingerprint == null) ? 0 : fingerprint.hashCode());
		result = prime * result + ((device == null) ? 0 : device.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Statistic other = (Statistic) obj;
		// Equality chains into Fingerprint (network and point identity) and Device (name). Two
		// statistics are therefore equal exactly when they describe the same fingerprint and
		// device name, whatever their ids or values.
		if (fingerprint == null) {
			if (other.fingerprint != null) return false;
		} else if (!fingerprint.equals(other.fingerprint)) return false;
		if (device == null) {
			if (other.device != null) return false;
		} else if (!device.equals(other.device)) return false;
		return true;
	}
}
