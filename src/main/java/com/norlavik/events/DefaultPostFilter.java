package com.norlavik.events;

import com.norlavik.shared.Coordinate;

/**
 * Post filter that passes every coordinate on unchanged.
 */
public class DefaultPostFilter implements CoordinatePostFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public Coordinate filter(Coordinate coordinate) {
		return coordinate;
	}

	@Override
	public void initialize(Coordinate firstCoordinate) {
	}

}
