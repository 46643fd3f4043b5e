package com.norlavik.events;

import com.norlavik.model.Device;
import com.norlavik.shared.Coordinate;

import java.io.Serializable;
import java.util.List;

/**
 * Scores the reference data's positions against the live data, using the devices in
 * getDeviceSelection.
 */
public interface ScoringStrategy extends Serializable {

	/**
	 * Fields are volatile so a device set on one thread is seen by other threads.
	 */
	public static class DeviceSelection implements Configurable {
		private volatile Device liveDevice;
		private volatile Device mapDevice;
		private static final long serialVersionUID = -1174631639277578237L;

		public Device getMapDevice() {
			return mapDevice;
		}

		public void setMapDevice(Device mapDevice) {
			this.mapDevice = mapDevice;
		}

		public Device getLiveDevice() {
			return liveDevice;
		}

		public void setLiveDevice(Device liveDevice) {
			this.liveDevice = liveDevice;
		}

		@Override
		public String toString() {
			// Null devices are left out, so with both null the result is "DeviceSelection[]". The
			// ", " follows liveDevice even when mapDevice is null.
			return getClass().getSimpleName() + "[" //
					+ (liveDevice != null ? "liveDevice=" + liveDevice.getName() + ", " : "") //
					+ (mapDevice != null ? "mapDevice=" + mapDevice.getName() : "") + "]";
		}
	}

	DeviceSelection getDeviceSelection();

	/**
	 * @return the reference positions with their scores, best first
	 */
	List<Coordinate> score(DataProvider referenceData, DataProvider liveData);

}
