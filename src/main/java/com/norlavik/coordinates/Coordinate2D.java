/*
 * A two-component coordinate. Its x and y accessors read and write slots 0 and 1 of the inherited
 * array, and each constructor fixes the dimension count at 2.
 */
package com.norlavik.coordinates;

public class Coordinate2D extends CoordinateND implements PlanarCoordinate {
	private static final long serialVersionUID = -301001884011613852L;
	
	public double getX() {
		return coordinateData[0];
	}
	
	public double getY() {
		return coordinateData[1];
	}
	
	public void setX(double x) {
		coordinateData[0] = x;
	}
	
	public void setY(double y) {
		coordinateData[1] = y;
	}
	
	public Coordinate2D(double... source) {
		super(2, source);
	}
	
	public Coordinate2D() {
		super(2);
	}
	
	/**
	 * Takes the first two components of source and drops any further ones.
	 */
	public Coordinate2D(CoordinateND source) {
		super(2, source.coordinateData);
	}
	
	@Override
	public String toString() {
		return "Coordinate2D [x=" + getX() + ", y=" + getY() + "]";
	}
}
