/*
 * Turns a com.norlavik.model.Zone into a polygon of Coordinates on its floor's level and answers
 * whether a position falls inside it. The public constructor copies each zone point's x and y,
 * with the floor level as z. containsPosition rejects positions on other levels and hands the
 * corners to PolygonTester. The Parcel methods flatten the corners into two int arrays and rebuild
 * them with the stored level.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlavik.model.ZonePoint;
import com.norlavik.service.PolygonTester;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;

public class Zone implements Parcelable {
	private com.norlavik.model.Zone model;
	private ArrayList<Coordinate> zonePoints = new ArrayList<Coordinate>();
	public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
		@Override
		public Zone createFromParcel(Parcel in) {
			return new Zone(in);
		}

		@Override
		public Zone[] newArray(int size) {
			return new Zone[size];
		}
	};

	public Zone(com.norlavik.model.Zone model) {
		this.model = model;
		// A null zone point list or a null floor on the model throws NullPointerException here.
		for (ZonePoint zonePoint : model.getZonePoints()) {
			Coordinate coord = new Coordinate(zonePoint.getMapPoint().getX(),
					zonePoint.getMapPoint().getY(), model.getFloor().getLevel());
			zonePoints.add(coord);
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
	 * Returns the id of the floor this zone lies on.
	 */
	public long getFloorId() {
		return model.getFloor().getId();
	}

    /**
     * Returns the level of the floor this zone lies on.
     */
	public int getFloorLevel() {
		return model.getFloor().getLevel();
	}

    /**
     * Returns the zone points that are used to define the polygon's corrner
     */
	public ArrayList<Coordinate> getZonePoints() {
		return zonePoints;
	}

	/**
	 * Checks if a position is within the zone
	 * @param position 
	 * @return Returns true if the position is inside the zone, false otherwise
	 */
	public boolean containsPosition(Coordinate position) {
		if (zonePoints != null) {

			// A position on another floor level counts as outside even when its x and y fall
			// within the outline.
			if (getFloorLevel() != position.z) {

				return false;
			}
			// PolygonTester takes parallel x and y arrays plus a corner count, so the corners are
			// split in list order.
			int[] xs = new int[getZonePoints().size()];
			int[] ys = new int[getZonePoints().size()];

			int i = 0;
			for (Coordinate coordinate : getZonePoints()) {
				xs[i] = coordinate.x;
				ys[i] = coordinate.y;
				i++;
			}

			PolygonTester polygon = new PolygonTester(xs, ys, xs.length);
			return polygon.contains(position.x, position.y);

		} else {
			return false;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
		dest.writeString(getName());
		dest.writeString(getDescription());
		dest.writeLong(getFloorId());
		dest.writeInt(getFloorLevel());
		int[] xs = new int[zonePoints.size()];
		int[] ys = new int[zonePoints.size()];
		for (int i = 0; i < zonePoints.size(); i++) {
			xs[i] = zonePoints.get(i).x;
			ys[i] = zonePoints.get(i).y;
		}
		dest.writeIntArray(xs);
		dest.writeIntArray(ys);

	}

	private Zone(Parcel in) {
		model = new com.norlavik.model.Zone();
		model.setId(in.readLong());
		model.setName(in.readString());
		model.setDescription(in.readString());
		// Only the floor's id and level travel through the Parcel, so the rebuilt zone carries a
		// floor stub with just those two fields.
		com.norlavik.model.Floor floor = new com.norlavik.model.Floor();
		floor.setId(in.readLong());
		floor.setLevel(in.readInt());
		model.setFloor(floor);
		int[] xs = in.createIntArray();
		int[] ys = in.createIntArray();
		// xs and ys were written from the same list, so their lengths match; each corner gets the
		// stored level as z.
		for (int i = 0; i < xs.length; i++) {
			zonePoints.add(new Coordinate(xs[i], ys[i], floor.getLevel()));
		}

	}

}
