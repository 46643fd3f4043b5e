/*
 * Runs the service end to end on the example building: positioning from Wi-Fi scans, orientation
 * from sensors, listener registration, routing, zones and evaluation mode. Before each test a
 * worker starts, one client connects with the localization, routing and local-maps features, and
 * the example map is imported from a temporary folder. Wi-Fi scans and sensor events are injected
 * through Robolectric shadows. Listener callbacks land in a Recorder, whose lists the tests poll
 * with Harness.await. Worker statics such as clients, positionEngine and locatorHandle are read
 * directly to wait for the service's state, and several steps take the single client session from
 * Worker.clients.
 */
package com.norlavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.norlavik.Harness;
import com.norlavik.library.EvaluationParameters;
import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsLocationAdapter;
import com.norlavik.library.IndoorsLocationListener;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.callbacks.RoutingCallback;
import com.norlavik.library.callbacks.ZoneCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.model.FeatureEnum;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

/** Jobs on the example building: locating, orientation, routing, zones, evaluation mode. */
@RunWith(RobolectricTestRunner.class)
public class LocatingTest {

	/** What a location listener was told. */
	static class Recorder extends IndoorsLocationAdapter {
		/**
		 * Entries take the forms "entered <name>" and "floor <level>", and tests search for them
		 * as exact strings.
		 */
		final List<String> events = new ArrayList<>();
		final List<Coordinate> positions = new ArrayList<>();
		final List<Float> orientations = new ArrayList<>();
		/**
		 * Counts candidate spread callbacks; the tests only use it as a sign that a calculation
		 * cycle has run.
		 */
		int spreads;

		@Override
		public void buildingLoaded(Building building) {
			events.add("entered " + building.getName());
		}

		@Override
		public void changedFloor(int floorLevel, String name) {
			events.add("floor " + floorLevel);
		}

		@Override
		public void positionUpdated(Coordinate coordinate, int accuracy) {
			positions.add(coordinate);
		}

		@Override
		public void orientationUpdated(float orientation) {
			orientations.add(orientation);
		}

		@Override
		public void candidateSpread(ArrayList<Coordinate> candidates) {
			spreads++;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Indoors indoors;
	private Building building;
	private final Recorder recorder = new Recorder();

	@Before
	public void setUp() throws Exception {
		File maps = tmp.newFolder("maps");
		Harness.exampleMap(maps, "example.idm");
		Harness.startWorker();
		// Clears sessions left by earlier tests, so that later calls taking the first value of
		// Worker.clients get this test's session.
		Worker.clients.clear();
		Harness.Calls calls = new Harness.Calls();
		indoors = Harness.connect(calls,
				EnumSet.of(FeatureEnum.Localization, FeatureEnum.Routing, FeatureEnum.LocalMaps));
		// The first callback marks the connect as finished.
		Harness.await(() -> !calls.calls.isEmpty());
		indoors.addMapDirectory(maps);
		List<Building> imported = new ArrayList<>();
		// The buildings arrive asynchronously through the callback, hence the await below.
		indoors.getImportedBuildings(imported::addAll);
		Harness.await(() -> !imported.isEmpty());
		building = imported.get(0);
	}

	@After
	public void tearDown() throws InterruptedException {
		// No backend process is started in these tests.
		Harness.release(null);
	}

	/** The host's Wi-Fi reports the given bssids and levels. */
	private static void scan(String... bssidAndLevel) {
		Context context = RuntimeEnvironment.getApplication();
		List<ScanResult> results = new ArrayList<>();
		// Arguments come in bssid and level pairs, and an odd count would run past the array;
		// every result uses the same SSID and the 2412 MHz channel.
		for (int i = 0; i < bssidAndLevel.length; i += 2)
			results.add(ShadowScanResult.newInstance("hall", bssidAndLevel[i], "", Integer.parseInt(bssidAndLevel[i + 1]), 2412));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
		// The broadcast makes receivers pick up the shadow's new scan results.
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/** Locates the device at the example's fingerprint point (6000, 6000) on the ground floor. */
	private void locate() throws Exception {
		indoors.registerLocationListener(recorder);
		indoors.setLocatedBuilding(building,
				new LocalizationParameters().setPositionCalculationInterval(200).setPositionUpdateInterval(0));
		// The building must be loaded before scans are useful.
		Harness.await(() -> recorder.events.contains("entered Example Hall"));
		int[] tick = { 0 };
		Callable<Boolean> located = () -> {
			// the default calibration adds 6 dB to the live levels
			if (tick[0]++ % 50 == 0)
				scan("00:1a:2b:3c:4d:01", "-60", "00:1a:2b:3c:4d:02", "-69", "00:1a:2b:3c:4d:03", "-61",
						"00:1a:2b:3c:4d:04", "-71");
			Coordinate c = recorder.positions.isEmpty() ? null : recorder.positions.get(recorder.positions.size() - 1);
			// The latest position must be on floor 0 and within 1000 of (6000, 6000); e.g. (6500,
			// 6700) is about 860 away and passes.
			return c != null && c.z == 0 && Math.hypot(c.x - 6000, c.y - 6000) < 1000;
		};
		// The first cycle waits for 6 s of scans; scans of earlier tests may linger as long.
		Harness.await(() -> located.call() || recorder.spreads > 0);
		Harness.await(located);
	}

	@Test
	public void scansMatchingFingerprintsGivePositions() throws Exception {
		locate();
		assertEquals("entered Example Hall", recorder.events.get(0));
		// The last event must report the ground floor the fingerprints belong to.
		assertEquals("floor 0", recorder.events.get(recorder.events.size() - 1));

		indoors.removeLocationListener(recorder);
		// Removing the only listener is expected to stop the position engine.
		Harness.await(() -> !Worker.positionEngine.isRunning());
		int seen = recorder.positions.size();
		long until = System.currentTimeMillis() + 1000;
		// Waits a full second and then checks that no position arrived after the engine stopped.
		Harness.await(() -> System.currentTimeMillis() > until);
		assertEquals(seen, recorder.positions.size());
	}

	@Test
	public void sensorEventsGiveOrientation() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		// Both sensors are added before locating, so the service's listeners are registered for
		// them.
		shadowOf(sensors).addSensor(magnetometer);
		locate();
		// lying flat with the device's y axis to the east
		for (Sensor sensor : Arrays.asList(accelerometer, magnetometer))
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(sensor == accelerometer ? new float[] { 0, 0, 9.81f } : new float[] { -30, 0, -40 })
					.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build());
		Harness.await(() -> recorder.orientations.size() >= 2);
		// unknown until both sensors have reported accurately
		assertEquals(Float.MAX_VALUE, recorder.orientations.get(0), 0);
		assertEquals(90f, recorder.orientations.get(1), 0.5f);
	}

