/*
 * Holds the view, map, position and mode state of the map surface, together with the arithmetic
 * that keeps zoom and pan in range. clampZoom derives the zoom limits from the surface and tile
 * sizes, and adjustMapPosition keeps the map covering the surface. selectFittingBackground
 * switches tile resolution and rescales the zoom so the scale on screen stays the same.
 * setBuilding leads to setFloor, which picks tiles, resets and clamps the zoom, centres the map
 * and notifies floor listeners; setMapXY notifies position listeners. Fields are volatile and
 * several methods lock the instance, and getCopy takes a snapshot under that lock.
 */
package com.norlavik.surface.library;

import android.graphics.Rect;

import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.TileKey;
import com.norlavik.library.model.Tiles;
import com.norlavik.library.model.Zone;
import com.norlavik.library.util.UnitConverter;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for all data set related.
 * 
 */
public class SurfaceState {

	// VIEW RELATED VARIABLES
	public volatile int surfaceWidth;
	public volatile int surfaceHeight;

	// MAP RELATED VARIABLES
	private volatile float mapX;
	/**
	 * mapX and mapY are the surface position of the map's top-left corner, in surface pixels.
	 */
	private volatile float mapY;
	/**
	 * Surface pixels per tile pixel of currentTiles; it changes whenever selectFittingBackground
	 * switches resolution.
	 */
	public volatile float mapZoomFactor = 1f;
	public volatile float mapZoomFactorMinimum = 0.0f;
	public volatile float mapZoomFactorMaximum = Float.MAX_VALUE;
	public volatile Building building;
	public volatile Floor currentFloor;
	public volatile Tiles currentTiles;

	// POI RELATED VARIABLES
	public volatile float userOrientationDegrees = Float.MAX_VALUE;
	public volatile float userPositionX = Float.MAX_VALUE;
	public volatile float userPositionY = Float.MAX_VALUE;
	public volatile int accuracy;
	public volatile List<Coordinate> debugCoordinates = new ArrayList<Coordinate>();
	public volatile List<Coordinate> routingPath;

	// VIEW SETTINGS
	public volatile boolean debugEnabled = false;
	public volatile boolean overviewMode = false;
	public volatile boolean lockOnUserPosition = false;
	public volatile boolean paintAllZones = false;
	public volatile boolean orientedNaviArrow = false;
	public volatile boolean autoSelect = true;
	// this is the level that was set by the library during a position update
	public static final int NO_FLOOR_SELECTED_BY_LIBRARY = Integer.MIN_VALUE;
	public volatile int lastFloorLevelSelectedByLibrary = NO_FLOOR_SELECTED_BY_LIBRARY;

	// POLY RELATED VARIABLES
	public volatile List<Zone> zones = new ArrayList<Zone>();
	public volatile Zone selectedZone = null;

	// Zoom THRESHOLD AND MARGIN
	private static final int MAX_ZOOM_BASE_DP = (int) UnitConverter.convertPixelsToDp(10);

	/**
	 * A contains check on registration keeps each listener at most once.
	 */
	private ArrayList<MapPositionListener> mapPositionListeners = new ArrayList<MapPositionListener>();

	private ArrayList<FloorChangeListener> floorChangeListeners = new ArrayList<FloorChangeListener>();

	/**
	 * Changes the map position and informs all registered listeners
	 */
	public synchronized void setMapXY(float mapX, float mapY) {
		this.mapX = mapX;
		this.mapY = mapY;
		// Only this setter notifies listeners; centerMap, clampZoom and adjustMapPosition write
		// mapX and mapY directly.
		if (mapPositionListeners.size() > 0) {
			for (MapPositionListener listener : mapPositionListeners) {
				listener.positionUpdate(this);
			}
		}
	}

	public float getMapX() {
		return mapX;
	}

	public float getMapY() {
		return mapY;
	}

