/*
 * Holds three settings for an evaluation run (a candidate spread, a floor-change interval and a
 * building) as a mutable object that can be passed between Android components as a Parcelable.
 * Each setter returns the same instance, so calls can be chained. writeToParcel and the private
 * parcel constructor form a matched pair: both handle the two ints first and the building last,
 * and their order must stay the same.
 */
package com.norlavik.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlavik.library.model.Building;

public final class EvaluationParameters implements Parcelable {
    /**
     * These defaults, 2000 and 10000, stay in effect for an instance made with the public
     * constructor until a setter replaces them.
     */
    int candidateSpread = 2000;
    int floorchangeInterval = 10000;
    Building building;

    public int getCandidateSpread() {
        return this.candidateSpread;
    }

    public EvaluationParameters setCandidateSpread(int candidateSpread) {
        this.candidateSpread = candidateSpread;
        return this;
    }

    public int getFloorchangeInterval() {
        return this.floorchangeInterval;
    }

    public EvaluationParameters setFloorchangeInterval(int floorchangeInterval) {
        this.floorchangeInterval = floorchangeInterval;
        return this;
    }

    public EvaluationParameters setBuilding(Building building) {
        this.building = building;
        return this;
    }

    public Building getBuilding() {
        return this.building;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.candidateSpread);
        parcel.writeInt(this.floorchangeInterval);
        // Building must itself be Parcelable; its flags are passed through unchanged.
        parcel.writeParcelable(this.building, flags);
    }

    public EvaluationParameters() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; swapping the two readInt calls
     * would silently exchange the values.
     */
    private EvaluationParameters(Parcel parcel) {
        this.candidateSpread = parcel.readInt();
        this.floorchangeInterval = parcel.readInt();
        // Building's own class loader is supplied so the parcel can find that class when it
        // recreates the object.
        this.building = parcel.readParcelable(Building.class.getClassLoader());
    }

    public static final Creator<EvaluationParameters> CREATOR = new Creator<EvaluationParameters>() {
        public EvaluationParameters createFromParcel(Parcel parcel) {
            return new EvaluationParameters(parcel);
        }

        public EvaluationParameters[] newArray(int size) {
            return new EvaluationParameters[size];
        }
    };
}
