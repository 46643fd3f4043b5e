package com.norlavik.model;

/**
 * A pushed report of a device pair that has no calibration.
 */
public class UnavailableCalibration {
	private String fromDeviceName;
	private String toDeviceName;

	public String getFromDeviceName() {
		return fromDeviceName;
	}

	public void setFromDeviceName(String fromDeviceName) {
		this.fromDeviceName = fromDeviceName;
	}

	public String getToDeviceName() {
		return toDeviceName;
	}

	public void setToDeviceName(String toDeviceName) {
		this.toDeviceName = toDeviceName;
	}
}
