package com.norlavik.model;

/**
 * A point on a floor in millimetres.
 */
public class MapPoint {
	private int x;
	private int y;

	public MapPoint() {
	}

	public MapPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
