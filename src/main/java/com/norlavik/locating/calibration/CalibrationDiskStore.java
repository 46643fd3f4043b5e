/*
 * Keeps every calibration as one JSON array string in the PreferenceStore, using Jackson. Each
 * find or save reads and parses the whole array again through readCalibrations. A save merges the
 * given calibrations into that array, ordered by Calibration's natural order, and writes the full
 * array back.
 */
package com.norlavik.locating.calibration;

import com.norlavik.model.Calibration;
import com.norlavik.model.Device;
import com.norlavik.service.PreferenceStore;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibrationDiskStore implements CalibrationStore {

	private static Logger logger = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());

	private final PreferenceStore storage;
	
	public CalibrationDiskStore(
			final PreferenceStore preferenceStorage) {
		this.storage = preferenceStorage;
	}

	@Override
	public Calibration[] findCalibrations(final String fromDevice, final String toDevice) {
		Calibration[] cached = readCalibrations();

		// Query all calibrations
		if (fromDevice == null && toDevice == null) {
			return cached;
		}

		// Query a specific calibration
		if (fromDevice != null && toDevice != null) {
			Calibration query = new Calibration();
			query.setFromDevice(new Device(fromDevice));
			query.setDevice(new Device(toDevice));

			// A pair lookup finds an entry only if Calibration's compareTo treats one with the
			// same from and to device names as equal to this query. With no hit it falls through
			// to the empty result.
			Arrays.sort(cached);
			int result = Arrays.binarySearch(cached, query);

			if (result >= 0) {
				return new Calibration[] { cached[result] };
			}
		}

		// Query all calibrations By fromDevice
		else if (fromDevice != null && toDevice == null) {
			ArrayList<Calibration> matches = new ArrayList<Calibration>();
			// Partial queries scan every entry. No matches, like an unmatched pair, give an empty
			// array rather than null.
			for (Calibration calibration : cached) {
				if (fromDevice.equals(calibration.getFromDevice().getName())) {
					matches.add(calibration);
				}
			}

			if (!matches.isEmpty()) {
				return matches.toArray(new Calibration[0]);
			}
		}

		// Query all calibrations By toDevice
		else if (fromDevice == null && toDevice != null) {
			ArrayList<Calibration> matches = new ArrayList<Calibration>();
			for (Calibration calibration : cached) {
				if (toDevice.equals(calibration.getDevice().getName())) {
					matches.add(calibration);
				}
			}

			if (!matches.isEmpty()) {
				return matches.toArray(new Calibration[0]);
			}
		}

		return new Calibration[0];
	}

	@Override
	public void saveCalibrations(final Calibration[] toSave) {

		try {
			Calibration[] calibrations = readCalibrations();
			// Sorting first and again after each insert keeps binarySearch valid. Saving B into
			// [A, C] misses, grows the array to [A, C, B], then sorts it to [A, B, C]. A match is
			// overwritten in place, so of two equal entries in toSave the later one wins.
			Arrays.sort(calibrations);

			for (Calibration save : toSave) {
				int position = Arrays.binarySearch(calibrations, save);

				if (position < 0) {
					logger.debug("Adding device {} to the cache.", save);
					int len = calibrations.length;
					calibrations = resizeArray(calibrations, calibrations.length + 1);
					calibrations[len] = save;
					Arrays.sort(calibrations);
				} else {
					logger.debug("Replacing device {} in the cache at position {}.", save, position);
					calibrations[position] = save;
				}
			}

			ObjectMapper mapper = new ObjectMapper();
			String serialized = mapper.writeValueAsString(calibrations);
			storage.saveCalibration(serialized);
		} catch (IOException e) {
			logger.error("Error while writing. ", e);
		}
	}

	/**
	 * read cached {@link Calibration}'s from disk
	 *
	 * @return calibrations cached on disk, an empty array if none
	 */
	private Calibration[] readCalibrations() {
		Calibration[] result;
		try {
			String serialized = storage.getCalibration();
			if ((serialized == null)) {
				return new Calibration[0];
			}

			ObjectMapper mapper = new ObjectMapper();
			result = mapper.readValue(serialized, Calibration[].class);
			if (result == null) {
				result = new Calibration[0];
			}
		} catch (Exception e) {
			result = new Calibration[0];
		}
		return result;
	}

	/**
	 * Copies into a new array of the same runtime component type; a larger size pads with null, a
	 * smaller one truncates.
	 */
	public static <T> T[] resizeArray(T[] original, int newSize) {
		Class<? extends T[]> newType = (Class<? extends T[]>) original.getClass();
		return resizeArrayAs(original, newSize, newType);
	}

	@SuppressWarnings("unchecked")
	public static <T, U> T[] resizeArrayAs(U[] original, int newSize, Class<? extends T[]> newType) {
		T[] copy;
		// An Object[] is built directly; any other array type is created by reflection from its
		// component type.
		if ((Class<?>) newType == Object[].class) {
			copy = (T[]) new Object[newSize];
		} else {
			copy = (T[]) Array.newInstance(newType.getComponentType(), newSize);
		}

		System.arraycopy(original, 0, copy, 0, Math.min(original.length, newSize));

		return copy;
	}

}
