/*
 * Holds one graph node's id, map position and floor, and keeps its outgoing links in a list that
 * starts empty and has no setter, so getLinks never returns null. getLinks hands out the live
 * list, so changes made through it change this waypoint's links.
 */
package com.norlavik.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the routing graph, with the links that leave it.
 */
public class WayPoint {
	private Long id;
	private MapPoint mapPoint;
	private Floor floor;
	private List<WaypointLink> links = new ArrayList<WaypointLink>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public MapPoint getMapPoint() {
		return mapPoint;
	}

	public void setMapPoint(MapPoint mapPoint) {
		this.mapPoint = mapPoint;
	}

	public Floor getFloor() {
		return floor;
	}

	public void setFloor(Floor floor) {
		this.floor = floor;
	}

	public List<WaypointLink> getLinks() {
		return links;
	}

	/**
	 * Appends without checking for duplicates or that the link's from is this waypoint.
	 */
	public void addLink(WaypointLink link) {
		links.add(link);
	}
}
