/*
 * Identifies one map tile by map file path, floor level, tile size, row and column, and moves
 * between processes as a Parcelable. The public constructor copies these values out of a Building,
 * Floor and Tiles, so the key holds no reference to them. equals and hashCode cover all five
 * fields and treat a null map file as a value of its own, so keys still work in hash maps after a
 * parcel round trip.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Names one map tile: the map file, the floor level, the tile size of the tile set and the tile's
 * row and column. Equal keys name the same tile, so keys index the tile caches.
 */
public class TileKey implements Parcelable {
	private final File indoorsMapFile;
	private final int floorLevel;
	private final int tileSize;
	private final int row;
	private final int col;

	public static final Parcelable.Creator<TileKey> CREATOR = new Parcelable.Creator<TileKey>() {
		@Override
		public TileKey createFromParcel(Parcel in) {
			return new TileKey(in);
		}

		@Override
		public TileKey[] newArray(int size) {
			return new TileKey[size];
		}
	};

	public TileKey(Building building, Floor floor, Tiles tiles, int row, int col) {
		this.indoorsMapFile = building.getIndoorsMapFile();
		this.floorLevel = floor.getLevel();
		this.tileSize = tiles.getTileSize();
		this.row = row;
		this.col = col;
	}

	private TileKey(Parcel in) {
		String path = in.readString();
		// A null string comes back when writeToParcel wrote a null file, which keeps the null
		// through the round trip.
		indoorsMapFile = path != null ? new File(path) : null;
		floorLevel = in.readInt();
		tileSize = in.readInt();
		row = in.readInt();
		col = in.readInt();
	}

	public File getIndoorsMapFile() {
		return indoorsMapFile;
	}

	public int getFloorLevel() {
		return floorLevel;
	}

	public int getTileSize() {
		return tileSize;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TileKey)) {
			return false;
		}
		TileKey other = (TileKey) o;
		return floorLevel == other.floorLevel && tileSize == other.tileSize && row == other.row && col == other.col
				&& (indoorsMapFile == null ? other.indoorsMapFile == null : indoorsMapFile.equals(other.indoorsMapFile));
	}

	@Override
	public int hashCode() {
		// For a null file, level 1, size 256, row 2 and column 3, the steps give 0, 1, 287, 8899
		// and 275872.
		int result = indoorsMapFile != null ? indoorsMapFile.hashCode() : 0;
		result = 31 * result + floorLevel;
		result = 31 * result + tileSize;
		result = 31 * result + row;
		return 31 * result + col;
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
		dest.writeString(indoorsMapFile != null ? indoorsMapFile.getAbsolutePath() : null);
		dest.writeInt(floorLevel);
		dest.writeInt(tileSize);
		dest.writeInt(row);
		dest.writeInt(col);
	}
}
