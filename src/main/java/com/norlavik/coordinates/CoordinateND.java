package com.norlavik.coordinates;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class CoordinateND implements CoordinateSource {
	private static final long serialVersionUID = -5520444229248296327L;
	/**
	 * The length fixes the dimension count. setCoordinateData copies into this length and never
	 * changes it.
	 */
	protected double[] coordinateData;
	
	/**
	 * Returns the internal array itself, not a copy. Writes through it change this coordinate and
	 * its hashCode, so avoid that while it is used as a hash key.
	 */
	@Override
	public double[] getCoordinateData() {
		return coordinateData;
	}
	
	/**
	 * Keeps this coordinate's current dimension count. Entries of the argument past that count are
	 * dropped.
	 */
	public void setCoordinateData(double[] coordinateData) {
		initFromArray(this.getNDimensions(), coordinateData);
	}
	
	/**
	 * Copying a three-dimensional source into a Coordinate2D keeps only its first two values.
	 */
	public void copyCoordinateData(CoordinateSource source) {
		this.setCoordinateData(source.getCoordinateData());
	}
	
	/**
	 * @return The number of dimensions of the coordinate represented
	 */
	public int getNDimensions() {
		return coordinateData.length;
	}
	
	/**
	 * Gets the specified component of the coordinate represented. 
	 * 
	 * @param i The component to get.
	 * @return The value of the component. 
	 */
	public double getComponent(int i) {
		Preconditions.checkElementIndex(i, coordinateData.length, 
				"Trying to get component "+i+" which is out of range [0,"+coordinateData.length+"]");
		return coordinateData[i];
	}
	
	/**
	 * Sets the specified component of the coordinate represented.
	 * 
	 * @param i Index of the component.
	 * @param val Value of the component.
	 */
	public void setComponent(int i, double val) {
		Preconditions.checkElementIndex(i, coordinateData.length, 
				"Trying to set component "+i+" which is out of range [0,"+coordinateData.length+"]");
		coordinateData[i] = val;
	}
	
	/**
	 * Creates a new coordinate with the specified number of dimensions which is initialized with zeroes in all components.
	 * 
	 * @param n The number of dimensions.
	 */
	public CoordinateND(int n) {
		Preconditions.checkArgument(n > 0, "Number of dimensions %s is not > 0", n);
		coordinateData = new double[n];
	}
	
	/**
	 * @param source Array of coordinate components. For each entry new values are appended to the resulting coordinate.
	 * For example <code>CoordinateND(1.0, 2.0, 3.0)</code> results in a three-dimensional coordinate with 
	 * the first component set to 1.0, the second to 2.0 and the third to 3.0.
	 */
	public CoordinateND(double... source) {
		initFromArray(source.length, source);
	}
	
	/**
	 * Does a deep copy from another Coordinate
	 * @param source
	 */
	public CoordinateND(CoordinateND source) {
		// Arrays.copyOf gives this object its own array, so later writes to source do not reach
		// it.
		initFromArray(source.getNDimensions(), source.coordinateData);
	}
	
	/**
	 * Constructs a new CoordinateND object from a given set of coordinate components. 
	 * 
	 * @param n Number of dimensions of the resulting object.
	 * @param source Array to copy from.
	 */
	protected CoordinateND(int n, double... source) {
		initFromArray(n, source);
	}
	
	/**
	 * Leaves coordinateData null, which toString tolerates.
	 */
	private CoordinateND() {
		
	}
	
	/**
	 * Always copies, so the caller's array is never shared. Entries past n are ignored.
	 */
	protected void initFromArray(int n, double... source) {
		Preconditions.checkArgument(n > 0, "Number of dimensions %s is not > 0", n);
		Preconditions.checkPositionIndex(n-1, source.length, "Source is coordinateData of size " + source.length + " -  must have at least " + n + " entries");
		coordinateData = Arrays.copyOf(source, n);
	}
	
	@Override
	public int hashCode() {
		// Depends only on array contents, matching equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(coordinateData);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: a Coordinate2D and a CoordinateND with equal values are not equal.
		if (getClass() != obj.getClass())
			return false;
		CoordinateND other = (CoordinateND) obj;
		if (!Arrays.equals(coordinateData, other.coordinateData))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CoordinateND ["
				+ (coordinateData != null ? "coordinateData="
						+ Arrays.toString(coordinateData) : "") + "]";
	}
}
