/*
 * Carries a single calibration string, settable after construction, across Android Parcels:
 * writeToParcel writes only that string and the private Parcel constructor reads it back, so any
 * field added later must be written and read in the same order.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DebugInfo implements Parcelable {

	public String getCalibrationData() {
		return calibrationData;
	}

	public void setCalibrationData(String calibrationData) {
		this.calibrationData = calibrationData;
	}

	private String calibrationData;

	public DebugInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(calibrationData);

	}


	public static final Creator<DebugInfo> CREATOR = new Creator<DebugInfo>() {

		@Override
		public DebugInfo createFromParcel(Parcel parcel) {
			return new DebugInfo(parcel);
		}

		@Override
		public DebugInfo[] newArray(int i) {
			return new DebugInfo[i];
		}
	};

	private DebugInfo(Parcel parcel) {
		this.calibrationData = parcel.readString();
	}
}
