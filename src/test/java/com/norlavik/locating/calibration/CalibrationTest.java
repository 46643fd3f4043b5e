/*
 * Tests calibration handling at three levels. The first is end to end: authenticating a session
 * fetches calibrations from a file-backed backend, and a lookup of an unknown pair is reported
 * through the batch pusher. The second is the disk store's lookup by pair or by one device. The
 * third is CalibrationManager's in-memory lookups, fallbacks, one-time reporting and replacement
 * by a synchronous fetch. CalibrationManager.INSTANCE is shared by all tests, so tearDown puts
 * back the REST and batch fetchers that the third test swaps out.
 */
package com.norlavik.locating.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.norlavik.Harness;
import com.norlavik.model.Calibration;
import com.norlavik.model.Device;
import com.norlavik.model.FeatureEnum;
import com.norlavik.service.ClientSession;
import com.norlavik.service.PreferenceStore;
import com.norlavik.service.ServiceEnvironment;
import com.norlavik.service.Worker;
import com.norlavik.service.rest.batch.BatchCalibrationFetcher;
import com.norlavik.service.rest.batch.BatchableRequest;
import com.norlavik.service.rest.batch.UnknownDataReporter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13 and the lookups it rests on. Device names are this class's own: CalibrationManager outlives a test. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process backend;

	@After
	public void tearDown() throws Exception {
		Harness.release(backend);
		// Restores the singleton's collaborators after the third test installs stubs, so later
		// tests see the real fetchers.
		CalibrationManager.INSTANCE.setCalibrationFetcher(new RestCalibrationFetcher());
		CalibrationManager.INSTANCE.setBatchFetcher(new BatchCalibrationFetcher());
	}

	private static Calibration calibration(String from, String to, double first) {
		Calibration calibration = new Calibration();
		calibration.setFromDevice(new Device(from));
		calibration.setDevice(new Device(to));
		// Only the first entry varies, so the calibrations in these tests are told apart by raw
		// value 0.
		calibration.setRawCalibration(new double[] { first, 1, 0, 0, 0, 0, 0, 0, 0 });
		return calibration;
	}

	private static CalibrationDiskStore store() {
		return new CalibrationDiskStore(new PreferenceStore(RuntimeEnvironment.getApplication().getSharedPreferences("t3", 0)));
	}

	@Test
	public void calibrationsAreFetchedCachedAndUsedAndTheFallbackIsReported() throws Exception {
		String device = ServiceEnvironment.getDeviceName();
		File data = tmp.newFolder("backend");
		// The backend's data folder holds one calibration from this device to "pc:t3_map", with 3
		// as its first value.
		Files.write(new File(data, "calibrations.json").toPath(), ("[{\"fromDevice\": {\"name\": \"" + device
				+ "\"}, \"device\": {\"name\": \"pc:t3_map\"}, \"rawCalibration\": [3, 0.5, 0, 0, 0, 0, 0, 0, 0]}]").getBytes());
		backend = Harness.startBackend(data);
		Harness.startWorker();
		Harness.connect(new Harness.Calls(), EnumSet.of(FeatureEnum.Localization));
		// the rest of what a granted licence does: the session is authenticated
		Worker.calibrationFuture = null;
		// authenticateClient is private and static, so it is reached by reflection and invoked
		// with a null receiver on the only registered session.
		Method authenticate = Worker.class.getDeclaredMethod("authenticateClient", ClientSession.class);
		authenticate.setAccessible(true);
		authenticate.invoke(null, Worker.clients.values().iterator().next());
		Harness.await(() -> Worker.calibrationFuture != null && Worker.calibrationFuture.isDone());
		// get rethrows any failure of the fetch as an ExecutionException, failing the test.
		Worker.calibrationFuture.get();

		assertTrue(Worker.licenseStore.getCalibration().contains("pc:t3_map"));
		CalibrationManager manager = CalibrationManager.INSTANCE;
		assertArrayEquals(new double[] { 3, 0.5, 0, 0, 0, 0, 0, 0, 0 }, manager.getRawCalibration(device, "pc:t3_map", null), 0);
		// An unknown pair with no fallback yields the shared default object itself, and the lookup
		// queues a report of the pair.
		assertSame(CalibrationManager.defaultCalibration, manager.getRawCalibration(device, "pc:t3_unknown", null));
		// Flushing sends the queued report; Harness.pushes then reads what the backend recorded.
		Worker.batchPusher.flush();
		List<JsonNode> pushes = Harness.pushes(data);
		assertEquals(1, pushes.size());
		assertEquals("calibration/unknown", pushes.get(0).get("path").getTextValue());
		// The push carries the API key header and names the unknown target device in its body.
		assertEquals("test-key", pushes.get(0).get("headers").get("x-indoors-api-key").getTextValue());
		assertEquals("pc:t3_unknown", pushes.get(0).get("body").get("toDeviceName").getTextValue());
	}

	@Test
	public void diskStoreFindsByPairAndByEitherDevice() {
		CalibrationDiskStore store = store();
		store.saveCalibrations(new Calibration[] { calibration("a", "b", 1), calibration("a", "c", 2), calibration("d", "b", 3) });
		// Saving the a-b pair again replaces it rather than adding a fourth entry, which the count
		// of 3 and raw value 4 below confirm.
		store.saveCalibrations(new Calibration[] { calibration("a", "b", 4) });

		assertEquals(3, store.findCalibrations(null, null).length);
		Calibration[] pair = store.findCalibrations("a", "b");
		assertEquals(1, pair.length);
		assertEquals(4, pair[0].getRawCalibration()[0], 0);
		// a as source matches a-b and a-c; b as target matches a-b and d-b.
		assertEquals(2, store.findCalibrations("a", null).length);
		assertEquals(2, store.findCalibrations(null, "b").length);
		// a to d matches nothing, since d only appears as a source.
		assertEquals(0, store.findCalibrations("a", "d").length);
		assertEquals(0, store.findCalibrations("x", null).length);
	}

	@Test
	public void managerLooksUpReportsOnceAndTakesFetchedValues() throws Exception {
		CalibrationDiskStore store = store();
		store.saveCalibrations(new Calibration[] { calibration("t3:a", "t3:b", 1) });
		final List<String> reported = new ArrayList<String>();
		CalibrationManager manager = CalibrationManager.INSTANCE;
		manager.setDiskCache(store);
		// The stub reporter records each reported pair as "from>to" and ignores other dispatched
		// requests.
		manager.setBatchFetcher(new UnknownDataReporter() {
			@Override
			public void sendCalibration(String from, String to, double[] calibration) {
				reported.add(from + ">" + to);
			}

			@Override
			public void dispatch(BatchableRequest request) {
			}
		});
		// The synchronous fetch always returns a-b with 5; the asynchronous one echoes the
		// requested pair with 7, so each value reveals which path supplied it.
		manager.setCalibrationFetcher(new CalibrationFetcher() {
			@Override
			public Calibration[] fetchCalibrations(String from, String to) {
				return new Calibration[] { calibration("t3:a", "t3:b", 5) };
			}

			@Override
			public ListenableFuture<Calibration[]> fetchCalibrationsAsync(String from, String to) {
				return Futures.immediateFuture(new Calibration[] { calibration(from, to, 7) });
			}
		});
		// one fetch an instance, which an earlier test may have started
		Field fetchRequested = CalibrationManager.class.getDeclaredField("multiHopRequested");
		fetchRequested.setAccessible(true);
		fetchRequested.set(manager, false);

		// A device paired with itself gets the shared identity matrix object.
		assertSame(CalibrationManager.identityMatrix, manager.lookupCached("t3:a", "t3:a"));
		assertEquals(1, manager.lookupCached("t3:a", "t3:b")[0], 0);
		double[] fallback = { 9, 1, 0, 0, 0, 0, 0, 0, 0 };
		// With no calibration for the pair, the caller's fallback array is returned as the same
		// object.
		assertSame(fallback, manager.getRawCalibration("t3:a", "t3:none", fallback));
		// the lookup of another pair takes in the fetch for the uncalibrated one, under that pair
		assertEquals(1, manager.getRawCalibration("t3:a", "t3:b", null)[0], 0);
		// The async fetch's value 7 is now held for the pair, so the second lookup neither falls
		// back nor reports again.
		assertEquals(7, manager.getRawCalibration("t3:a", "t3:none", null)[0], 0);
		assertEquals(1, manager.lookupCached("t3:a", "t3:b")[0], 0);
		// Only the first miss was reported, once.
		assertEquals(Arrays.asList("t3:a>t3:none"), reported);
		// a fetch replaces the pairs held in memory
		manager.fetchCalibrations("t3:a", null);
		// After the synchronous fetch the held a-b value is 5, replacing the 1 loaded from disk.
		assertEquals(5, manager.lookupCached("t3:a", "t3:b")[0], 0);
	}
}
