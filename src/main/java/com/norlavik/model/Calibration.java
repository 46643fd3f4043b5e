package com.norlavik.model;

/**
 * The calibration row that maps strengths measured by fromDevice to those of device. Ordered by
 * the from-device's name, then the device's name.
 */
public class Calibration implements Comparable<Calibration> {
	private Device fromDevice;
	private Device device;
	private double[] rawCalibration;

	public Device getFromDevice() {
		return fromDevice;
	}

	public void setFromDevice(Device fromDevice) {
		this.fromDevice = fromDevice;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public double[] getRawCalibration() {
		return rawCalibration;
	}

	public void setRawCalibration(double[] rawCalibration) {
		this.rawCalibration = rawCalibration;
	}

	@Override
	public int compareTo(Calibration another) {
		int result = fromDevice.getName().compareTo(another.fromDevice.getName());
		if (result == 0) {
			result = device.getName().compareTo(another.device.getName());
		}
		return result;
	}
}
