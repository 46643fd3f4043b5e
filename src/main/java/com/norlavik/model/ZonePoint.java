package com.norlavik.model;

/**
 * A corner point; sortOrder is its place as stored in the map.
 */
public class ZonePoint {
	private Long id;
	private int sortOrder;
	private MapPoint mapPoint;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public MapPoint getMapPoint() {
		return mapPoint;
	}

	public void setMapPoint(MapPoint mapPoint) {
		this.mapPoint = mapPoint;
	}
}
