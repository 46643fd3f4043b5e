package com.norlavik.model;

/**
 * An edge that stands on a floor.
 */
public class Wall extends Edge {
	private Floor floor;

	public Floor getFloor() {
		return floor;
	}

	public void setFloor(Floor floor) {
		this.floor = floor;
	}
}
