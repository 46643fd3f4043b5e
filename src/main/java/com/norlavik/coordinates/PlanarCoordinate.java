package com.norlavik.coordinates;

/**
 * Marks two-dimensional coordinates.
 */
public interface PlanarCoordinate extends CoordinateSource {
}
