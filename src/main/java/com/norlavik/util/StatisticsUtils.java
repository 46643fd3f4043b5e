/*
 * Static numeric helpers: aggregation of a statistic's measurement strengths into count, mean and
 * variance, scaling of those values, and evaluation of a polynomial of degree at most eight.
 */
package com.norlavik.util;

import com.norlavik.model.Measurement;
import com.norlavik.model.Statistic;

import java.util.Set;

import org.slf4j.LoggerFactory;

public class StatisticsUtils {

	static {
		LoggerFactory.getLogger(new Object() {
		}.getClass().getEnclosingClass());
	}

	/**
	 * Computes amount, mean and variance of the statistic's measurements and
	 * stores them in the statistic.
	 */
	public static void computeStatistics(Statistic statistic) {
		computeStatistics(statistic, 1.0);
	}
	
	/**
	 * Synchronized on the class, so concurrent calls run one at a time; an empty measurement set
	 * leaves the statistic untouched. For strengths -60 and -70 the mean is -65 and the variance
	 * is (25 + 25) / 2 = 25.
	 */
	public synchronized static void computeStatistics(Statistic statistic, final double percentile_90) {

		Set<Measurement> measurements = statistic.getMeasurements();
		if (measurements.isEmpty()) {
			return;
		}

		// aggregation of measurement statistics
		statistic.setAmount(measurements.size());

		double mean = 0d;
		for (Measurement measurement : measurements) {
			mean += measurement.getStrength().intValue();
		}
		statistic.setMean(mean / measurements.size());

		double variance = 0d;
		for (Measurement measurement : measurements) {
			variance += (statistic.getMean() - measurement.getStrength()
					.intValue())
					* (statistic.getMean() - measurement.getStrength()
							.intValue());
		}
		// Divides by n, not n - 1, giving the population variance.
		statistic.setVariance(variance / measurements.size());

		// This throw comes after amount, mean and variance have already been stored.
		if (measurements.size() > 1 && percentile_90 != 1.0) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Scales the statistic's mean by the factor and its variance by the factor squared.
	 */
	public static void scaleStatistic(Statistic statistic, double scale) {
		statistic.setMean(statistic.getMean() * scale);
		statistic.setVariance(statistic.getVariance() * scale * scale);
	}

	/**
	 * Arrays shorter than nine are copied into a zero-filled array of nine; null and nine-element
	 * arrays are returned as is, and a longer array makes arraycopy throw.
	 */
	public static double[] padCoefficients(double[] coefficients) {
		if (coefficients != null && coefficients.length != 9) {
			double[] newCoefficients = new double[9];
			System.arraycopy(coefficients, 0, newCoefficients, 0,
					coefficients.length);
			return newCoefficients;
		}
		return coefficients;
	}

	public static double evaluatePolynomial(double x, double[] coefficients) {
		// For x = 2 and coefficients {1, 2, 3}, padding gives [1, 2, 3, 0, ...], so the result is
		// 1 + 4 + 12 = 17; zero terms are skipped.
		final double[] c = padCoefficients(coefficients);
		int i = 0;
		double res = 0.0;
		res = res + c[i];
		res = res + x * c[i + 1];

		if (c[i + 2] != 0.0) {
			res = res + x * x * c[i + 2];
		}
		if (c[i + 3] != 0.0) {
			res = res + Math.pow(x, 3.0) * c[i + 3];
		}
		if (c[i + 4] != 0.0) {
			res = res + Math.pow(x, 4.0) * c[i + 4];
		}
		if (c[i + 5] != 0.0) {
			res = res + Math.pow(x, 5.0) * c[i + 5];
		}
		if (c[i + 6] != 0.0) {
			res = res + Math.pow(x, 6.0) * c[i + 6];
		}
		if (c[i + 7] != 0.0) {
			res = res + Math.pow(x, 7.0) * c[i + 7];
		}
		if (c[i + 8] != 0.0) {
			res = res + Math.pow(x, 8.0) * c[i + 8];
		}
		return res;
	}

}
