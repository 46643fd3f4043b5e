/*
 * Renders the map surface in Robolectric's native graphics mode and checks pixels by colour. The
 * first test builds an IndoorsSurfaceFragment in an activity, enters the example building, then
 * follows floor tiles, zones, the user's position, a route, zooming, view modes and a tap. The
 * second drives a SurfaceState with no view, to check the zoom limits and which tiles are visible.
 * The helpers x and y turn map millimetres into surface pixels through the state the first test
 * stores in a field, and blend and assertColour compare translucent paint with a small tolerance.
 */
package com.norlavik.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.norlavik.Harness;
import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationAdapter;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.callbacks.LoadingBuildingCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.TileKey;
import com.norlavik.model.FeatureEnum;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurfaceFactory;
import com.norlavik.surface.library.IndoorsSurfaceFragment;
import com.norlavik.surface.library.SurfaceState;
import com.norlavik.surface.library.ViewMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurfaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() throws InterruptedException {
		// No backend is started in this class, hence null.
		Harness.release(null);
	}

	private Building importExample(Indoors indoors) throws Exception {
		File maps = tmp.newFolder("maps");
		Harness.exampleMap(maps, "example.idm");
		indoors.addMapDirectory(maps);
		List<Building> imported = new ArrayList<Building>();
		indoors.getImportedBuildings(imported::addAll);
		Harness.await(() -> !imported.isEmpty());
		return imported.get(0);
	}

	/**
	 * Paints the view into a fresh ARGB bitmap of its own size; the view must already be laid out,
	 * since createBitmap refuses a width or height of 0.
	 */
	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void surfacePaintsTheBuilding() throws Exception {
		Harness.startWorker();
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		// The fragment is added to this container by its generated id.
		container.setId(View.generateViewId());
		activity.setContentView(container);

		Harness.Calls calls = new Harness.Calls();
		final List<Building> entered = new ArrayList<Building>();
		IndoorsFactory.Builder indoorsBuilder = new IndoorsFactory.Builder().setContext(activity).setApiKey("test-key")
				.setServiceCallback(calls).setUserInteractionListener(new IndoorsLocationAdapter() {
					@Override
					public void buildingLoaded(Building building) {
						entered.add(building);
					}
				});
		IndoorsSurfaceFragment fragment = new IndoorsSurfaceFactory.Builder().setContext(activity)
				.setIndoorsBuilder(indoorsBuilder).build();
		// Behind the licence check, as Harness.connect does.
		Indoors indoors = IndoorsFactory.getInstance();
		Harness.admit(indoors, EnumSet.of(FeatureEnum.Localization, FeatureEnum.LocalMaps, FeatureEnum.Routing));
		activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
		Harness.await(() -> calls.calls.contains("connected"));
		indoors.setLocatedBuilding(importExample(indoors), new LocalizationParameters());
		// Waits until both the listener and the fragment hold the building.
		Harness.await(() -> !entered.isEmpty() && fragment.getBuilding() != null);
		View surface = fragment.getIndoorsSurface();
		state = fragment.getSurfaceState();
		// Zones arrive after the building, so the test waits for them before reading colours.
		Harness.await(() -> !state.zones.isEmpty());

		// The library moves to the ground floor: its tiles, ground and walls, are painted.
		LocationSurfaceUpdater updater = (LocationSurfaceUpdater) indoorsBuilder.getSurfaceListener();
		updater.changedFloor(0, "Ground floor");
		// Tiles are painted as they arrive, so the surface is redrawn until the ground colour
		// shows.
		Harness.await(() -> draw(surface).getPixel(x(10000), y(3000)) == GROUND);
		assertEquals(WALL, draw(surface).getPixel(x(8000), y(2500)));

		// A position in the lobby, which selects that zone, and a route from it; locked on the user.
		updater.positionUpdated(new Coordinate(6500, 6000, 0), 800);
		state.routingPath = Arrays.asList(new Coordinate(6500, 6000, 0), new Coordinate(8500, 6000, 0));
		fragment.setViewMode(ViewMode.LOCK_ON_ME);
		Bitmap b = draw(surface);
		// Writes the frame to target/surface.png, which needs a target folder in the working
		// directory.
		try (FileOutputStream png = new FileOutputStream("target/surface.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// LOCK_ON_ME centres the map on the user, so the point is drawn in the middle of the
		// surface.
		assertEquals(POINT, b.getPixel(surface.getWidth() / 2, surface.getHeight() / 2));
		assertEquals(ZONE_FRAME, b.getPixel(x(8000), y(9500)));
		// The inner fill is translucent; blend gives the expected mix, and assertColour allows for
		// rounding.
		assertColour(blend(GROUND, ZONE_INNER), b.getPixel(x(3000), y(9500)));
		// One pixel below the route's line.
		assertEquals(ROUTE, b.getPixel(x(7500), y(6000) + 1));
		// the end marker stands on the route's last point
		assertEquals(END_MARKER, b.getPixel(x(8500), y(5000)));
		// Ten pixels right of where the route ends, fixed before zooming; the ground shows there
		// until zooming in stretches the route past it.
		int routeEnd = x(8500) + 10;
		assertEquals(GROUND, b.getPixel(routeEnd, y(6000) + 1));

		// Zooming in around the centre, where the user is, stretches the route; zooming out brings it back.
		fragment.zoomIn();
		b = draw(surface);
		assertEquals(ROUTE, b.getPixel(routeEnd, y(6000) + 1));
		fragment.zoomOut();
		assertEquals(GROUND, draw(surface).getPixel(routeEnd, y(6000) + 1));

		// NONE paints the map over the whole surface, OVERVIEW the whole floor inside it, DEBUG adds tile frames.
		fragment.setViewMode(ViewMode.NONE);
		b = draw(surface);
		// In NONE no pixel has the empty-tile or debug colour.
		assertEquals(0, count(b, NO_TILE) + count(b, DEBUG));
		fragment.setViewMode(ViewMode.OVERVIEW);
		Harness.await(() -> draw(surface).getPixel(x(10000), y(3000)) == GROUND);
		b = draw(surface);
		// Two pixels below the top edge, in the middle, lies outside the floor in OVERVIEW and is
		// painted as no tile.
		assertEquals(NO_TILE, b.getPixel(surface.getWidth() / 2, 2));
		fragment.setViewMode(ViewMode.DEBUG);
		b = draw(surface);
		assertTrue(count(b, DEBUG) > 0);

		// A tap tells the listener the map position under it.
		fragment.setViewMode(ViewMode.LOCK_ON_ME);
		final List<Coordinate> taps = new ArrayList<Coordinate>();
		fragment.registerOnSurfaceClickListener(taps::add);
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart, at the pixel of map point 6500, 6000, make one tap.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x(6500), y(6000), 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x(6500), y(6000), 0));
		assertEquals(1, taps.size());
		// The tap is mapped back to millimetres within 2, the loss from the integer pixel.
		assertEquals(6500, taps.get(0).x, 2);
		assertEquals(6000, taps.get(0).y, 2);
		assertEquals(0, taps.get(0).z);
	}

	@Test
	public void zoomCapsAndVisibleTiles() throws Exception {
		Harness.startWorker();
		Harness.Calls calls = new Harness.Calls();
		Indoors indoors = Harness.connect(calls, EnumSet.of(FeatureEnum.LocalMaps));
		Harness.await(() -> calls.calls.contains("connected"));
		// A SurfaceState with no view: only its surface size, 300 by 200, is set.
		SurfaceState s = new SurfaceState();
		s.surfaceWidth = 300;
		s.surfaceHeight = 200;
		final List<Building> loaded = new ArrayList<Building>();
		indoors.getBuilding(importExample(indoors), new LoadingBuildingCallback() {
			public void loadingBuilding(int progress) {
			}

			public void buildingLoaded(Building building) {
				loaded.add(building);
			}

			public void onError(IndoorsException error) {
			}
		});
		Harness.await(() -> !loaded.isEmpty());
		// The top floor at its finest tiles, 400 x 240 px at 50 mm/px.
		s.setBuilding(loaded.get(0));
		assertEquals(50, s.currentTiles.getMmPerPixel(), 0);
		// The zoom starts at the least that fills the surface, and stops at 10 px (mdpi) a 50 mm pixel.
		assertEquals(200 / 240f, s.mapZoomFactor, 1e-4);
		s.mapZoomFactor = 100;
		s.determineZoomCaps();
		// A factor far over the cap is brought down to it by determineZoomCaps.
		assertEquals(5, s.mapZoomFactor, 1e-4);

		// Map pixels 200 to 400 of 400 show; tiles are 256 px.
		s.mapZoomFactor = 1;
		// At factor 1 and map x -200 the 300 px surface shows map pixels 200 to 400. Column 0
		// covers 0 to 255 and column 1 covers 256 to 399, and the 240 px height fits in one row.
		s.setMapXY(-200, 0);
		TileKey[][] tiles = s.getVisibleTiles(0);
		assertEquals(1, tiles.length);
		assertEquals(0, tiles[0][0].getCol());
		assertEquals(1, tiles[0][1].getCol());
		s.setMapXY(-300, 0);
		// At -300 only pixels 300 to 400 show, all in column 1.
		assertEquals(1, s.getVisibleTiles(0)[0].length);
		assertEquals(2, s.getVisibleTiles(1)[0].length);
		s.setMapXY(-500, 0);
		// At -500 the map lies wholly off the surface, and null is returned.
		assertNull(s.getVisibleTiles(0));

		// Without caps (debug), zooming out picks the coarser tiles and keeps the scale on screen.
		s.debugEnabled = true;
		s.mapZoomFactor = 0.4f;
		s.selectFittingBackground();
		assertEquals(2, s.currentTiles.getTileSize());
		// Taking the coarser tiles doubles the factor, 0.4 to 0.8.
		assertEquals(0.8f, s.mapZoomFactor, 1e-4);
	}

	private static final int GROUND = 0xFFF5F5F0, WALL = 0xFF404048, NO_TILE = 0xFFE0E0E0, POINT = 0xFF1E88E5,
			ROUTE = 0xFFF57C00, ZONE_FRAME = 0xFF00695C, ZONE_INNER = 0x4000897B, DEBUG = 0xFFD81B60,
			END_MARKER = 0xFFC62828;
	/**
	 * Set by surfacePaintsTheBuilding and read by x and y.
	 */
	private SurfaceState state;

	/** Where a map position in mm is painted on the surface. */
	private int x(int mm) {
		// Divides by mm per pixel, scales by the zoom and adds the map offset; 10000 mm at 50
		// mm/px, factor 1 and map x 0 lands at pixel 200.
		return (int) (mm / state.currentTiles.getMmPerPixel() * state.mapZoomFactor + state.getMapX());
	}

	private int y(int mm) {
		// The same mapping along y, with the map's y offset.
		return (int) (mm / state.currentTiles.getMmPerPixel() * state.mapZoomFactor + state.getMapY());
	}

	private static int count(Bitmap b, int colour) {
		int n = 0;
		// Counts pixels exactly equal to the colour, alpha included, over the whole bitmap.
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == colour)
					n++;
		return n;
	}

	/** A translucent colour painted over an opaque one. */
	private static int blend(int under, int over) {
		// Each of blue, green and red is (over × a + under × (255 − a)) / 255, with a the over
		// colour's alpha, and the result is opaque; for ZONE_INNER over GROUND, red is (0 × 64 +
		// 245 × 191) / 255 = 183.
		int a = over >>> 24, c = 0xFF000000;
		for (int shift = 0; shift < 24; shift += 8)
			c |= ((((over >> shift) & 0xFF) * a + ((under >> shift) & 0xFF) * (255 - a)) / 255) << shift;
		return c;
	}

	private static void assertColour(int expected, int actual) {
		// Compares all four bytes, alpha too, each within 2, and reports the actual colour in hex
		// on failure.
		for (int shift = 0; shift < 32; shift += 8)
			assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 2);
	}
}
