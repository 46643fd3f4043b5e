package com.norlavik.model;

import java.util.Map;

/**
 * The map of a floor. Its tile sets are keyed by tile size.
 */
public class DefaultMap {
	private Long id;
	private int maxTileSize;
	private double mmPerPixelBase;
	private Map<Integer, Tiles> tiles;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getMaxTileSize() {
		return maxTileSize;
	}

	public void setMaxTileSize(int maxTileSize) {
		this.maxTileSize = maxTileSize;
	}

	public double getMmPerPixelBase() {
		return mmPerPixelBase;
	}

	public void setMmPerPixelBase(double mmPerPixelBase) {
		this.mmPerPixelBase = mmPerPixelBase;
	}

	public Map<Integer, Tiles> getTiles() {
		return tiles;
	}

	public void setTiles(Map<Integer, Tiles> tiles) {
		this.tiles = tiles;
	}

	/**
	 * Links every tile set back to this map.
	 */
	public void prepareTiles() {
		for (Tiles tile : tiles.values()) {
			tile.setMap(this);
		}
	}
}