	@Test
	public void aPlainListenerRegisteredTwiceIsToldOnce() throws Exception {
		List<Object> entered = new ArrayList<>();
		IndoorsLocationListener plain = (IndoorsLocationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IndoorsLocationListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("buildingLoaded"))
						entered.add(args[0]);
					return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null;
				});
		indoors.registerLocationListener(plain);
		indoors.registerLocationListener(plain);
		load(building);
		// Runs the pending main-looper callbacks before counting, so a second notification would
		// already have landed.
		ShadowLooper.idleMainLooper();
		assertEquals(1, entered.size());
	}

	private Object route(Coordinate from, Coordinate to) throws Exception {
		// Holds either the route list or the error message, so callers compare against whichever
		// one arrived.
		Object[] reply = new Object[1];
		indoors.getRouteAToB(from, to, new RoutingCallback() {
			@Override
			public void setRoute(ArrayList<Coordinate> route) {
				reply[0] = route;
			}

			@Override
			public void onError(IndoorsException error) {
				reply[0] = error.getMessage();
			}
		});
		Harness.await(() -> reply[0] != null);
		return reply[0];
	}

	private void load(Building b) throws Exception {
		indoors.registerLocationListener(recorder);
		indoors.setLocatedBuilding(b, null);
		Harness.await(() -> recorder.events.contains("entered " + b.getName()));
		// Waits for the building cache's waypoints, which routing needs, not just for the load
		// event.
		Harness.await(() -> Worker.locatorHandle.getBuildingCache().getWaypointsFuture().isDone());
	}

	@Test
	public void routeGoesAroundTheWall() throws Exception {
		Coordinate lobby = new Coordinate(4000, 3000, 0);
		Coordinate hall = new Coordinate(15000, 2000, 0);
		// requests of a client that the service does not know are dropped, and the service goes on
		Messenger stranger = new Messenger(new Handler(Looper.getMainLooper()));
		for (ClientMessage request : Arrays.asList(ClientMessage.SERVICE_SET_LOCATED_MAP, ClientMessage.SERVICE_ROUTING_A_TO_B)) {
			Message message = Message.obtain(null, request.ordinal());
			message.getData().putString("indoorsMapFile", building.getIndoorsMapFile().getAbsolutePath());
			message.getData().putParcelable("mainListener", stranger);
			message.replyTo = stranger;
			Worker.incomingMessenger.send(message);
		}
		// The stranger's set-located-map request loaded nothing, so this client still has no
		// building.
		assertEquals("Routing: no building loaded", route(lobby, hall));
		load(building);
		// through the gap of the wall at x = 8000
		assertEquals(Arrays.asList(lobby, new Coordinate(8000, 6000, 0), hall), route(lobby, hall));
		// A start at x = -1000 lies off the floor, and no route is found.
		assertEquals("No route found", route(new Coordinate(-1000, 6000, 0), hall));

		File shed = tmp.newFile("shed.json");
		// A one-floor building with no networks and no walls, which routing rejects.
		Files.write(shed.toPath(), "{\"id\": 2, \"name\": \"Shed\", \"networks\": [], \"floors\": [{\"level\": 0, \"width\": 4000, \"height\": 4000}]}".getBytes());
		File sheds = tmp.newFolder("sheds");
		Harness.makeMap(sheds, "shed.idm", shed);
		indoors.addMapDirectory(sheds);
		List<Building> imported = new ArrayList<>();
		indoors.getImportedBuildings(imported::addAll);
		Harness.await(() -> !imported.isEmpty());
		// Chooses the Shed by name among the imported buildings.
		load(imported.stream().filter(b -> b.getName().equals("Shed")).findFirst().get());
		assertEquals("Routing: floor does not contain walls", route(new Coordinate(1000, 1000, 0), new Coordinate(3000, 3000, 0)));

		// Removes the routing feature from this client's session, so the same request is now
		// refused.
		Worker.clients.values().iterator().next().setFeatures(EnumSet.of(FeatureEnum.Localization));
		assertEquals("Routing: client does not have feature Routing", route(lobby, hall));
	}

	private List<String> zones(boolean debug) throws Exception {
		List<String> names = new ArrayList<>();
		boolean[] done = { false };
		ZoneCallback callback = zones -> {
			for (Zone zone : zones)
				names.add(zone.getName());
			// Set after the names are added, so the await sees a complete list; the sort makes the
			// comparison independent of delivery order.
			done[0] = true;
		};
		if (debug)
			indoors.getDebugZones(building, callback);
		else
			indoors.getZones(building, callback);
		Harness.await(() -> done[0]);
		Collections.sort(names);
		return names;
	}

	@Test
	public void zonesAndDebugZones() throws Exception {
		assertEquals(Arrays.asList("Lobby", "Meeting room"), zones(false));
		// debug zones only for the located building
		assertEquals(Arrays.asList(), zones(true));
		load(building);
		// Once the building is located, its debug zones are returned.
		assertEquals(Arrays.asList("First floor", "Ground floor", "Shaft"), zones(true));
	}

	@Test
	public void evaluationModeGivesPositionsUntilOff() throws Exception {
		indoors.registerLocationListener(recorder);
		indoors.enableEvaluationMode(new EvaluationParameters().setBuilding(building));
		Harness.await(() -> recorder.positions.size() >= 2);
		assertEquals("entered Example Hall", recorder.events.get(0));
		for (Coordinate c : recorder.positions)
			assertTrue(c.toString(), c.x >= 0 && c.x <= 20000 && c.y >= 0 && c.y <= 12000);

		indoors.disableEvaluationMode();
		ClientSession session = Worker.clients.values().iterator().next();
		// dummyMode clears once evaluation mode is fully off.
		Harness.await(() -> !session.dummyMode);
		// back on the real engine: a located building reaches the listener until it is removed
		indoors.setLocatedBuilding(building, null);
		// A second entered event shows the real engine now serves the listener.
		Harness.await(() -> Collections.frequency(recorder.events, "entered Example Hall") == 2);
		indoors.removeLocationListener(recorder);
		Harness.await(() -> !Worker.positionEngine.isRunning());
		// With no listener left, locating again restarts the engine, but the recorder is not told.
		indoors.setLocatedBuilding(building, null);
		Harness.await(() -> Worker.positionEngine.isRunning());
		ShadowLooper.idleMainLooper();
		// The count stays at 2 after pending main-looper work has run.
		assertEquals(2, Collections.frequency(recorder.events, "entered Example Hall"));
	}
}
