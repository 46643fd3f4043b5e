/*
 * Exercises four locating steps in isolation with hand-built fixtures. DistanceScorer ranks
 * reference points against live fingerprints, and MedianDecisionRule picks a position from ranked
 * candidates. Locater's private accuracy estimate is reached by reflection, and MovementDetector's
 * smoothing is run with a bound Worker. The helpers build single-network fingerprints carrying a
 * statistic for DEVICE, and fingerprint points along the x axis.
 */
package com.norlavik.events;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import com.norlavik.Harness;
import com.norlavik.model.Device;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Network;
import com.norlavik.model.Networktype;
import com.norlavik.model.Statistic;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The rules a locating cycle rests on: scoring, decision, smoothing and the accuracy estimate. */
@RunWith(RobolectricTestRunner.class)
public class LocatingRulesTest {

	/**
	 * One device serves as both map and live device, so each statistic built here matches either
	 * lookup.
	 */
	private static final Device DEVICE = new Device("pc:tl_wn722n");

	/**
	 * Registers the statistic in both getStatistics and getStatisticByDevice and links it back to
	 * its fingerprint, so a lookup by either route finds it.
	 */
	private static Fingerprint fingerprint(long bssid, double mean) {
		Network network = new Network();
		network.setBssid(bssid);
		network.setNetworktype(Networktype.WLAN);
		Fingerprint fingerprint = new Fingerprint();
		fingerprint.setNetwork(network);
		Statistic statistic = new Statistic();
		statistic.setDevice(DEVICE);
		statistic.setMean(mean);
		statistic.setFingerprint(fingerprint);
		fingerprint.getStatistics().add(statistic);
		fingerprint.getStatisticByDevice().put(DEVICE, statistic);
		return fingerprint;
	}

	/**
	 * Places the point at (x, 0) on a new Floor and indexes its fingerprints by network. z stays
	 * 0, as the expected Coordinate(1000, 0, 0) shows.
	 */
	private static FingerprintPoint point(int x, Fingerprint... fingerprints) {
		FingerprintPoint point = new FingerprintPoint();
		point.setMapPoint(new MapPoint(x, 0));
		point.setFloor(new Floor());
		for (Fingerprint fingerprint : fingerprints)
			point.getFingerprintsByNetwork().put(fingerprint.getNetwork(), fingerprint);
		return point;
	}

	@Test
	public void scoreAveragesDistancesAndPenaltiesOverTheMatches() {
		DatabaseProvider reference = new DatabaseProvider();
		DatabaseProvider live = new DatabaseProvider();
		// Point 5000 shares no network with the live set; point 1000 shares networks 1 and 2.
		reference.fingerprintPoints.add(point(5000, fingerprint(9, -50)));
		reference.fingerprintPoints.add(point(1000, fingerprint(1, -50), fingerprint(2, -60)));
		live.fingerprints.addAll(Arrays.asList(fingerprint(1, -52), fingerprint(2, -64), fingerprint(3, -70)));
		// a reference fingerprint without a statistic of the map device is not a match
		Fingerprint otherDevice = fingerprint(1, -50);
		otherDevice.getStatisticByDevice().clear();
		reference.fingerprintPoints.add(point(3000, otherDevice));
		DistanceScorer scorer = new DistanceScorer();
		scorer.getOptions().setLiveDevice(DEVICE);
		scorer.getOptions().setMapDevice(DEVICE);
		// Returns the points ranked lowest score first.
		List<Coordinate> ranked = scorer.score(reference, live);
		// squared differences 4 and 16 and one missing network's penalty of 20, over two matches
		assertEquals(new Coordinate(1000, 0, 0), ranked.get(0));
		// The missing network's penalty enters the sum but not the count: sqrt((4 + 16 + 20) / 2)
		// = sqrt(20), about 4.472.
		assertEquals(Math.sqrt(40 / 2d), ranked.get(0).score, 1e-9);
		// points that share no network
		assertEquals(1e10, ranked.get(1).score, 0);
		assertEquals(1e10, ranked.get(2).score, 0);
	}

