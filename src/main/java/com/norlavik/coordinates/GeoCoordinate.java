/*
 * A three-component geographic coordinate that holds latitude, longitude and altitude in slots 0,
 * 1 and 2. The E6 accessors convert between the stored value and integer millionths by multiplying
 * by 1e-6 or 1e6.
 */
package com.norlavik.coordinates;

public class GeoCoordinate extends CoordinateND {
	private static final long serialVersionUID = -652892848368761913L;

	public GeoCoordinate() {
		super(3);
	}
	
	public GeoCoordinate(double... source) {
		super(3, source);
	}
	
	/**
	 * The E6 inputs are scaled down to units, e.g. latE6 = 52520000 stores 52.52, while altitude
	 * is kept as given.
	 */
	public GeoCoordinate(int latE6, int lngE6, double alt) {
		super(3, new double[]{latE6 * 1e-6, lngE6 * 1e-6, alt});
	}
	
	/**
	 * Copies the first three components of source and drops any further ones.
	 */
	public GeoCoordinate(CoordinateND source) {
		this(source.coordinateData);
	}

	public double getLatitude() {
		return coordinateData[0];
	}
	
	public int getLatitudeE6() {
		// Rounded, so a product a hair below a whole number keeps its unit.
		return (int)Math.round(coordinateData[0] * 1e6);
	}

	public void setLatitude(double latitude) {
		this.coordinateData[0] = latitude;
	}
	
	public void setLatitudeE6(int latitudeE6) {
		// No rounding is done here, so the stored double may differ from the exact decimal by
		// floating-point error.
		this.coordinateData[0] = latitudeE6 * 1e-6;
	}

	public double getLongitude() {
		return coordinateData[1];
	}
	
	/**
	 * Rounded as getLatitudeE6.
	 */
	public int getLongitudeE6() {
		return (int)Math.round(coordinateData[1] * 1e6);
	}

	public void setLongitude(double longitude) {
		this.coordinateData[1] = longitude;
	}
	
	public void setLongitudeE6(int longitudeE6) {
		this.coordinateData[1] = longitudeE6 * 1e-6;
	}

	public double getAltitude() {
		return coordinateData[2];
	}

	public void setAltitude(double altitude) {
		this.coordinateData[2] = altitude;
	}
	
	@Override
	public String toString() {
		return "GeoCoordinate [latitude, longitude, altitude = ("+getLatitude()+", "+getLongitude()+", "+getAltitude()+")]";
	}
}
