/*
 * Holds one graph edge: the two waypoints it joins, in order from then to, and its cost, which is
 * 0.0 until set. Nothing here adds the link to from's links, so callers do that with
 * WayPoint.addLink.
 */
package com.norlavik.model;

/**
 * A directed link between two waypoints with its cost.
 */
public class WaypointLink {
	private Long id;
	private WayPoint from;
	private WayPoint to;
	private double cost;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WayPoint getFrom() {
		return from;
	}

	public void setFrom(WayPoint from) {
		this.from = from;
	}

	public WayPoint getTo() {
		return to;
	}

	public void setTo(WayPoint to) {
		this.to = to;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}
}
