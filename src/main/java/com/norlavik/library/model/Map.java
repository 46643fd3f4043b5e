/*
 * Wraps a DefaultMap and the Tiles levels built from it, each tagged with a millimetres-per-pixel
 * value, and chooses the level that best fits a requested scale. getFittingResolution gets the
 * values sorted through getResolutionsNaturalOrder and resolves its pick through
 * findTilesByMmPerPixel.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlavik.model.DefaultMap;

import java.util.ArrayList;
import java.util.Arrays;

public class Map implements Parcelable {

	public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {
		@Override
		public Map createFromParcel(Parcel in) {
			return new Map(in);
		}

		@Override
		public Map[] newArray(int size) {
			return new Map[size];
		}
	};

	private DefaultMap model;
	private ArrayList<Tiles> tiles;

	Map(DefaultMap model) {
		this.model = model;
		tiles = new ArrayList<Tiles>();
		if (model.getTiles() != null) {
			for (com.norlavik.model.Tiles modelTile : model.getTiles().values()) {
				// Each level's mm-per-pixel is the map base value times that level's tile size,
				// e.g. base 0.5 and tile size 16 give 8.0.
				Tiles tiles = new Tiles(modelTile,
						model.getMmPerPixelBase() * modelTile.getTileSize());
				this.tiles.add(tiles);
			}
		}
	}

	public long getId() {
		return model.getId();
	}

	public int getMaxTileSize() {
		return model.getMaxTileSize();
	}

	public double getMmPerPixelBase() {
		return model.getMmPerPixelBase();
	}

	public ArrayList<Tiles> getTiles() {
		return tiles;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(model.getId());
		dest.writeInt(model.getMaxTileSize());
		dest.writeDouble(model.getMmPerPixelBase());
		dest.writeTypedList(tiles);
	}

	/**
	 * The rebuilt DefaultMap holds no tiles of its own; the tiles list and each level's stored
	 * mm-per-pixel come straight from the Parcel.
	 */
	private Map(Parcel in) {
		model = new DefaultMap();
		model.setId(in.readLong());
		model.setMaxTileSize(in.readInt());
		model.setMmPerPixelBase(in.readDouble());

		tiles = new ArrayList<Tiles>();
		in.readTypedList(tiles, Tiles.CREATOR);
	}

	/**
	 * Clamps a request below the range to the finest level, builds a fresh copy of the coarsest
	 * level for a request above it, and otherwise picks the nearer of the two neighbours, ties
	 * going to the finer one. With levels 2, 4, 8: a request of 1 gives 2, 5 gives 4 (midpoint 6),
	 * 7 gives 8, and 10 gives a copy of 8. With no levels the loop never runs and the result is
	 * null.
	 */
	public Tiles getFittingResolution(double mmPerPixel) {
		double[] mmPerPixelResoltions = getResolutionsNaturalOrder();
		for (int i = 0; i < mmPerPixelResoltions.length; i++) {
			if (i == 0 && mmPerPixel <= mmPerPixelResoltions[i]) {
				return findTilesByMmPerPixel(mmPerPixelResoltions[i]);
			}
			if (i == mmPerPixelResoltions.length - 1
					&& mmPerPixel >= mmPerPixelResoltions[i]) {
				Tiles scaledTiles = findTilesByMmPerPixel(mmPerPixelResoltions[i]);
				com.norlavik.model.Tiles usedTile = new com.norlavik.model.Tiles();
				usedTile.setCountHorizontalTiles(scaledTiles.getCountHorizontalTiles());
				usedTile.setCountVerticalTiles(scaledTiles.getCountVerticalTiles());
				usedTile.setSumPixHeight(scaledTiles.getSumPixHeight());
				usedTile.setSumPixWidth(scaledTiles.getSumPixWidth());
				usedTile.setMap(model);
				usedTile.setId(scaledTiles.getId());
				usedTile.setTileSize(scaledTiles.getTileSize());
				return new Tiles(usedTile, model.getMmPerPixelBase()*usedTile.getTileSize());
			}
			if (i < mmPerPixelResoltions.length - 1
					&& mmPerPixel >= mmPerPixelResoltions[i]
					&& mmPerPixel <= mmPerPixelResoltions[i + 1]) {

				if (mmPerPixel <= ((mmPerPixelResoltions[i] + mmPerPixelResoltions[i + 1]) / 2.0)) {
					return findTilesByMmPerPixel(mmPerPixelResoltions[i]);
				} else {
					return findTilesByMmPerPixel(mmPerPixelResoltions[i + 1]);
				}

			}
		}
		return null;
	}

	public double[] getResolutionsNaturalOrder() {
		double[] mmPerPixelResoltions = new double[tiles.size()];
		for (int i = 0; i < tiles.size(); i++) {
			mmPerPixelResoltions[i] = tiles.get(i).getMmPerPixel();
		}
		Arrays.sort(mmPerPixelResoltions);
		return mmPerPixelResoltions;
	}

	/**
	 * Matches by exact double equality, which holds because getFittingResolution passes values
	 * read from these same Tiles; the first match in list order wins.
	 */
	Tiles findTilesByMmPerPixel(double mmPerPixel) {
		Tiles[] tilesArray = tiles.toArray(new Tiles[0]);
		if (tilesArray == null || tilesArray.length < 1) {
			return null;

		}
		for (int i = 0; i < tilesArray.length; i++) {
			if (tilesArray[i] != null && mmPerPixel == tilesArray[i].getMmPerPixel()) {
				return tilesArray[i];
			}

		}
		return null;
	}

}