	/**
	 * Tiles are 256 pixels, scaled by zoom. Example: zoom 1, margin 0, surface 500x300, mapX -100,
	 * mapY 0, tiles 1024x512: the overlap is (100,0)-(600,300), columns 0..599/256 = 0..2, rows
	 * 0..299/256 = 0..1, which gives a 2x3 array.
	 */
	public TileKey[][] getVisibleTiles(int visibleTilesMargin) {
		final float tileSize = 256.0f * this.mapZoomFactor;
		int visibleTilesMarginAsSurface = (int) (visibleTilesMargin * tileSize);

		Rect tileRect = new Rect(0, 0, (int) (this.currentTiles.getSumPixWidth() * this.mapZoomFactor), (int) (this.currentTiles.getSumPixHeight() * this.mapZoomFactor));

		// Negating the offset turns surface edges into map pixels; the margin widens the window by
		// whole tiles on every side.
		Rect rect = new Rect((int) (-mapX - visibleTilesMarginAsSurface), (int) (-mapY - visibleTilesMarginAsSurface), (int) (-mapX + surfaceWidth + visibleTilesMarginAsSurface), (int) (-mapY + surfaceHeight
				+ visibleTilesMarginAsSurface));

		// On success, Rect.intersect shrinks tileRect to the overlap; with no overlap no tile is
		// visible, so null is returned.
		if (!tileRect.intersect(rect)) {
			return null;
		}

		// Indices are inclusive; right and bottom are exclusive edges, so their last pixel counts.
		rect = new Rect((int) (tileRect.left / tileSize), (int) (tileRect.top / tileSize), (int) ((tileRect.right - 1) / tileSize), (int) ((tileRect.bottom - 1) / tileSize));

		// Rows follow y and columns follow x; adding top and left back gives each TileKey its
		// absolute row and column.
		TileKey[][] tiles = new TileKey[rect.bottom - rect.top + 1][rect.right - rect.left + 1];
		for (int i = 0; i <= rect.bottom - rect.top; i++) {
			for (int j = 0; j <= rect.right - rect.left; j++) {
				tiles[i][j] = new TileKey(this.building, this.currentFloor, this.currentTiles, i + rect.top, j + rect.left);
			}
		}

		return tiles;
	}

	/**
	 * Selects the background resolution fitting the current zoom and adjusts the map zoom level accordingly.
	 */
	public void selectFittingBackground() {
		// Computes the current millimetres per surface pixel, asks the floor's default map for a
		// fitting resolution, then sets the new zoom to that resolution's mm per pixel divided by
		// the current value. Example: tiles at 20 mm/px and zoom 2 give 10; a 10 mm/px resolution
		// then gets zoom 1, so the scale looks the same.
		if (currentFloor == null || currentTiles == null) {
			return;
		}
		float zoomFactor = mapZoomFactor;
		double mmPerPixel = currentTiles.getMmPerPixel() / zoomFactor;
		Tiles fittingResolution = currentFloor.getDefaultMap().getFittingResolution(mmPerPixel);
		if (fittingResolution == null || currentTiles.equals(fittingResolution)) {
			return;
		}
		synchronized (this) {
			// Recomputed under the lock from the tiles current at that moment, using the zoom read
			// before locking.
			mmPerPixel = currentTiles.getMmPerPixel() / zoomFactor;
			mapZoomFactor = (float) (fittingResolution.getMmPerPixel() / mmPerPixel);
			currentTiles = fittingResolution;
			// determineZoomCaps may clamp the new zoom and call this method again; the instance
			// lock is reentrant.
			determineZoomCaps();
		}
	}

	private void centerMap() {
		// Negative when the scaled map is larger than the surface, positive when smaller. Example:
		// surface 1000 wide and map 1500 wide at zoom 1 give mapX -250.
		mapX = (surfaceWidth - (currentTiles.getSumPixWidth() * mapZoomFactor)) / 2;
		mapY = (surfaceHeight - (currentTiles.getSumPixHeight() * mapZoomFactor)) / 2;
	}

	public void determineZoomCaps() {
		clampZoom(true);
	}

