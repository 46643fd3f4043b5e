package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Floor represents an actual floor within a Building and is identified by its level.
 */
public class Floor implements Parcelable, Comparable<Floor> {
	private com.norlavik.model.Floor model;
	private Map defaultMap;

	public static final Parcelable.Creator<Floor> CREATOR = new Parcelable.Creator<Floor>() {
		@Override
		public Floor createFromParcel(Parcel in) {
			return new Floor(in);
		}

		@Override
		public Floor[] newArray(int size) {
			return new Floor[size];
		}
	};

	/**
	 * defaultMap stays null when the model has no default map.
	 */
	Floor(com.norlavik.model.Floor model) {
		this.model = model;

		if (model.getDefaultMap() != null) {
			defaultMap = new Map(model.getDefaultMap());
		}
	}

	public long getId() {
		return model.getId();
	}

	public String getName() {
		return model.getName();
	}

	public String getDescription() {
		return model.getDescription();
	}

    /**
     * Returns the length of the floor in millimeters
     */
	public int getMmLenght() {
		return model.getMmHeight();
	}

    /**
     * Returns the width of the floor in millimeters
     */
	public int getMmWidth() {
		return model.getMmWidth();
	}

    /**
     * Returns the floor level relative to ground (e.g. -1 for basement, 0 for ground level)
     */
	public int getLevel() {
		return model.getLevel();
	}

    /**
     * Returns an offset of the floor rectangle origin (top left corner) related to the buildings coordinate system in millimeters
     */
	public int getMmLeftOffset() {
		return model.getMmLeftOrigin();
	}

    /**
     * Returns an offset of the floor rectangle origin (top left corner) related to the buildings coordinate system in millimeters
     */
	public int getMmTopOffset() {
		return model.getMmTopOrigin();
	}

	public Map getDefaultMap() {
		return defaultMap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must match the Parcel constructor field for field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(model.getId());
		dest.writeString(model.getName());
		dest.writeString(model.getDescription());
		dest.writeInt(model.getLevel());
		dest.writeInt(model.getMmHeight());
		dest.writeInt(model.getMmWidth());
		dest.writeInt(model.getMmLeftOrigin());
		dest.writeInt(model.getMmTopOrigin());
		// A null map is written as null and read back as null.
		dest.writeParcelable(defaultMap, flags);
	}

	/**
	 * The rebuilt model holds only the fields that writeToParcel wrote.
	 */
	private Floor(Parcel in) {
		model = new com.norlavik.model.Floor();
		model.setId(in.readLong());
		model.setName(in.readString());
		model.setDescription(in.readString());
		model.setLevel(in.readInt());
		model.setMmHeight(in.readInt());
		model.setMmWidth(in.readInt());
		model.setMmLeftOrigin(in.readInt());
		model.setMmTopOrigin(in.readInt());
		defaultMap = in.readParcelable(Map.class.getClassLoader());
	}

	/**
	 * Sorts descending by level: a floor at level 2 comes before level 0, which comes before level
	 * -1.
	 */
	@Override
	public int compareTo(Floor another) {
		return another.getLevel() - model.getLevel();
	}
}
