/*
 * Returns |reference - value| raised to the exponent, with no root taken; the default exponent is
 * 2. With 1.5, reference 4 and value 0 give 4^1.5 = 8.
 */
package com.norlavik.events;

/**
 * Implements the Minkowski distance metric.
 */
public class MinkowskiDistance implements DistanceMetric {
	private static final long serialVersionUID = -3451349580639761863L;
	private final double exponent;

	public MinkowskiDistance() {
		this(2);
	}

	public MinkowskiDistance(double exponent) {
		this.exponent = exponent;
	}

	@Override
	public double distance(double reference, double value) {
		double dist = Math.abs(reference - value);
		double pow = Math.pow(dist, exponent);
		return pow;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + exponent + "]";
	}

}
