/*
 * Checks two things: that the library-side model classes survive a write to and read from an
 * Android Parcel, and that a map picks the tile set that fits a requested resolution. The helpers
 * build com.norlavik.model objects, and the library classes are built from these. Results are
 * compared through describe, which flattens every field of a building, its floors, default maps
 * and tiles into one string. A field that is lost, reordered or changed in a round trip therefore
 * shows up as a string mismatch rather than needing an equals method on each class.
 */
package com.norlavik.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlavik.library.EvaluationParameters;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.model.DefaultMap;
import com.norlavik.model.MapPoint;
import com.norlavik.model.ZonePoint;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	/** Writes and reads back through a Parcel, which must be read to its end. */
	private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Rewinds the parcel so the creator reads from the first written byte; without it the read
		// would start past the data.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		assertEquals(parcel.dataSize(), parcel.dataPosition());
		parcel.recycle();
		return copy;
	}

	/** A default map with a tile set for each tile size, mmPerPixelBase 2. */
	private static DefaultMap defaultMap(int... tileSizes) {
		DefaultMap map = new DefaultMap();
		map.setId(5L);
		map.setMaxTileSize(4);
		map.setMmPerPixelBase(2);
		HashMap<Integer, com.norlavik.model.Tiles> tiles = new HashMap<>();
		for (int size : tileSizes) {
			com.norlavik.model.Tiles set = new com.norlavik.model.Tiles();
			// Each field is derived from the size, so sets of different sizes differ in every
			// field, e.g. size 2 gives id 12, counts 3 and 4, and pixel sums 200 and 400.
			set.setId(10L + size);
			set.setTileSize(size);
			set.setCountHorizontalTiles(size + 1);
			set.setCountVerticalTiles(size + 2);
			set.setSumPixHeight(100 * size);
			set.setSumPixWidth(200 * size);
			tiles.put(size, set);
		}
		map.setTiles(tiles);
		return map;
	}

	/**
	 * Every measure is offset by the level so two floors never share a value, e.g. level 2 gives
	 * height 12002, width 20002, origins 12 and 22.
	 */
	private static com.norlavik.model.Floor floor(long id, int level, DefaultMap map) {
		com.norlavik.model.Floor floor = new com.norlavik.model.Floor();
		floor.setId(id);
		floor.setName("floor " + level);
		floor.setDescription("level " + level);
		floor.setLevel(level);
		floor.setMmHeight(12000 + level);
		floor.setMmWidth(20000 + level);
		floor.setMmLeftOrigin(10 + level);
		floor.setMmTopOrigin(20 + level);
		floor.setDefaultMap(map);
		return floor;
	}

	private static String describe(Building b) {
		// Uses the library getters as they are named, getMmLenght included, so the string reflects
		// what the library objects expose after conversion.
		StringBuilder s = new StringBuilder(b.getId() + "|" + b.getName() + "|" + b.getDescription() + "|"
				+ b.getLatOrigin() + "|" + b.getLonOrigin() + "|" + b.getRotation() + "|" + b.getIndoorsMapFile());
		for (Floor f : b.getFloors()) {
			s.append("\n").append(f.getId() + "|" + f.getName() + "|" + f.getDescription() + "|" + f.getLevel() + "|"
					+ f.getMmLenght() + "|" + f.getMmWidth() + "|" + f.getMmLeftOffset() + "|" + f.getMmTopOffset());
			// The default map can be null, as for floor 7, which is built without one.
			Map m = f.getDefaultMap();
			if (m != null) {
				s.append(" map " + m.getId() + "|" + m.getMaxTileSize() + "|" + m.getMmPerPixelBase());
				for (Tiles t : m.getTiles())
					s.append(" tiles " + t.getId() + "|" + t.getTileSize() + "|" + t.getMmPerPixel() + "|"
							+ t.getSumPixHeight() + "|" + t.getSumPixWidth() + "|" + t.getCountHorizontalTiles() + "|"
							+ t.getCountVerticalTiles());
			}
		}
		return s.toString();
	}

	@Test
	public void parcelRoundTrips() {
		com.norlavik.model.Building model = new com.norlavik.model.Building();
		model.setId(3L);
		model.setName("Hall");
		model.setDescription("two floors");
		model.setLatOrigin(59911491);
		model.setLonOrigin(10757933);
		model.setRotation(12.5f);
		HashMap<Integer, com.norlavik.model.Floor> floors = new HashMap<>();
		floors.put(0, floor(7, 0, null));
		// Floors are keyed by level; only level 2 gets a map, with tile sets of sizes 1, 2 and 4.
		floors.put(2, floor(8, 2, defaultMap(1, 2, 4)));
		model.setFloors(floors);
		Building building = new Building(model, new File("/maps/hall.idm"), new File("/cache"));
		Building copy = roundTrip(building, Building.CREATOR);
		assertEquals(describe(building), describe(copy));
		// The converted building is expected to list the level 2 floor first and the map-less
		// level 0 floor second.
		assertEquals(2, copy.getFloors().get(0).getLevel());
		assertNull(copy.getFloors().get(1).getDefaultMap());

		com.norlavik.model.Zone zoneModel = new com.norlavik.model.Zone();
		zoneModel.setId(4L);
		zoneModel.setName("Lobby");
		zoneModel.setDescription("entrance");
		zoneModel.setFloor(floors.get(2));
		ZonePoint a = new ZonePoint();
		a.setMapPoint(new MapPoint(1, 2));
		ZonePoint b = new ZonePoint();
		b.setMapPoint(new MapPoint(30, 40));
		zoneModel.setZonePoints(Arrays.asList(a, b));
		Zone zone = roundTrip(new Zone(zoneModel), Zone.CREATOR);
		// The floor id 8 and level 2 come from the model floor attached to the zone, not from
		// fields of the zone model itself.
		assertEquals("4|Lobby|entrance|8|2", zone.getId() + "|" + zone.getName() + "|" + zone.getDescription() + "|"
				+ zone.getFloorId() + "|" + zone.getFloorLevel());
		// The points are compared with a fresh conversion of the same model, so the test only
		// needs the points' equality.
		assertEquals(new Zone(zoneModel).getZonePoints(), zone.getZonePoints());

		Floor floor = building.getFloors().get(0);
		// Built from the level 2 floor at index 0, whose default map has tile sets; the key must
		// be equal after parcelling.
		TileKey key = new TileKey(building, floor, floor.getDefaultMap().getTiles().get(1), 3, 4);
		assertEquals(key, roundTrip(key, TileKey.CREATOR));

		DebugInfo info = new DebugInfo();
		info.setCalibrationData("[6.0, 1.0]");
		assertEquals("[6.0, 1.0]", roundTrip(info, DebugInfo.CREATOR).getCalibrationData());
		// A DebugInfo that never received calibration data must read back null, not an empty
		// string.
		assertNull(roundTrip(new DebugInfo(), DebugInfo.CREATOR).getCalibrationData());

		EvaluationParameters evaluation = roundTrip(
				new EvaluationParameters().setCandidateSpread(3).setFloorchangeInterval(4).setBuilding(building),
				EvaluationParameters.CREATOR);
		assertEquals(3, evaluation.getCandidateSpread());
		assertEquals(4, evaluation.getFloorchangeInterval());
		assertEquals(describe(building), describe(evaluation.getBuilding()));
		// A missing building must survive the round trip as null.
		assertNull(roundTrip(new EvaluationParameters(), EvaluationParameters.CREATOR).getBuilding());

		LocalizationParameters localization = roundTrip(new LocalizationParameters().setPositionUpdateInterval(1)
				.setTrackingInterval(2).setBatchPushInterval(3).setPositionCalculationInterval(4), LocalizationParameters.CREATOR);
		assertEquals("1 2 3 4", localization.getPositionUpdateInterval() + " " + localization.getTrackingInterval() + " "
				+ localization.getBatchPushInterval() + " " + localization.getPositionCalculationInterval());
	}

	@Test
	public void fittingResolution() {
		// mm per pixel is the base of 2 times the tile size, so size 4 gives 8; the insertion
		// order 4, 1, 2 checks that the choice does not depend on map order.
		Map map = new Map(defaultMap(4, 1, 2)); // 8, 2 and 4 mm per pixel
		// 1 lies nearest to 2, the finest set.
		assertEquals(2.0, map.getFittingResolution(1).getMmPerPixel(), 0);
		assertEquals(2.0, map.getFittingResolution(3).getMmPerPixel(), 0); // a tie goes to the finer
		// 3.5 is 0.5 from 4 and 1.5 from 2, so the 4 mm set wins.
		assertEquals(4.0, map.getFittingResolution(3.5).getMmPerPixel(), 0);
		Tiles coarsest = map.getFittingResolution(20);
		// A request beyond the coarsest set must return a separate instance, not the one stored
		// for 8 mm.
		assertNotSame(map.findTilesByMmPerPixel(8), coarsest);
		// It still carries the coarsest set's values: tile size 4, 8 mm per pixel, pixel width 200
		// times 4.
		assertEquals("4 8.0 800", coarsest.getTileSize() + " " + coarsest.getMmPerPixel() + " " + coarsest.getSumPixWidth());
		// A map with no tile sets has nothing to fit and gives null.
		assertNull(new Map(defaultMap()).getFittingResolution(3));
	}
}
