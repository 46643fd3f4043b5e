/*
 * Holds one signal strength reading, keyed by a MeasurementId of time and statistic. The strength
 * may be null.
 */
package com.norlavik.model;

/**
 * One received signal strength in dBm.
 */
public class Measurement {
	private MeasurementId id;
	private Integer strength;

	public MeasurementId getId() {
		return id;
	}

	public void setId(MeasurementId id) {
		this.id = id;
	}

	public Integer getStrength() {
		return strength;
	}

	public void setStrength(Integer strength) {
		this.strength = strength;
	}
}
