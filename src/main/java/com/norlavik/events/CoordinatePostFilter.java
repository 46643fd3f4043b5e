package com.norlavik.events;

import com.norlavik.shared.Coordinate;

import java.io.Serializable;

/**
 * Coordinate post processor.
 */
public interface CoordinatePostFilter extends Serializable {

	/**
	 * MovementDetector requires initialize before the first call.
	 */
	Coordinate filter(Coordinate coordinate);

	/**
	 * Initializes this filter with the first coordinate.
	 */
	void initialize(Coordinate firstCoordinate);

}
