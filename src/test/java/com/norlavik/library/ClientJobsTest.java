package com.norlavik.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.common.collect.Table;
import com.norlavik.Harness;
import com.norlavik.library.callbacks.LoadingBuildingCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.DebugInfo;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.TileKey;
import com.norlavik.library.model.Tiles;
import com.norlavik.locating.calibration.CalibrationDiskStore;
import com.norlavik.locating.calibration.CalibrationManager;
import com.norlavik.model.Calibration;
import com.norlavik.model.Device;
import com.norlavik.model.FeatureEnum;
import com.norlavik.service.ServiceEnvironment;
import com.norlavik.service.Worker;
import com.norlavik.service.rest.RestClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3, 4, 7, 11 and 14 through Indoors, the Worker's messages and the callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {

	/**
	 * Directory shared by every test for maps and the backend's data.
	 */
	private static final File DIR = new File("target/t1-jobs");
	private final File mapDir = new File(DIR, "maps");
	/**
	 * Where a download of building 1 lands; tests compare loaded map files against it.
	 */
	private final File downloaded = new File(Worker.onlineMapsDir, "1.idp");
	/**
	 * Set only by tests that start the backend. tearDown passes it, possibly null, to
	 * Harness.release.
	 */
	private Process backend;
	private Indoors indoors;

	/** What a LoadingBuildingCallback was told. */
	static final class Loading implements LoadingBuildingCallback {
		/**
		 * Progress percentages in the order they arrived.
		 */
		final List<Integer> progress = new ArrayList<>();
		/**
		 * Read by the await condition in load, which ends as soon as either this or error is set.
		 */
		volatile Building building;
		volatile IndoorsException error;

		public void loadingBuilding(int percent) {
			progress.add(percent);
		}

		public void buildingLoaded(Building loaded) {
			building = loaded;
		}

		public void onError(IndoorsException e) {
			error = e;
		}
	}

	@Before
	public void setUp() throws Exception {
		Harness.exampleMap(mapDir, "hall.idm");
		downloaded.delete(); // else the new Worker lists it as a loaded online map
		Harness.startWorker();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Resets the stored expiry to 0, so that a licence saved by one test doesn't carry into
		// the next.
		Worker.licenseStore.saveExpiry("test-key", 0);
		Harness.release(backend);
		// baseUri is static, so it is put back to BASE_URI after every test.
		RestClient.baseUri = RestClient.BaseUri.BASE_URI;
		// Entries cached in the CalibrationManager singleton would otherwise outlive the test.
		clearCalibrations();
	}

	/** Empties CalibrationManager's table, so that lookups read the disk store. */
	private static void clearCalibrations() {
		try {
			Field table = CalibrationManager.class.getDeclaredField("calibrationTable");
			table.setAccessible(true);
			((Table<?, ?, ?>) table.get(CalibrationManager.INSTANCE)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Indoors connect(FeatureEnum... features) throws Exception {
		Harness.Calls calls = new Harness.Calls();
		// With no features, the client is left to the Worker's own licence check. Otherwise
		// EnumSet.of(first, all) builds the set, and the duplicate first element is ignored.
		Indoors connected = Harness.connect(calls, features.length == 0 ? null : EnumSet.of(features[0], features));
		Harness.await(() -> calls.calls.contains("connected"));
		return connected;
	}

	/**
	 * A request naming only the id and, optionally, a map file. A null file makes the Worker
	 * download the map, as getBuildingFromLocalMapAndDownload shows.
	 */
	private static Building request(long id, File mapFile) {
		com.norlavik.model.Building model = new com.norlavik.model.Building();
		model.setId(id);
		return new Building(model, mapFile, null);
	}

	private Loading load(Building building) throws Exception {
		Loading loading = new Loading();
		indoors.getBuilding(building, loading);
		// Ends on either outcome, so error cases can be asserted too.
		Harness.await(() -> loading.building != null || loading.error != null);
		return loading;
	}

	private Process serveExampleMap() throws Exception {
		File data = new File(DIR, "backend");
		Harness.exampleMap(data, "served.idm");
		return Harness.startBackend(data);
	}

	@Test
	public void importedBuildingsFromDirectoryAndAssets() throws Exception {
		// the app ships the example's map as assets/maps/asset.idm (see pom.xml)
		// behind the check: a stored licence, while the licence request fails on I/O (no backend)
		Worker.licenseStore.saveExpiry("test-key", System.currentTimeMillis() + 3600000);
		// With an expiry an hour ahead (3600000 ms) and LocalMaps stored, connect() without
		// features leaves admission to the Worker's check.
		Worker.licenseStore.saveFeatures("test-key", EnumSet.of(FeatureEnum.LocalMaps));
		indoors = connect();
		indoors.addMapDirectory(mapDir);
		List<ArrayList<Building>> got = new ArrayList<>();
		indoors.getImportedBuildings(got::add);
		Harness.await(() -> !got.isEmpty());
		TreeSet<String> files = new TreeSet<>();
		// The TreeSet sorts file names, so the assertion doesn't depend on listing order. Both
		// maps come from one description, hence one building name.
		for (Building building : got.get(0)) {
			files.add(building.getIndoorsMapFile().getName());
			assertEquals("Example Hall", building.getName());
		}
		assertEquals("[asset.idm, hall.idm]", files.toString());
	}

	@Test
	public void getBuildingFromLocalMapAndDownload() throws Exception {
		backend = serveExampleMap();
		indoors = connect(FeatureEnum.LocalMaps);
		indoors.addMapDirectory(mapDir);
		Loading local = load(request(1, new File(mapDir, "hall.idm")));
		// A local load starts at 81, while the download further on reports values below 81 first.
		assertEquals("[81, 85, 95, 100]", local.progress.toString());
		assertEquals("Example Hall", local.building.getName());
		assertEquals(2, local.building.getFloors().size());
		// a map without floors is refused
		File floorless = new File(DIR, "floorless.json");
		// A description with an empty floors list. The map tool still writes an archive, but
		// loading it reports an error.
		Files.write(floorless.toPath(), "{\"id\": 3, \"name\": \"Floorless\", \"networks\": [], \"floors\": []}".getBytes());
		File floorlessDir = new File(DIR, "floorless");
		Harness.makeMap(floorlessDir, "floorless.idm", floorless);
		indoors.addMapDirectory(floorlessDir);
		assertEquals("can't open indoors.db", load(request(3, new File(floorlessDir, "floorless.idm"))).error.getMessage());

		// Without a map file, the building is fetched from the backend into onlineMapsDir as
		// 1.idp.
		Loading download = load(request(1, null));
		assertEquals(downloaded, download.building.getIndoorsMapFile());
		assertEquals("Example Hall", download.building.getName());
		// The message argument prints the whole progress list if the check fails.
		assertTrue(download.progress.toString(), download.progress.get(0) < 81);
		assertEquals(100, (int) download.progress.get(download.progress.size() - 1));
	}

	@Test
	public void onlineBuildingsFromBackendAndEmptyOnError() throws Exception {
		// No backend is running yet, so the first listing arrives as an empty list rather than an
		// error.
		indoors = connect(FeatureEnum.Localization);
		List<ArrayList<Building>> got = new ArrayList<>();
		indoors.getOnlineBuildings(got::add);
		Harness.await(() -> got.size() == 1);
		assertTrue(got.get(0).isEmpty());
		// Starting the backend between the two calls shows the same client gets results without
		// reconnecting.
		backend = serveExampleMap();
		indoors.getOnlineBuildings(got::add);
		Harness.await(() -> got.size() == 2);
		assertEquals(1, got.get(1).size());
		assertEquals(1, got.get(1).get(0).getId());
		assertEquals("Example Hall", got.get(1).get(0).getName());
	}

	@Test
	public void locateCloudBuildingLoadsTheDownloadedMap() throws Exception {
		backend = serveExampleMap();
		indoors = connect(FeatureEnum.Localization);
		List<Building> entered = new ArrayList<>();
		indoors.registerLocationListener(new IndoorsLocationAdapter() {
			public void buildingLoaded(Building building) {
				entered.add(building);
			}
		});
		indoors.setLocatedCloudBuilding(1, new LocalizationParameters());
		Harness.await(() -> !entered.isEmpty());
		synchronized (Worker.locatorHandle) { // loadBuilding has returned
			// The locator's building cache points at the downloaded file.
			assertEquals(downloaded, Worker.locatorHandle.getBuildingCache().getMapFile());
		}
		assertEquals(downloaded, entered.get(0).getIndoorsMapFile());
		assertEquals(1, entered.get(0).getId());
	}

	@Test
	public void debugInfoCarriesTheCalibration() throws Exception {
		// Cleared first, so getDebugInfo reads the calibration saved to disk below rather than an
		// earlier table entry.
		clearCalibrations();
		Calibration calibration = new Calibration();
		// Maps from this device's own name to the map device, so a lookup for the running device
		// finds it.
		calibration.setFromDevice(new Device(ServiceEnvironment.getDeviceName()));
		calibration.setDevice(new Device("pc:tl_wn722n"));
		// Nine raw values, which come back in the debug info as their list string.
		calibration.setRawCalibration(new double[] { 3, 0.9, 0, 0, 0, 0, 0, 0, 0 });
		new CalibrationDiskStore(Worker.licenseStore).saveCalibrations(new Calibration[] { calibration });
		indoors = connect(FeatureEnum.Localization);
		List<DebugInfo> got = new ArrayList<>();
		indoors.getDebugInfo(got::add);
		Harness.await(() -> !got.isEmpty());
		assertEquals("[3.0, 0.9, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0]", got.get(0).getCalibrationData());
	}

	@Test
	public void tileBitmapAndMissingTile() throws Exception {
		indoors = connect(FeatureEnum.LocalMaps);
		indoors.addMapDirectory(mapDir);
		Building building = load(request(1, new File(mapDir, "hall.idm"))).building;
		// Level 0 is one of the two floors the example map has.
		Floor floor = building.getFloorByLevel(0);
		Tiles tiles = floor.getDefaultMap().getFittingResolution(50);
		List<Object> got = new ArrayList<>();
		TileRequester requester = indoors.getTileRequester(new TileRequester.TileRequestCallback() {
			public void tileFinished(TileKey key, Bitmap bitmap) {
				got.add(key.getCol() + ":" + bitmap.getWidth());
			}

			public void onError(IndoorsException error) {
				got.add(error);
			}
		});
		// The key with column 1 yields a bitmap 144 pixels wide. The key at (5, 5) reports an
		// error through onError instead.
		requester.requestTile(new TileKey(building, floor, tiles, 0, 1));
		// Each request is awaited before the next, so got keeps their order.
		Harness.await(() -> got.size() == 1);
		requester.requestTile(new TileKey(building, floor, tiles, 5, 5));
		Harness.await(() -> got.size() == 2);
		assertEquals("1:144", got.get(0));
		assertNotNull(((IndoorsException) got.get(1)).getMessage());
	}
}
