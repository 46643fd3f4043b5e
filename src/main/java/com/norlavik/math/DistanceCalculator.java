package com.norlavik.math;

/**
 * Squared Euclidean distance; callers take the square root themselves.
 */
public class DistanceCalculator {

	public double distance(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			double d = a[i] - b[i];
			sum += d * d;
		}
		return sum;
	}

}
