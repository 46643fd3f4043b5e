/*
 * Describes one tile set of a floor map: the tile edge length in pixels, the tile counts across
 * and down, the total pixel width and height, and a link back to the owning DefaultMap.
 */
package com.norlavik.model;

/**
 * One tile set of a map: tileSize is the tile edge in pixels, the sums are the whole image.
 */
public class Tiles {
	private Long id;
	private int countHorizontalTiles;
	private int countVerticalTiles;
	private int sumPixHeight;
	private int sumPixWidth;
	private int tileSize;
	/**
	 * Null until DefaultMap.prepareTiles runs on the owning map, which sets this link on each of
	 * its tile sets.
	 */
	private DefaultMap map;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getCountHorizontalTiles() {
		return countHorizontalTiles;
	}

	public void setCountHorizontalTiles(int countHorizontalTiles) {
		this.countHorizontalTiles = countHorizontalTiles;
	}

	public int getCountVerticalTiles() {
		return countVerticalTiles;
	}

	public void setCountVerticalTiles(int countVerticalTiles) {
		this.countVerticalTiles = countVerticalTiles;
	}

	public int getSumPixHeight() {
		return sumPixHeight;
	}

	public void setSumPixHeight(int sumPixHeight) {
		this.sumPixHeight = sumPixHeight;
	}

	public int getSumPixWidth() {
		return sumPixWidth;
	}

	public void setSumPixWidth(int sumPixWidth) {
		this.sumPixWidth = sumPixWidth;
	}

	public int getTileSize() {
		return tileSize;
	}

	public void setTileSize(int tileSize) {
		this.tileSize = tileSize;
	}

	public DefaultMap getMap() {
		return map;
	}

	public void setMap(DefaultMap map) {
		this.map = map;
	}
}
