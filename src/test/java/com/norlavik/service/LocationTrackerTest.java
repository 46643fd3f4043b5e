/*
 * Drives LocationTracker directly with fixes and records the floor and position messages it sends
 * back, as short strings, through a main-looper Messenger registered as the only client. setUp
 * loads the example building, stops the position engine and turns throttling off, so each test
 * controls every fix. update() feeds one fix several times, runs the looper and hands back what
 * arrived since the last call. The tests cover floor voting, blanking of positions in dead zones
 * or outside the inbound zone, and throttling. tearDown puts the static interval back because it
 * outlives the test.
 */
package com.norlavik.service;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.norlavik.Harness;
import com.norlavik.model.FeatureEnum;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** LocationTracker's floor voting, zone blanking and throttling on the example building. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Worker worker;
	private LocationTracker tracker;
	/** Floor and position messages, "?" for unknown. */
	private final List<String> told = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		worker = Harness.startWorker();
		// Runs on the main looper, so messages reach told only when update() idles it;
		// Integer.MAX_VALUE in a floor number or an x coordinate is recorded as "?".
		Messenger listener = new Messenger(new Handler(Looper.getMainLooper(), message -> {
			if (message.what == ClientMessage.CLIENT_CHANGED_FLOOR.ordinal()) {
				int floor = message.getData().getInt("number");
				told.add("floor " + (floor == Integer.MAX_VALUE ? "?" : floor));
			} else if (message.what == ClientMessage.CLIENT_POSITION_UPDATE.ordinal()) {
				Coordinate c = (Coordinate) message.getData().getSerializable("coordinate");
				told.add(c.x == Integer.MAX_VALUE ? "?" : c.x + "," + c.y);
			}
			return true;
		}));
		ClientSession session = new ClientSession(listener, "tracker");
		session.setFeatures(EnumSet.of(FeatureEnum.Localization));
		session.locationListeners.add(listener);
		// Clearing the static client map first leaves this session as the only one that receives
		// the tracker's messages.
		Worker.clients.clear();
		Worker.clients.put(listener, session);
		tracker = Worker.locatorHandle;
		tracker.loadBuilding(Harness.exampleMap(tmp.getRoot(), "example.idm"));
		// The engine is stopped once the building has loaded; from here the fixes come from the
		// test's updatePosition calls.
		Worker.positionEngine.stop();
		// A negative minimum interval lets every fix through; tearDown restores 5000, since the
		// field is static.
		LocationTracker.minUpdateIntervalMs = -1;
		// the first fix only starts the tracker
		tracker.updatePosition(new Coordinate(6000, 6000, 0), 2000);
	}

	@After
	public void tearDown() {
		LocationTracker.minUpdateIntervalMs = 5000;
		worker.onDestroy();
	}

	private List<String> update(int x, int y, int z, int times) {
		for (int i = 0; i < times; i++)
			tracker.updatePosition(new Coordinate(x, y, z), 2000);
		// Delivers the Messenger's queued messages; the copy and clear make each result hold only
		// this call's messages.
		ShadowLooper.idleMainLooper();
		List<String> result = new ArrayList<>(told);
		told.clear();
		return result;
	}

	@Test
	public void floorChangesAfterTenVotes() {
		assertEquals(Arrays.asList("floor 0", "6000,6000"), update(6000, 6000, 0, 1));
		// votes 1 to 4 drop the reading
		assertEquals(Arrays.asList(), update(6000, 6000, 1, 4));
		// votes 5 to 9 make the floor unknown
		assertEquals(Arrays.asList("floor ?", "?"), update(6000, 6000, 1, 5));
		// The tenth vote for floor 1 switches the floor, and the position is reported again.
		assertEquals(Arrays.asList("floor 1", "6000,6000"), update(6000, 6000, 1, 1));
		// the switch leaves 5 votes, so the next four readings are dropped
		assertEquals(Arrays.asList(), update(7000, 7000, 1, 4));
		// The fifth reading after the switch is the first one reported, with no floor message
		// since the floor has not changed.
		assertEquals(Arrays.asList("7000,7000"), update(7000, 7000, 1, 1));
		// the next building takes its first floor without voting against the last building's
		tracker.loadBuilding(new File(tmp.getRoot(), "example.idm"));
		// Stopped again, as the reload goes through the same loadBuilding as setUp.
		Worker.positionEngine.stop();
		assertEquals(Arrays.asList("floor 0", "7000,7000"), update(7000, 7000, 0, 1));
	}

	@Test
	public void positionsInADeadZoneOrOutsideTheInboundZoneAreBlanked() {
		assertEquals(Arrays.asList("floor 0", "6000,6000"), update(6000, 6000, 0, 1));
		// the shaft
		assertEquals(Arrays.asList("?"), update(19000, 1000, 0, 1));
		// Back outside the shaft the position is reported again, with no floor message as the
		// floor stayed 0.
		assertEquals(Arrays.asList("6000,6000"), update(6000, 6000, 0, 1));
		// A negative x lies outside the inbound zone and is blanked like the shaft.
		assertEquals(Arrays.asList("?"), update(-500, 6000, 0, 1));
	}

	@Test
	public void updatesAreThrottled() {
		LocationTracker.minUpdateIntervalMs = 60000;
		assertEquals(Arrays.asList("floor 0", "6000,6000"), update(6000, 6000, 0, 1));
		// The three fixes come at once, all inside the 60 s interval after the last reported one,
		// and none is passed on.
		assertEquals(Arrays.asList(), update(7000, 7000, 0, 3));
	}
}
