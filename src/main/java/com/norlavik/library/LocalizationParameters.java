/*
 * Carries four millisecond intervals for locating, with defaults of 5000 for position updates and
 * tracking, 60000 for batch pushes and 3000 for position calculation. The setters store the value
 * as given and return this, so new
 * LocalizationParameters().setTrackingInterval(2000).setBatchPushInterval(30000) yields one object
 * with both changes. The class is Parcelable so it can travel inside a Bundle or Message.
 * writeToParcel and the private Parcel constructor must use the same field order, and CREATOR is
 * what Android uses to rebuild the object.
 */
package com.norlavik.library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Intervals in milliseconds that the service applies when a building is located. The defaults
 * are the values the service starts with; setters return this so calls can be chained.
 */
public final class LocalizationParameters implements Parcelable {
    private int positionUpdateInterval = 5000;
    private int trackingInterval = 5000;
    private int batchPushInterval = 60000;
    private int positionCalculationInterval = 3000;

    public int getPositionUpdateInterval() {
        return positionUpdateInterval;
    }

    public LocalizationParameters setPositionUpdateInterval(int positionUpdateInterval) {
        this.positionUpdateInterval = positionUpdateInterval;
        return this;
    }

    public int getTrackingInterval() {
        return trackingInterval;
    }

    public LocalizationParameters setTrackingInterval(int trackingInterval) {
        this.trackingInterval = trackingInterval;
        return this;
    }

    public int getBatchPushInterval() {
        return batchPushInterval;
    }

    public LocalizationParameters setBatchPushInterval(int batchPushInterval) {
        this.batchPushInterval = batchPushInterval;
        return this;
    }

    public int getPositionCalculationInterval() {
        return positionCalculationInterval;
    }

    public LocalizationParameters setPositionCalculationInterval(int positionCalculationInterval) {
        this.positionCalculationInterval = positionCalculationInterval;
        return this;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the four ints in a fixed order. A new field must be added here and in the Parcel
     * constructor at the same position, or every later value is read into the wrong field.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(positionUpdateInterval);
        parcel.writeInt(trackingInterval);
        parcel.writeInt(batchPushInterval);
        parcel.writeInt(positionCalculationInterval);
    }

    public LocalizationParameters() {
    }

    private LocalizationParameters(Parcel parcel) {
        positionUpdateInterval = parcel.readInt();
        trackingInterval = parcel.readInt();
        batchPushInterval = parcel.readInt();
        positionCalculationInterval = parcel.readInt();
    }

    public static final Creator<LocalizationParameters> CREATOR = new Creator<LocalizationParameters>() {
        public LocalizationParameters createFromParcel(Parcel parcel) {
            return new LocalizationParameters(parcel);
        }

        public LocalizationParameters[] newArray(int size) {
            return new LocalizationParameters[size];
        }
    };
}