	private void clampZoom(boolean adjustMapPos) {
		// setFloor passes false, so caps are still computed in debug mode before setFloor opens
		// them; overview mode always keeps its own zoom.
		if ((debugEnabled && adjustMapPos) || (overviewMode)) {
			return;
		}
		if (currentTiles == null) {
			return;
		}
		// The larger ratio makes the map cover the surface in both directions. Example: surface
		// 1000x500 and tiles 2000x2000 give max(0.5, 0.25) = 0.5.
		this.mapZoomFactorMinimum = Math.max((surfaceWidth - 0) / (float) currentTiles.getSumPixWidth(), (surfaceHeight - 0) / (float) currentTiles.getSumPixHeight());
		this.mapZoomFactorMaximum = (float) (currentTiles.getMmPerPixel() / MAX_ZOOM_BASE_DP);

		if (mapZoomFactor < this.mapZoomFactorMinimum) {
			mapZoomFactor = this.mapZoomFactorMinimum;
			selectFittingBackground();
		} else if (mapZoomFactor > this.mapZoomFactorMaximum) {
			float ratio = this.mapZoomFactorMaximum / mapZoomFactor;
			// Scaling the offset by the zoom ratio keeps the same map point at the surface's
			// top-left corner. Example: zoom 4 capped to 2 gives ratio 0.5, so mapX -800 becomes
			// -400.
			this.mapX *= ratio;
			this.mapY *= ratio;
			mapZoomFactor = mapZoomFactorMaximum;
			selectFittingBackground();
		}
	}

	public void adjustMapPosition() {
		if (debugEnabled || overviewMode) {
			return;
		}
		if (currentTiles == null) {
			return;
		}
		// mapX may run from surfaceWidth minus the scaled map width up to 0. Example: a 2000-pixel
		// map at zoom 0.5 is 1000 wide, so on an 800-wide surface mapX is clamped into [-200, 0].
		int minLeft = (int) -(currentTiles.getSumPixWidth() * mapZoomFactor) + surfaceWidth - 0;
		int maxLeft = 0;
		int minTop = (int) -(currentTiles.getSumPixHeight() * mapZoomFactor) + surfaceHeight - 0;
		int maxTop = 0;
		if (mapX > maxLeft) {
			mapX = maxLeft;
		} else if (mapX < minLeft) {
			mapX = minLeft;
		}
		if (mapY < minTop) {
			mapY = minTop;
		} else if (mapY > maxTop) {
			mapY = maxTop;
		}
	}

	public boolean isOutOfBoundaries() {
		return isOutOfBoundariesX() || isOutOfBoundariesY();
	}

	public boolean isOutOfBoundariesX() {
		// Uses the same bounds as adjustMapPosition, but only debug mode turns the check off; a
		// map narrower than the surface, as overview centres it, has mapX above 0 and counts as
		// out of bounds.
		if (debugEnabled) {
			return false;
		}
		if (currentTiles == null) {
			return false;
		}
		int minLeft = (int) -(currentTiles.getSumPixWidth() * mapZoomFactor) + surfaceWidth - 0;
		int maxLeft = 0;
		if (mapX > maxLeft || mapX < minLeft) {
			return true;
		}
		return false;
	}

	public boolean isOutOfBoundariesY() {
		if (debugEnabled) {
			return false;
		}
		if (currentTiles == null) {
			return false;
		}
		int minTop = (int) -(currentTiles.getSumPixHeight() * mapZoomFactor) + surfaceHeight - 0;
		int maxTop = 0;
		if (mapY > maxTop || mapY < minTop) {
			return true;
		}
		return false;
	}

	public synchronized void setFloor(Floor floor) {
		if (this.building == null) {
			return;
		}
		if (floor == null) {
			return;
		}
		// Only a change of floor id does anything, so selecting the current floor again keeps zoom
		// and position.
		if ((this.currentFloor == null || this.currentFloor.getId() != floor.getId())) {
			currentFloor = floor;
			if (currentTiles == null) {
				currentTiles = currentFloor.getDefaultMap().getFittingResolution(0.0);
			} else {
				selectFittingBackground();
			}
			// Zoom drops to 0 so that clampZoom raises it to the minimum. clampZoom(false) also
			// runs in debug mode, whose open limits are put back just below.
			mapZoomFactor = 0.0f;
			if (overviewMode) {
				determineMinimumZoomFactorOverviewMode();
			} else {
				clampZoom(false);
			}
			if (debugEnabled) {
				mapZoomFactorMinimum = 0f;
				mapZoomFactorMaximum = Float.MAX_VALUE;
			}
			// Centring and the listener calls come after the zoom is settled, so listeners see the
			// final zoom and position.
			centerMap();
			if (floorChangeListeners.size() > 0) {
				for (FloorChangeListener listener : floorChangeListeners) {
					listener.floorChanged(this);
				}
			}
		}
	}

