package com.norlavik.locating.calibration;

import com.google.common.util.concurrent.ListenableFuture;
import com.norlavik.model.Calibration;

/**
 * Fetches the calibrations of a device pair from a remote source. Either device may be
 * <code>null</code>, which matches every device.
 */
public interface CalibrationFetcher {

	Calibration[] fetchCalibrations(final String from, final String to);

	ListenableFuture<Calibration[]> fetchCalibrationsAsync(final String from, final String to);

}
