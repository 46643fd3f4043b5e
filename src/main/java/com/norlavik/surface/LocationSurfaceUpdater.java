/*
 * Receives indoor-positioning callbacks, mirrors them into the shared SurfaceState and asks the
 * IndoorsSurface to repaint. A building load resets floor, route and zone state and fetches zones
 * asynchronously. Position updates either overwrite the state directly or, on the same floor as a
 * known position, start two Scrollers that a background thread samples under the surfaceState lock
 * until they finish. After each position update the first zone containing the coordinate becomes
 * the selected zone.
 */
package com.norlavik.surface;

import android.content.Context;
import android.widget.Scroller;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationAdapter;
import com.norlavik.library.callbacks.ZoneCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfaceState;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSurfaceUpdater extends IndoorsLocationAdapter
{
	private static final Logger logger = LoggerFactory.getLogger(LocationSurfaceUpdater.class.getSimpleName());

	private Scroller positionScroller;

	private Scroller accuracyScroller;

	private IndoorsSurface surface;

	private SurfaceState surfaceState;

	private boolean zoneSelectionEnabled = true;

	public LocationSurfaceUpdater(final Context context, final IndoorsSurface surface, final SurfaceState surfaceState)
	{
		this.surface = surface;
		this.surfaceState = surfaceState;
		positionScroller = new Scroller(context.getApplicationContext());
		accuracyScroller = new Scroller(context.getApplicationContext());
	}

	@Override
	public void onError(IndoorsException error)
	{
		logger.error("client received error", error);
	}

	@Override
	public void buildingLoaded(Building building)
	{
		synchronized(surfaceState)
		{
			// Resetting the library floor makes the next positionUpdated fail its same-floor test
			// unless its z equals this sentinel, so the first position in a new building is set
			// directly rather than animated.
			surfaceState.lastFloorLevelSelectedByLibrary = SurfaceState.NO_FLOOR_SELECTED_BY_LIBRARY;
			surfaceState.routingPath = null;
			surfaceState.setBuilding(building);
		}
		surface.updatePainter();
		// Zones are cleared before the request, so until the callback below replaces the list,
		// position updates select no zone.
		surfaceState.zones = new ArrayList<Zone>();
		surfaceState.selectedZone = null;
		IndoorsFactory.getInstance().getZones(building, new ZoneCallback()
		{
			@Override
			public void setZones(ArrayList<Zone> zones)
			{
				surfaceState.zones = zones;
			}
		});
	}

	/**
	 * Smoothing of position updates. <br>
	 * Initial positions are set directly on the surface state (hard set). Updates to an existing position are animated
	 * towards the new value (soft set). <br>
	 * An existing position fulfills these criteria:<br>
	 * <ul>
	 * <li>x and y differ from Float.MAX_VALUE (which are 'null' values in this context)</li>
	 * <li>the new z value is the same as the last known one</li>
	 * </ul>
	 */
	@Override
	public void positionUpdated(final Coordinate coordinate, final int accuracy)
	{
		positionScroller.abortAnimation();
		accuracyScroller.abortAnimation();

		synchronized(surfaceState)
		{
			// An Integer.MAX_VALUE component marks an unknown position; it is stored as the
			// Float.MAX_VALUE sentinels, which also forces the next known position to be set
			// directly.
			if(coordinate.x == Integer.MAX_VALUE || coordinate.y == Integer.MAX_VALUE)
			{
				surfaceState.userPositionX = Float.MAX_VALUE;
				surfaceState.userPositionY = Float.MAX_VALUE;
			}
			else
			{
				if(Float.MAX_VALUE != surfaceState.userPositionX && Float.MAX_VALUE != surfaceState.userPositionY
						&& coordinate.z == (surfaceState.lastFloorLevelSelectedByLibrary))
				{
					final int SMOOTH_TIME_MS = 2000;

					int originX = (int)surfaceState.userPositionX;
					int originY = (int)surfaceState.userPositionY;
					int originAccuracy = surfaceState.accuracy;

					// Example: state at (100, 200) and new coordinate (160, 200) give a scroll by
					// (60, 0) over two seconds; fractional state values are truncated by the int
					// casts.
					positionScroller.startScroll(originX, originY, coordinate.x - originX, coordinate.y - originY,
							SMOOTH_TIME_MS);
					// Accuracy is animated on the scroller's x axis only; its y axis stays at 0
					// and is never read.
					accuracyScroller.startScroll(originAccuracy, 0, accuracy - originAccuracy, 0, SMOOTH_TIME_MS);

					// if it should be smoothed, it belongs to the same level
					surfaceState.lastFloorLevelSelectedByLibrary = coordinate.z;

					Thread updateThread = new Thread()
					{
						@Override
						public void run()
						{
							for(;;)
							{
								synchronized(surfaceState)
								{
									// Both scrollers run for SMOOTH_TIME_MS, so the position
									// scroller finishing ends the loop for both.
									boolean finishedX = !positionScroller.computeScrollOffset();
									accuracyScroller.computeScrollOffset();
									if(finishedX)
									{
										logger.debug("Surface_" + Thread.currentThread().getName() + ": "
												+ "smoothing FINISHED");
										// smoothing finished. don't adjust view anymore.
										break;
									}
									surfaceState.userPositionX = positionScroller.getCurrX();
									surfaceState.userPositionY = positionScroller.getCurrY();
									surfaceState.accuracy = accuracyScroller.getCurrX();
								}
								if(surfaceState.lockOnUserPosition) surface.checkUserPositionVisible();
								surface.updatePainter();

								// ~12x per second
								try
								{
									Thread.sleep(82);
								}
								catch(InterruptedException e)
								{
									Thread.currentThread().interrupt();
								}
							}
						}
					};
					updateThread.start();
				}
				else
				{
					// Hard set: there is no known position yet, the last one was the unknown
					// sentinel, or z differs from the last floor reported by the library.
					logger.debug("Skipped smoothing on initial value.");
					surfaceState.userPositionX = coordinate.x;
					surfaceState.userPositionY = coordinate.y;
					surfaceState.lastFloorLevelSelectedByLibrary = coordinate.z;
					surfaceState.accuracy = accuracy;
					surface.updatePainter();
				}
			}
		}

		// zones
		if(zoneSelectionEnabled)
		{
			boolean notSelected = true;
			if(surfaceState.zones != null)
			{
				// Zones are checked in list order and the first one containing the coordinate
				// wins; with no match the selection is cleared below.
				for(Zone zone : surfaceState.zones)
				{
					if(zone.containsPosition(coordinate))
					{
						surfaceState.selectedZone = zone;
						notSelected = false;
						break;
					}
				}
			}
			if(notSelected) surfaceState.selectedZone = null;
		}
	}

	@Override
	public void orientationUpdated(final float userOrientation)
	{
		// Only stores the angle; no repaint is requested here, so the new orientation shows on the
		// next paint triggered elsewhere.
		if(surfaceState.userOrientationDegrees == userOrientation) return;
		surfaceState.userOrientationDegrees = userOrientation;
	}

	@Override
	public void changedFloor(final int floorLevel, final String floorName)
	{
		synchronized(surfaceState)
		{
			// The level is recorded before the building check, so later position updates compare
			// against it even when no map is loaded yet.
			surfaceState.lastFloorLevelSelectedByLibrary = floorLevel;
			if(surfaceState.building == null)
			{
				logger.error("lib wants to set floor but no map loaded");
				return;
			}
			if(surfaceState.autoSelect)
			{
				surfaceState.setFloor(surfaceState.building.getFloorByLevel(floorLevel));
				surface.updatePainter();
			}
		}
	}

	@Override
	public void candidateSpread(final ArrayList<Coordinate> coordinates)
	{
		// ArrayList.equals compares elements with Coordinate.equals, which ignores score, so a
		// spread with the same positions in the same order but new scores is skipped.
		if(coordinates.equals(surfaceState.debugCoordinates)) return;

		surfaceState.debugCoordinates = coordinates;
		surface.updatePainter();
	}
}