	public synchronized void setBuilding(Building building) {
		this.building = building;
		currentFloor = null;
		currentTiles = null;
		this.userPositionX = Float.MAX_VALUE;
		this.userPositionY = Float.MAX_VALUE;
		this.debugCoordinates.clear();
		if (building != null) {
			// Needs a non-empty floor list, and shows the first listed floor; currentFloor was
			// cleared above, so setFloor always goes ahead.
			setFloor(building.getFloors().get(0));
		}
	}

	public final synchronized SurfaceState getCopy() {
		// The copy points to the same lists and model objects. overviewMode, lockOnUserPosition
		// and the listener lists are not copied, so the copy keeps their defaults and has no
		// listeners.
		SurfaceState s = new SurfaceState();
		s.surfaceWidth = surfaceWidth;
		s.surfaceHeight = surfaceHeight;
		s.mapX = mapX;
		s.mapY = mapY;
		s.mapZoomFactor = mapZoomFactor;
		s.mapZoomFactorMinimum = mapZoomFactorMinimum;
		s.mapZoomFactorMaximum = mapZoomFactorMaximum;
		s.building = building;
		s.currentFloor = currentFloor;
		s.currentTiles = currentTiles;
		s.userOrientationDegrees = userOrientationDegrees;
		s.userPositionX = userPositionX;
		s.userPositionY = userPositionY;
		s.accuracy = accuracy;
		s.debugEnabled = debugEnabled;
		s.debugCoordinates = debugCoordinates;
		s.zones = zones;
		s.selectedZone = selectedZone;
		s.routingPath = routingPath;
		s.autoSelect = autoSelect;
		s.lastFloorLevelSelectedByLibrary = lastFloorLevelSelectedByLibrary;

		s.paintAllZones = paintAllZones;
		s.orientedNaviArrow = orientedNaviArrow;
		return s;
	}

	public void setMapOverView(boolean overviewMode) {
		// Turning overview off leaves zoom and position as they were; the fragment's resetMapState
		// recomputes them afterwards.
		this.overviewMode = overviewMode;
		if (overviewMode) {
			determineMinimumZoomFactorOverviewMode();
		}
	}

	/**
	 * Calculates the zoom factor at which the whole map fits into the surface and centers the map.
	 */
	public void determineMinimumZoomFactorOverviewMode() {
		// Listeners hear of a (0, 0) position before the zoom is computed; centerMap then moves
		// the map without a further notification.
		setMapXY(0f, 0f);
		if (currentTiles == null) {
			return;
		}
		float zoomX = surfaceWidth / (float) currentTiles.getSumPixWidth();
		float zoomY = surfaceHeight / (float) currentTiles.getSumPixHeight();
		synchronized (this) {
			// The smaller ratio fits the whole map, unlike clampZoom's larger one. Example:
			// surface 1000x500 and tiles 2000x2000 give 0.25, a 500x500 map centred at mapX 250,
			// mapY 0.
			mapZoomFactor = Math.min(zoomY, zoomX);
			centerMap();
		}
		selectFittingBackground();
	}

	public void registerMapPositionListener(MapPositionListener listener) {
		if (!mapPositionListeners.contains(listener)) {
			mapPositionListeners.add(listener);
		}
	}

	public void removeMapPositionListener(MapPositionListener listener) {
		mapPositionListeners.remove(listener);
	}

	public void registerFloorChangeListener(FloorChangeListener floorListener) {
		if (!floorChangeListeners.contains(floorListener)) {
			floorChangeListeners.add(floorListener);
		}
	}

	public void removeFloorChangeListener(FloorChangeListener floorListener) {
		floorChangeListeners.remove(floorListener);
	}

	public interface MapPositionListener {

		public void positionUpdate(SurfaceState state);

	}

	public interface FloorChangeListener {

		public void floorChanged(SurfaceState state);

	}

}
