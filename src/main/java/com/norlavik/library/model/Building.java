/*
 * Adapts a com.norlavik.model.Building into a Parcelable view that hands out its identity,
 * geographic origin and rotation from the wrapped model, and owns a list of Floor wrappers built
 * once at construction. The public constructor converts and sorts the model's floors.
 * writeToParcel writes model fields, floors and file paths in a fixed order, and the private
 * constructor reads them back in that same order into a fresh model, so the two must change
 * together.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Building implements Parcelable {
	private com.norlavik.model.Building model;
	private ArrayList<Floor> floors;
	private File indoorsMapFile;
	private File auxFile;

	public static final Parcelable.Creator<Building> CREATOR = new Parcelable.Creator<Building>() {
		@Override
		public Building createFromParcel(Parcel in) {
			return new Building(in);
		}

		@Override
		public Building[] newArray(int size) {
			return new Building[size];
		}
	};

	public Building(com.norlavik.model.Building model, File indoorsMapFile, File auxFile) {
		this.model = model;
		this.indoorsMapFile = indoorsMapFile;
		this.auxFile = auxFile;

		floors = new ArrayList<Floor>();

		// With no floor map the list stays empty rather than null, so getFloors and the lookups
		// below never meet a null list.
		if (model.getFloors() != null) {
			for (com.norlavik.model.Floor modelFloor : model.getFloors().values()) {
				Floor floor = new Floor(modelFloor);
				floors.add(floor);
			}

			// Floor.compareTo subtracts this floor's level from the other's, so the list ends up
			// highest level first, e.g. levels 0, 2, -1 become 2, 0, -1.
			Collections.sort(floors);
		}
	}

	public File getIndoorsMapFile() {
		return indoorsMapFile;
	}

	public long getId() {
		return model.getId();
	}

	public String getName() {
		return model.getName();
	}

	public int getLonOrigin() {
		return model.getLonOrigin();
	}

	public int getLatOrigin() {
		return model.getLatOrigin();
	}

	public float getRotation() {
		return model.getRotation();
	}

	public String getDescription() {
		return model.getDescription();
	}

	public java.util.ArrayList<Floor> getFloors() {
		return floors;
	}

	/**
	 * Linear scan that returns the first floor with a matching id, or null when none matches;
	 * getFloorByLevel works the same way by level.
	 */
	public Floor getFloorById(long id) {
		for (Floor floor : getFloors()) {
			if (floor.getId() == id) {
				return floor;
			}
		}
		return null;
	}

	public Floor getFloorByLevel(int level) {
		for (Floor floor : getFloors()) {
			if (floor.getLevel() == level) {
				return floor;
			}
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(model.getId());
		dest.writeString(model.getName());
		dest.writeString(model.getDescription());
		// Origins and rotation go through writeValue as boxed values, so the reader must use
		// readValue with matching Integer and Float casts in this same order.
		dest.writeValue(model.getLatOrigin());
		dest.writeValue(model.getLonOrigin());
		dest.writeValue(model.getRotation());
		dest.writeTypedList(floors);
		// A missing file is written as a null string, and the reader turns a null or empty path
		// back into a null field.
		dest.writeString(indoorsMapFile != null ? indoorsMapFile.getAbsolutePath() : null);
		dest.writeString(auxFile != null ? auxFile.getAbsolutePath() : null);
	}

	private Building(Parcel in) {
		model = new com.norlavik.model.Building();
		model.setId(in.readLong());
		model.setName(in.readString());
		model.setDescription(in.readString());
		model.setLatOrigin((Integer) in.readValue(Integer.class.getClassLoader()));
		model.setLonOrigin((Integer) in.readValue(Integer.class.getClassLoader()));
		model.setRotation((Float) in.readValue(Float.class.getClassLoader()));

		floors = new ArrayList<Floor>();
		in.readTypedList(floors, Floor.CREATOR);

		String indoorsMapFilePath = in.readString();
		if (null != indoorsMapFilePath && indoorsMapFilePath.length() > 0) {
			indoorsMapFile = new File(indoorsMapFilePath);
		}

		String auxPath = in.readString();
		if (null != auxPath && auxPath.length() > 0) {
			auxFile = new File(auxPath);
		}
	}
}
