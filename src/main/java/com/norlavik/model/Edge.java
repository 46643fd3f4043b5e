/*
 * Holds a polyline as an id and a list of edge points. The setter stores the given list itself,
 * without copying or sorting it.
 */
package com.norlavik.model;

import java.util.List;

/**
 * A polyline given by its edge points.
 */
public class Edge {
	private Long id;
	private List<EdgePoint> edgePoints;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<EdgePoint> getEdgePoints() {
		return edgePoints;
	}

	public void setEdgePoints(List<EdgePoint> edgePoints) {
		this.edgePoints = edgePoints;
	}
}
