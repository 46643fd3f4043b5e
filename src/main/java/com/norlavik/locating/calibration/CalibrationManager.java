package com.norlavik.locating.calibration;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.ListenableFuture;
import com.norlavik.model.Calibration;
import com.norlavik.service.rest.batch.UnknownDataReporter;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds device calibrations in memory, backed by a disk cache and a remote
 * fetcher.
 */
public enum CalibrationManager {

	/** Single instance. */
	INSTANCE;

	private static Logger logger = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());

	/**
	 * Nine-value rows. identityMatrix is returned when source equals target; defaultCalibration is
	 * used when no fallback is passed.
	 */
	public static final double[] identityMatrix = new double[] { 0, 1, 0, 0, 0, 0, 0, 0, 0 };
	public static final double[] defaultCalibration = new double[] { 6, 1, 0, 0, 0, 0, 0, 0, 0 };
	private final Table<String, String, double[]> calibrationTable;
	private volatile CalibrationFetcher calibrationFetcher;
	private volatile CalibrationStore diskCache;
	private volatile UnknownDataReporter batchFetcher;

	/**
	 * multiHopRequested is never reset, so each instance starts at most one async fetch.
	 */
	private boolean multiHopRequested;
	private ListenableFuture<Calibration[]> pendingFetch;

	private CalibrationManager() {
		calibrationTable = HashBasedTable.create();
	}

	/**
	 * Reloads our main memory table of calibrations.
	 *
	 * @param srcDevice
	 *            Measurements source. May be <code>null</code>.
	 * @param tgtDevice
	 *            Measurements target. May be <code>null</code>.
	 * @return Calibration array
	 */
	public Calibration[] fetchCalibrations(final String srcDevice, final String tgtDevice) {
		Preconditions.checkNotNull(diskCache, "diskCache must be set!");
		Preconditions.checkNotNull(calibrationFetcher, "calibrationRestFetcher must be set!");

		Calibration[] calibrations = calibrationFetcher.fetchCalibrations(srcDevice, tgtDevice);
		synchronized (diskCache) {
			// Fetched calibrations go to disk first. In memory, only pairs already in the table
			// are updated; other pairs are loaded later from disk by lookupCached.
			diskCache.saveCalibrations(calibrations);
		}

		synchronized (calibrationTable) {
			for (Table.Cell<String, String, double[]> cell : calibrationTable.cellSet()) {
				for (Calibration calibration : calibrations) {
					if (cell.getColumnKey().equals(calibration.getDevice().getName()) && cell.getRowKey().equals(calibration.getFromDevice().getName())) {
						calibrationTable.put(calibration.getFromDevice().getName(), calibration.getDevice().getName(), calibration.getRawCalibration());
					}
				}
			}
		}

		return calibrations;
	}

	/**
	 * Note: This method does I/O and may require considerable time to execute.
	 *
	 * @return The row from the calibration matrix where <code>1.</code> for
	 *         fDevice maps to <code>x_tDevice... </code><code>1.</code>
	 */
	public double[] getRawCalibration(String srcDevice, String tgtDevice, double[] fallback) {
		Preconditions.checkNotNull(srcDevice);
		Preconditions.checkNotNull(tgtDevice);

		if (fallback == null) {
			fallback = defaultCalibration;
		}

		// result is taken before the pending fetch is consumed, so a completed fetch only affects
		// later calls.
		double[] result = lookupCached(srcDevice, tgtDevice);

		// Read once, as another lookup may consume the fetch and clear the field meanwhile.
		final ListenableFuture<Calibration[]> fetch = pendingFetch;
		if (fetch != null && fetch.isDone()) {
			Calibration[] fetchResult = null;
			try {
				fetchResult = fetch.get();

				// The row is stored under the pair it was fetched for, not the pair looked up now.
				if (fetchResult.length > 0) {
					synchronized (calibrationTable) {
						calibrationTable.put(fetchResult[0].getFromDevice().getName(), fetchResult[0].getDevice().getName(),
								fetchResult[0].getRawCalibration());
					}
				}
			} catch (InterruptedException e) {
				logger.warn("fetching multi hop calibration failed", e);
			} catch (ExecutionException e) {
				logger.warn("fetching multi hop calibration failed", e);
			}

			// A finished fetch is consumed once, whether it succeeded or failed.
			pendingFetch = null;
		}

		if (result == null) {
			logger.warn("Using fallback because device is not calibrated.");
			synchronized (calibrationTable) {
				// Storing the fallback makes later lookups of this pair non-null. The pair is
				// therefore reported to batchFetcher only once.
				calibrationTable.put(srcDevice, tgtDevice, fallback); // do not re-fetch various times
			}
			batchFetcher.sendCalibration(srcDevice, tgtDevice, fallback);

			if (!multiHopRequested) {
				pendingFetch = calibrationFetcher.fetchCalibrationsAsync(srcDevice, tgtDevice);
				multiHopRequested = true;
			}
		}

		return result == null ? fallback : result;
	}

	/**
	 * @return the row from the calibration matrix where <code>1.</code> for
	 *         fDevice maps to <code>x_1... x_9</code>, the identity row if both
	 *         devices are equal, or <code>null</code> if there is no such
	 *         calibration.
	 */
	public double[] lookupCached(String srcDevice, String tgtDevice) {
		Preconditions.checkNotNull(srcDevice);
		Preconditions.checkNotNull(tgtDevice);

		// Equal devices return the identity row without touching the table or the disk.
		if (srcDevice.equals(tgtDevice)) {
			return identityMatrix;
		}

		double[] rawCalibration = null;

		// Disk reads happen under the table lock, so concurrent lookups wait for that I/O. The
		// lock order is table then disk; fetchCalibrations releases the disk lock before taking
		// the table lock.
		synchronized (calibrationTable) {
			rawCalibration = calibrationTable.get(srcDevice, tgtDevice);

			if (rawCalibration == null) {
				Calibration[] calibrations = null;
				synchronized (diskCache) {
					calibrations = diskCache.findCalibrations(srcDevice, tgtDevice);
				}

				// Only the first match is used.
				if (calibrations.length > 0) {
					rawCalibration = calibrations[0].getRawCalibration();
					calibrationTable.put(srcDevice, tgtDevice, rawCalibration);
				}
			}
		}

		return rawCalibration;
	}

	public final void setCalibrationFetcher(final CalibrationFetcher calibrationFetcher) {
		this.calibrationFetcher = calibrationFetcher;
	}

	public final void setDiskCache(final CalibrationStore diskCache) {
		this.diskCache = diskCache;
	}

	public final void setBatchFetcher(final UnknownDataReporter batchFetcher) {
		this.batchFetcher = batchFetcher;
	}
}
