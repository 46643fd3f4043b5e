/*
 * Runs a locating loop on its own thread, turning live scans into position estimates for
 * registered listeners. Each pass runs the subclass's runCycle hook, reloads live data, and
 * reloads reference data when an update is requested. It then prunes live networks unknown to the
 * reference data, scores the reference points, lets the decision rule pick one and passes it
 * through the post filters. Finally it publishes a LiveInfo as a "liveinfo" property change. A
 * scoring strategy and a decision rule must be set before start, and both providers are closed
 * when the loop ends.
 */
package com.norlavik.events;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.norlavik.localization.CoordinateFilter;
import com.norlavik.math.DistanceCalculator;
import com.norlavik.model.Device;
import com.norlavik.model.Network;
import com.norlavik.service.rest.batch.UnknownDataReporter;
import com.norlavik.shared.Coordinate;
import com.norlavik.wifi.WifiService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Locater extends Thread {
	private static final Logger LOG = LoggerFactory
			.getLogger(Locater.class);

	public final DataProvider referenceData;
	public final DataProvider liveData;

	protected final LocaterOptions options;

	public volatile boolean stopped = false;

	/**
	 * Starts true so the first pass loads reference data; setting it again makes the next pass
	 * reload it once.
	 */
	private AtomicBoolean updateRequested = new AtomicBoolean(true);

	protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(
			this);

	public final DistanceCalculator distanceCalculator = new DistanceCalculator();

	public static class LocaterOptions implements Configurable, Serializable {
		private static final long serialVersionUID = -2212205612977656900L;

		protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(
				this);

		public ScoringStrategy scoringStrategy;
		public List<CoordinateFilter> filters = new ArrayList<CoordinateFilter>();
		public List<CoordinatePostFilter> postFilters = new ArrayList<CoordinatePostFilter>();
		public List<Integer> invalidFloors = Lists.newArrayList();
		public DecisionRule decisionRule;
		
		public int minNetworks;

		@Override
		public String toString() {
			return "LocaterOptions ["
					+ (scoringStrategy != null ? "scoringStrat="
							+ scoringStrategy + ", " : "")
					+ (filters != null ? "filters=" + filters + ", " : "")
					+ (decisionRule != null ? "decisionRule=" + decisionRule
							: "") + "]";
		}
	}

	public Locater(LocaterOptions options, DataProvider referenceData,
			DataProvider liveData) {
		super("Locater");
		this.options = options;
		this.referenceData = referenceData;
		this.liveData = liveData;
	}

	public AtomicBoolean getUpdateRequested() {
		return updateRequested;
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	protected void resetFilters() {
		for (CoordinatePostFilter filter : options.postFilters) {
			 // Each post filter restarts from the same fixed coordinate whenever reference data is
			 // reloaded.
			 filter.initialize(new Coordinate(10000, 10000, 0));
		}
	}

	protected Coordinate applyFilters(Coordinate coordinate) {
		for (CoordinatePostFilter filter : options.postFilters) {
			// Filters run in list order, each receiving the previous one's output.
			coordinate = filter.filter(coordinate);
		}
		return coordinate;
	}

	@Override
	public void run() {
		LOG.info("Started Locater");
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		if (null == options.scoringStrategy) {
			throw new IllegalStateException("scoring strategy must be set");
		}
		ScoringStrategy.DeviceSelection deviceSelection = options.scoringStrategy
				.getDeviceSelection();
		// Without a live device, the first name from the device registry is used; an empty
		// registry yields a Device built from null.
		if (deviceSelection.getLiveDevice() == null) {
			Set<String> devices = WifiService.INSTANCE.getDeviceRegistry().getDeviceNames();
			deviceSelection
					.setLiveDevice(new Device(Iterables.getFirst(devices, null)));
		}

		if (null == options.decisionRule) {
			throw new IllegalStateException("decision rules must be set");
		}
		LiveInfo info = null;
		LOG.info("Using LocaterOptions={}", options);

		try {
			while (!stopped) {
				try {
					runCycle();
				} catch (InterruptedException ex) {
					stopped = true;
					break;
				}
				// A failed live load ends the loop, and the finally block still closes both
				// providers.
				boolean loaded = liveData.load();
				if (!loaded) {
					LOG.info("Unable to update live fingerprints data - finishing.");
					break;
				}
				// getAndSet clears the request atomically, so a request set during the reload
				// below is kept for the next pass.
				if (getUpdateRequested().getAndSet(false)) {
					try {
						waitForReferenceData();
					} catch (InterruptedException e) {
						// thread dies, so break out of the loop
						break;
					}
					resetFilters();
					referenceData.load();
				}
				liveData.scaleStatistics(1.0d);
				if (Thread.currentThread().isInterrupted()) {
					// thread dies, so break out of the loop
					stopped = true;
					break;
				}

				boolean knownNetworkFound = false;
				for (Network n : liveData.getNetworks()) {
					// At least one live network must also be known to the reference data;
					// otherwise the pass skips scoring and publishes nothing.
					if (referenceData.getNetworks().contains(n)) {
						knownNetworkFound = true;
						break;
					}
				}

				if (knownNetworkFound) {
					// Unknown live networks are removed before scoring, so only shared networks
					// contribute, and they are handed to the reporter.
					final Collection<Network> notFound = liveData
							.removeNetworks(referenceData.getNetworks());
					UnknownDataReporter.instance.sendNetworks(notFound);


					List<Coordinate> coordinates = options.scoringStrategy
							.score(referenceData, liveData);

					LOG.debug("Calculated {} coordinates", coordinates.size());
					if (coordinates.size() > 1) {
						final Map<Coordinate, Double> scoreByCoordinate = new HashMap<Coordinate, Double>(
								referenceData.getFingerprintPoints().size());
						final SortedMap<Double, Coordinate> coordinatesByScore = new TreeMap<Double, Coordinate>();

						for (Coordinate c : coordinates) {
							double score = c.score;
							scoreByCoordinate.put(c, score);
							// Equal scores share one key, so only the last coordinate with a given
							// score stays in this map; every point without a match has the same
							// fixed score.
							coordinatesByScore.put(score, c);
						}

						Coordinate coordinate = options.decisionRule
								.decide(coordinates);
						LOG.debug("Decided on point {}", coordinate);
						if (coordinate == null) {
							LOG.debug("Omitting very bad result");
							continue;
						}
						Coordinate filteredCoordinate = applyFilters(coordinate);
						// A filtered position on a listed invalid floor is replaced by the
						// unfiltered x and y, with z set to Integer.MAX_VALUE.
						if (options.invalidFloors.contains(filteredCoordinate.z)) {
							filteredCoordinate = new Coordinate(coordinate.x, coordinate.y, Integer.MAX_VALUE);
						}

						// Takes up to five leading coordinates: min(4, size - 1) + 1 gives 5 for
						// twelve coordinates and 3 for three.
						List<Coordinate> topFiveClosestCoordinates = coordinates.subList(0,
								Math.min(4, coordinates.size() - 1) + 1);
						LiveInfo oldInfo = info;
						info = new LiveInfo(filteredCoordinate, coordinate, scoreByCoordinate,
								topFiveClosestCoordinates, estimateAccuracy(filteredCoordinate, topFiveClosestCoordinates),
								coordinatesByScore);
						changeSupport.firePropertyChange("liveinfo", oldInfo, info);
						if (Thread.currentThread().isInterrupted()) {
							// thread dies, so break out of the loop
							stopped = true;
							break;
						}
					}
				}
			}
		} finally {
			referenceData.close();
			liveData.close();
		}
	}

	private int estimateAccuracy(Coordinate referencePoint,
			List<Coordinate> coordinates) {
		// The estimate is the second-largest distance from the position to the candidates, never
		// below 2000; with distances 0, 800, 1500, 2600 and 4100 it is the entry at index 3, which
		// is 2600.
		int accuracy = 2000;
		final double[] reference = new double[] { referencePoint.x,
				referencePoint.y, 0d };
		final double[] distances = new double[coordinates.size()];
		int index = 0;
		for (Coordinate c : coordinates) {
			double[] candidate = new double[] { c.x, c.y, 0d };
			// The square root is taken of the calculator's result, and z is zeroed so only x and y
			// count.
			double distance = Math.sqrt(distanceCalculator.distance(reference, candidate));
			distances[index] = distance;
			index++;
		}

		Arrays.sort(distances);

		double result;
		if (coordinates.size() - 2 >= 0) {
			result = distances[coordinates.size() - 2];
			accuracy = Math.max(2000, (int) result);
		}
		return accuracy;
	}

	protected void waitForReferenceData() throws InterruptedException {
		// Polls reset every 500 ms until it succeeds or the thread is interrupted; an interruption
		// during sleep throws, which run treats as the end of the thread.
		while (!referenceData.reset() && !Thread.currentThread().isInterrupted()) {
			Thread.sleep(500);
		}
	}

	protected abstract void runCycle() throws InterruptedException;

}
