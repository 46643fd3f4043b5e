package com.norlavik.model;

import java.util.List;

/**
 * A polygon on a floor, given by its zone points.
 */
public class Zone {

	/**
	 * Stored in the map by ordinal, so this order is the map format's.
	 */
	public static enum ZoneType {
		POI, Inbound, DeadZone
	}

	private Long id;
	private String name;
	private String description;
	private double speed;
	private Floor floor;
	private List<ZonePoint> zonePoints;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public Floor getFloor() {
		return floor;
	}

	public void setFloor(Floor floor) {
		this.floor = floor;
	}

	public List<ZonePoint> getZonePoints() {
		return zonePoints;
	}

	public void setZonePoints(List<ZonePoint> zonePoints) {
		this.zonePoints = zonePoints;
	}
}
