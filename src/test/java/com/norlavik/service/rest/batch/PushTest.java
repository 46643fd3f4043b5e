/*
 * Runs the worker against a backend process started by Harness and checks what the batch pusher
 * sends, through the pushes that backend records in its data folder. One test pushes position
 * fixes and unknown networks. The other queues a calibration while no backend runs;
 * RestBatchService sends it once the worker's pusher is stopped and a backend is up. Every push
 * checked is a PUT carrying the API key header. tearDown resets the static user name and both
 * LocationTracker intervals the first test changes.
 */
package com.norlavik.service.rest.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norlavik.Harness;
import com.norlavik.library.Indoors;
import com.norlavik.model.FeatureEnum;
import com.norlavik.model.Network;
import com.norlavik.service.LocationTracker;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: pushes to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process backend;

	@After
	public void tearDown() throws Exception {
		Harness.release(backend);
		Worker.userName = null;
		LocationTracker.minUpdateIntervalMs = LocationTracker.minRequestIntervalMs = 5000;
	}

	private static Network network(long bssid) {
		Network network = new Network();
		network.setBssid(bssid);
		return network;
	}

	@Test
	public void positionsAndUnknownNetworksArePushedWithAuthHeaders() throws Exception {
		File data = tmp.newFolder("backend");
		backend = Harness.startBackend(data);
		Harness.startWorker();
		Harness.Calls calls = new Harness.Calls();
		Indoors indoors = Harness.connect(calls, EnumSet.of(FeatureEnum.Localization));
		Harness.await(() -> !calls.calls.isEmpty());
		indoors.setUsername("alice");
		Harness.await(() -> "alice".equals(Worker.userName));
		File description = tmp.newFile("push.json");
		Files.write(description.toPath(),
				"{\"id\": 7, \"name\": \"Push\", \"networks\": [], \"floors\": [{\"level\": 0, \"width\": 4000, \"height\": 4000}]}".getBytes());
		// A one-floor building of 4000 by 4000 with id 7, packed into a map by Harness.makeMap;
		// the id comes back in each network push.
		Worker.locatorHandle.loadBuilding(Harness.makeMap(tmp.getRoot(), "push.idm", description));

		// no throttling: every fix after the first is pushed
		LocationTracker.minUpdateIntervalMs = LocationTracker.minRequestIntervalMs = -1;
		// Two of the three fixes are pushed, x 1000 and 2000, since the first only starts the
		// tracker.
		for (int x : new int[] { 1000, 1000, 2000 })
			Worker.locatorHandle.updatePosition(new Coordinate(x, 1500, 0), 3000);
		// The third network repeats the first bssid and is not pushed again, leaving two network
		// requests.
		UnknownDataReporter.instance.sendNetworks(Arrays.asList(network(0x1A2B3C4D01L), network(0x1A2B3C4D02L),
				network(0x1A2B3C4D01L)));
		// Four are queued: two positions and two networks.
		Harness.await(() -> Worker.batchPusher.queue.getRequests().size() == 4);
		Worker.batchPusher.flush();

		List<JsonNode> pushes = Harness.pushes(data);
		// The network requests are not wrappable and go one each, and the two positions are joined
		// into one push, three in all.
		assertEquals(3, pushes.size());
		for (JsonNode push : pushes) {
			assertEquals("PUT", push.get("method").getTextValue());
			assertEquals("test-key", push.get("headers").get("x-indoors-api-key").getTextValue());
			assertFalse(push.get("headers").get("x-indoors-uid").getTextValue().isEmpty());
		}
		assertEquals("network/unknown", pushes.get(0).get("path").getTextValue());
		assertEquals(0x1A2B3C4D01L, pushes.get(0).get("body").get("bssid").getLongValue());
		assertEquals(7, pushes.get(0).get("body").get("building").get("id").getIntValue());
		assertEquals(0x1A2B3C4D02L, pushes.get(1).get("body").get("bssid").getLongValue());
		JsonNode positions = pushes.get(2);
		assertEquals("mobiles/positions", positions.get("path").getTextValue());
		assertEquals(2, positions.get("body").size());
		// the two were queued from the executor, in either order
		assertEquals(3000, positions.get("body").get(0).get("x").getIntValue() + positions.get("body").get(1).get("x").getIntValue());
		// The name in each position is the user name set above.
		assertEquals("alice", positions.get("body").get(0).get("name").getTextValue());
	}

	@Test
	public void queueKeptOnDiskWhileTheBackendIsDownIsSentByRestBatchService() throws Exception {
		Harness.startWorker();
		Harness.connect(new Harness.Calls(), EnumSet.of(FeatureEnum.Localization));
		UnknownDataReporter.instance.sendCalibration("pc:t3_from", "pc:t3_to", null);
		// With no backend running the flush throws, and the calibration stays queued.
		assertThrows(IOException.class, Worker.batchPusher::flush);
		// stopping the service's manager hands the queue on to RestBatchService
		Worker.batchPusher.stop();
		// The app's started-service intents are read in order until RestBatchService's comes up.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(RestBatchService.class.getName()))
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

		File data = tmp.newFolder("backend");
		backend = Harness.startBackend(data);
		// The service is created and started with the intent the pusher sent, now that a backend
		// is up.
		Robolectric.buildService(RestBatchService.class, intent).create().startCommand(0, 1);
		// Waits for the one calibration push.
		Harness.await(() -> Harness.pushes(data).size() == 1);
		JsonNode push = Harness.pushes(data).get(0);
		assertEquals("calibration/unknown", push.get("path").getTextValue());
		assertEquals("test-key", push.get("headers").get("x-indoors-api-key").getTextValue());
		assertEquals("pc:t3_to", push.get("body").get("toDeviceName").getTextValue());
	}
}
