/*
 * Ranks every reference fingerprint point by how closely its stored signal means match the current
 * live scan. For each point it walks the live fingerprints, maps each live mean through a
 * device-to-device calibration polynomial, and sums the metric's distance to the matching
 * reference mean. A fixed penalty is added for each live network the point lacks. The sum is
 * divided by the number of matched networks and square-rooted, and the resulting coordinates are
 * sorted by score for the decision rule.
 */
package com.norlavik.events;

import com.norlavik.locating.calibration.CalibrationManager;
import com.norlavik.model.Device;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Statistic;
import com.norlavik.shared.Coordinate;
import com.norlavik.util.StatisticsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistanceScorer implements ScoringStrategy {

	private static final long serialVersionUID = 3388628930962795617L;
	private static final Logger LOG = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());

	private volatile DistanceScorerOptions options = new DistanceScorerOptions();

	@Override
	public List<Coordinate> score(DataProvider referenceData,
			DataProvider liveData) {
		long t0 = System.nanoTime();
		// Read once so the whole call uses one metric even if options.metric is reassigned from
		// another thread.
		final DistanceMetric metric = options.metric;

		int countWLANMatches = 0;
		int countfppZeroMatches = 0;

		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		final Device mapDeviceOrNull = options.getMapDevice();
		for (FingerprintPoint fpPoint : referenceData.getFingerprintPoints()) {
			double score = 0;
			int countWlanMatchForPoint = 0;
			for (Fingerprint liveFP : liveData.getFingerprints()) {
				final Statistic liveStatistic = liveFP.getStatisticByDevice()
						.get(options.getLiveDevice());
				// Live fingerprints without a statistic from the selected live device are skipped
				// and add neither a distance nor the missing-value penalty.
				if (liveStatistic == null) {
					LOG.debug("liveStatistic is null");
					continue;
				}

				final Fingerprint refFPForPointOrNull = fpPoint
						.getFingerprintsByNetwork()
						.get(liveFP.getNetwork());
				if (refFPForPointOrNull != null) {
					// Checked first so the fallback get(0) below never meets an empty list; such a
					// fingerprint also adds no penalty.
					if (refFPForPointOrNull.getStatistics().isEmpty()) {
						LOG.debug("empty fingerprint found");
						continue;
					}
					Statistic refStatistic;
					// Picks the reference statistic from the configured map device. Without one,
					// it tries a fixed device name and then the fingerprint's first statistic. A
					// fingerprint without a statistic of the configured device adds nothing.
					if (mapDeviceOrNull != null) {
						refStatistic = refFPForPointOrNull
								.getStatisticByDevice().get(mapDeviceOrNull);
					} else {
						refStatistic = refFPForPointOrNull
								.getStatisticByDevice().get(
										new Device("pc:tl_wn722n"));
						// fall back to the first statistic of the reference fingerprint
						if (refStatistic == null) {
							refStatistic = refFPForPointOrNull
									.getStatistics().get(0);
						}
					}
					if (refStatistic == null) {
						continue;
					}
					// The calibration maps the live device's reading onto the reference device's
					// scale, with CalibrationManager.defaultCalibration passed as the fallback
					// argument.
					final double[] calibration = CalibrationManager.INSTANCE
							.getRawCalibration(
									liveStatistic.getDevice().getName(),
									refStatistic.getDevice().getName(),
									CalibrationManager.defaultCalibration);

					final double mean = liveStatistic.getMean();
					final double evalpoly = StatisticsUtils.evaluatePolynomial(mean,
							calibration);
					score += metric.distance(evalpoly
							, refStatistic.getMean());

					countWlanMatchForPoint++;
					countWLANMatches++;
				} else {
					// The penalty raises the sum but not countWlanMatchForPoint, so the sum is
					// divided only by the matches: distances 4 and 12 plus one missing network
					// give sqrt((4 + 12 + 20) / 2) = sqrt(18), about 4.24.
					score += options.getMissingValue();
				}
			}
			if (countWlanMatchForPoint == 0) {
				// A point that shares no network with the live scan gets this fixed, very large
				// score instead of a division by zero.
				score = 10000000000.0d;
				countfppZeroMatches++;
			} else {
				score = Math.sqrt(score / countWlanMatchForPoint);
			}
			Coordinate actCoord = fpPoint.getCoordinate();
			// A copy is scored so the reference point's own coordinate keeps its score field
			// untouched.
			Coordinate coord = new Coordinate(actCoord);
			coord.score = score;
			coordinates.add(coord);
		}

		LOG.debug("Calculated, from " + liveData.getFingerprints().size()
				+ "networks, matches:" + countWLANMatches
				+ " count-fpp-zeromatches: " + countfppZeroMatches
				+ " WLANs took " + (System.nanoTime() - t0) + " ns.");

		Collections.sort(coordinates, Coordinate.COMPARATOR_BY_SCORE);
		return coordinates;
	}

	public DistanceScorerOptions getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "["
				+ (options != null ? options : "") + "]";
	}

	public static class DistanceScorerOptions extends ScoringStrategy.DeviceSelection {

		private static final long serialVersionUID = -6502465961120256769L;

		public volatile MinkowskiDistance metric = new MinkowskiDistance();

		/**
		 * Penalty added once for each live network that a reference point has no fingerprint for.
		 */
		private volatile double missingValue = 20d;

		public double getMissingValue() {
			return missingValue;
		}

		@Override
		public String toString() {
			return (metric != null ? "distance=" + metric + ", " : "")
					+ "missingValue=" + missingValue;
		}

	}

	@Override
	public ScoringStrategy.DeviceSelection getDeviceSelection() {
		return getOptions();
	}
}