	/**
	 * Puts a candidate on the diagonal, so the median of x and of y is the same.
	 */
	private static Coordinate at(int xy, int z) {
		return new Coordinate(xy, xy, z);
	}

	@Test
	public void decisionIsTheMedianOfTheLeadingCandidatesOnTheirFloor() {
		// In the first case, the floor-1 candidates in order are 1000, 3000, 2000, 4000, 6000,
		// 5000 and 99000. The first six sorted have 3000 and 4000 in the middle, giving 3500, and
		// 99000 is never counted.
		MedianDecisionRule rule = new MedianDecisionRule();
		// three of the leading four are on floor 1; of its candidates the leading six count, an even
		// number, so the mean of the middle two
		assertEquals(at(3500, 1), rule.decide(Arrays.asList(at(1000, 1), at(3000, 1), at(500, 0), at(2000, 1),
				at(4000, 1), at(6000, 1), at(5000, 1), at(99000, 1))));
		// an odd number: the middle one
		assertEquals(at(200, 0), rule.decide(Arrays.asList(at(100, 0), at(300, 0), at(200, 0))));
		// A single candidate is its own median.
		assertEquals(at(7, 0), rule.decide(Arrays.asList(at(7, 0))));
	}

	@Test
	public void accuracyIsTheSecondLargestDistanceButAtLeast2000() throws Exception {
		// estimateAccuracy is private, so the test calls it through reflection. invoke boxes the
		// result, which is compared with Integer values.
		Method estimate = Locater.class.getDeclaredMethod("estimateAccuracy", Coordinate.class, List.class);
		estimate.setAccessible(true);
		// The task exists only to supply a Locater instance for the reflective call.
		Locater locater = new PollingLocatingTask(new Locater.LocaterOptions(), null, null);
		Coordinate position = at(1000, 0);
		// distances 4000 (z ignored), 0, 100, 300 and 2500
		assertEquals(2500, estimate.invoke(locater, position, Arrays.asList(new Coordinate(1000, 5000, 1), position,
				new Coordinate(1000, 1100, 0), new Coordinate(1300, 1000, 0), new Coordinate(2500, 3000, 0))));
		// Sorted distances 4000, 2500, 300, 100 and 0 make 2500 the second largest. A single
		// candidate about 11314 away (8000 on each axis) yields the lower bound of 2000.
		assertEquals(2000, estimate.invoke(locater, position, Arrays.asList(at(9000, 0))));
	}

	@Test
	public void movementDetectorSmoothsUntilMovementResetsIt() throws Exception {
		// The Worker is destroyed in finally, so its scans stop even when an assertion fails.
		Worker worker = Harness.startWorker();
		try {
			MovementDetector detector = new MovementDetector();
			// Starts the filter at the origin, so the first sample is blended with (0, 0).
			detector.initialize(at(0, 0));
			// The sample has weight 3 against weight 1 for the origin: (0 + 3·8) / 4 = 6 and (0 +
			// 3·4) / 4 = 3. The next line uses weights 2 and 3: (2·6 + 3·16) / 5 = 12.
			assertEquals(new Coordinate(6, 3, 0), detector.filter(new Coordinate(8, 4, 0)));
			// the new sample weighs 3 against the two samples so far; z is not smoothed
			assertEquals(new Coordinate(12, 6, 2), detector.filter(new Coordinate(16, 8, 2)));

			// An accelerometer reading of 9.81 on z alone is passed straight to the listener.
			// Harness.await then idles the main looper until the state counts one sample.
			detector.sensorListener.onSensorChanged(SensorEventBuilder.newBuilder()
					.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, 9.81f }).build());
			Field field = MovementDetector.class.getDeclaredField("state");
			field.setAccessible(true);
			MovementDetector.MovementState state = (MovementDetector.MovementState) field.get(detector);
			Harness.await(() -> state.sampleCount == 1);
			// After the movement sample, the weights start over at 1 and 3: (12 + 3·16) / 4 = 15
			// and (6 + 3·10) / 4 = 9, with z still unsmoothed.
			assertEquals(new Coordinate(15, 9, 2), detector.filter(new Coordinate(16, 10, 2)));
		} finally {
			worker.onDestroy();
		}
	}
}
