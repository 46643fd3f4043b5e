/*
 * Exposes one tiled resolution level of a map (its tile size, tile counts and total pixel size)
 * together with the mm-per-pixel value supplied by its creator, which Map uses to rank and select
 * levels. Writing and reading a Parcel use the same field order, ending with that value.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Tiles implements Parcelable {
	public static final int DEFAULT_TILE_SIZE = 256;
	public static final Parcelable.Creator<Tiles> CREATOR = new Parcelable.Creator<Tiles>() {
		@Override
		public Tiles createFromParcel(Parcel in) {
			return new Tiles(in);
		}

		@Override
		public Tiles[] newArray(int size) {
			return new Tiles[size];
		}
	};
	private com.norlavik.model.Tiles model;
	/**
	 * Not derived from the wrapped model: it is set by the constructor or read from the Parcel, so
	 * it survives a round trip unchanged.
	 */
	private double mmPerPixel = 0;

	Tiles(com.norlavik.model.Tiles model, double mmPerPixel) {
		this.model = model;
		this.mmPerPixel = mmPerPixel;
	}

	public long getId() {
		return model.getId();
	}

	public double getMmPerPixel() {
		return mmPerPixel;
	}

	public int getTileSize() {
		return model.getTileSize();
	}

	public int getSumPixHeight() {
		return model.getSumPixHeight();
	}

	public int getSumPixWidth() {
		return model.getSumPixWidth();
	}

	public int getCountHorizontalTiles() {
		return model.getCountHorizontalTiles();
	}

	public int getCountVerticalTiles() {
		return model.getCountVerticalTiles();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the private Parcel constructor: id, tile size, horizontal then
		// vertical counts, summed height then width, and finally mm-per-pixel.
		dest.writeLong(model.getId());
		dest.writeInt(model.getTileSize());
		dest.writeInt(model.getCountHorizontalTiles());
		dest.writeInt(model.getCountVerticalTiles());
		dest.writeInt(model.getSumPixHeight());
		dest.writeInt(model.getSumPixWidth());
		dest.writeDouble(mmPerPixel);
	}

	private Tiles(Parcel in) {
		model = new com.norlavik.model.Tiles();

		model.setId(in.readLong());
		model.setTileSize(in.readInt());
		model.setCountHorizontalTiles(in.readInt());
		model.setCountVerticalTiles(in.readInt());
		model.setSumPixHeight(in.readInt());
		model.setSumPixWidth(in.readInt());
		mmPerPixel = in.readDouble();
	}

}
