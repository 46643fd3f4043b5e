package com.norlavik.locating.calibration;

import com.norlavik.model.Calibration;

/**
 * Represents an interface for store of previously fetched {@link Calibration}s.
 *
 */
public interface CalibrationStore {

	/**
	 * Fetches previously stored {@link Calibration}s from the passed from and
	 * to {@link Device}'s
	 *
	 * @param from
	 *            {@link Device} or fingerprint.
	 * @param to
	 *            {@link Device} or fingerprint.
	 */
	Calibration[] findCalibrations(final String from, final String to);

	/**
	 * Stores the passed calibrations
	 *
	 * @param calibrations
	 *            The {@link Calibration}s to store.
	 */
	void saveCalibrations(final Calibration[] calibrations);

}
