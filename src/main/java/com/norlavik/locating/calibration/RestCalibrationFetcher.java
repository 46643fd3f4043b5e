/*
 * Gets calibrations for a from/to device pair from the REST service through Worker.restClient and
 * parses the JSON reply with Jackson. The asynchronous variant runs the same call on
 * Worker.executor.
 */
package com.norlavik.locating.calibration;

import com.google.common.util.concurrent.ListenableFuture;
import com.norlavik.model.Calibration;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.rest.CalibrationRequest;

import java.io.IOException;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.apache.http.client.HttpResponseException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Fetches calibrations from REST service
 */
public final class RestCalibrationFetcher implements CalibrationFetcher {

	@Override
	@SneakyThrows
	public Calibration[] fetchCalibrations(final String from, final String to) {
		try {
			Calibration[] fetched;
			CalibrationRequest request = new CalibrationRequest(from, to, null);
			// Uses the first session in Worker.clients; an empty map throws here, and that
			// surfaces as an IOException below.
			ClientSession session = Worker.clients.values().iterator().next();

			String jsonResponse = Worker.restClient.execute(session, request);
			ObjectMapper mapper = new ObjectMapper();
			fetched = mapper.readValue(jsonResponse, Calibration[].class);

			// A JSON null body yields an empty array, as does an HTTP 404.
			if (fetched != null) {
				return fetched;
			} else {
				return new Calibration[0];
			}
		} catch (Exception e) {
			if (e instanceof HttpResponseException) {
				HttpResponseException re = (HttpResponseException) e;
				// HTTP 404 is regular, don't throw anything then.
				if (re.getStatusCode() == 404) {
					return new Calibration[0];
				}
			}

			// Every other failure becomes an IOException carrying only the message, thrown through
			// SneakyThrows although the method declares no exception.
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public ListenableFuture<Calibration[]> fetchCalibrationsAsync(final String fromDevice, final String device) {
		// When the call fails, get on the returned future throws an ExecutionException wrapping
		// that IOException.
		return Worker.executor.submit(new Callable<Calibration[]>() {
			public Calibration[] call() {
				return fetchCalibrations(fromDevice, device);
			}
		});
	}
}
