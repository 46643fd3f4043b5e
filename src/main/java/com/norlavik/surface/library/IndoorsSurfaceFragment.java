/*
 * Shows an indoor map surface inside a retained fragment and ties it to the lifecycle of the
 * indoor location service. The constructor registers the fragment as the passive service callback.
 * When connected() runs, it stores the service instance. The surface and user-interaction location
 * listeners are then added in connected() or onStart, whichever comes later, and removed in
 * onStop. The view-mode, floor, zoom and zone setters change the SurfaceState taken from the
 * surface factory builder, and most of them then ask the surface to repaint. onDestroy destroys
 * the surface, stops the service features if it was connected, and releases the factory instance.
 */
package com.norlavik.surface.library;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;
import com.norlavik.shared.geo.GeoCoordinateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lint check flags fragments whose only constructor takes arguments. Because the constructor
 * calls setRetainInstance(true), this same instance and its constructor arguments are kept across
 * configuration changes.
 */
@SuppressLint("ValidFragment")
public class IndoorsSurfaceFragment extends Fragment implements IndoorsServiceCallback {

	/**
	 * The anonymous subclass reports this class as its enclosing class, so the logger is named
	 * after the fragment without a class literal.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	
	/**
	 * Null until connected() stores it; the lifecycle methods that use it check isConnected first.
	 */
	private Indoors indoors;
	private IndoorsSurfaceFactory.Builder surfaceFactoryBuilder;
	private IndoorsFactory.Builder factoryBuilder;
	private IndoorsSurface surface;

	private boolean isConnected;
	private FrameLayout rootLayout;
	/**
	 * The setters below change this object in place; only some of them call updateSurface
	 * afterwards.
	 */
	private SurfaceState surfaceState;
	
	public IndoorsSurfaceFragment(IndoorsFactory.Builder factoryBuilder, IndoorsSurfaceFactory.Builder surfaceFactoryBuilder, IndoorsSurface surface) {
		this.factoryBuilder = factoryBuilder;
		this.surfaceFactoryBuilder = surfaceFactoryBuilder;
		this.surface = surface;
		this.surfaceState = surfaceFactoryBuilder.getSurfaceState();
		// Lets the service call connected() on this fragment once it is ready; until then
		// isConnected stays false.
		factoryBuilder.setPassiveServiceCallback(this);
		setRetainInstance(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listeners are added here only if the service connected before this start, otherwise
		// connected() adds them; onStop removes the same two, so registration matches the started
		// period.
		if (isConnected) {
			indoors.registerLocationListener(factoryBuilder.getSurfaceListener());
			indoors.registerLocationListener(factoryBuilder.getUserInteractionListener());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built once and reused: the retained fragment gets onCreateView again for each new
		// activity and must return the same surface rather than create a second one.
		if (this.rootLayout == null) {
			this.rootLayout = new FrameLayout(getActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			this.rootLayout.addView(surface, params);
		}
		return this.rootLayout;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (isConnected) {
			IndoorsFactory.getInstance().removeLocationListener(factoryBuilder.getSurfaceListener());
			IndoorsFactory.getInstance().removeLocationListener(factoryBuilder.getUserInteractionListener());
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the root layout from its old container lets the next onCreateView return it
		// again; adding a view that still has a parent throws.
		if (this.surface != null) {
			ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
			if (parent != null) {
				parent.removeView(this.rootLayout);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The surface is destroyed on every call, while evaluation mode and direct networking are
		// stopped only if the service had connected; the factory instance is released either way.
		this.surface.destroySurface();
		if (isConnected) {
			indoors.disableEvaluationMode();
			indoors.stopDirectNet();
		}
		isConnected = false;
		IndoorsFactory.releaseInstance(factoryBuilder.getServiceCallback());
	}

	public void updateSurface() {
		surface.updatePainter();
	}
	
	public void setAutoSelectFloor(boolean enabled) {
		surfaceState.autoSelect = enabled;
	}
	
	/**
	 * Every mode starts from resetMapState, so flags from the previous mode never carry over, and
	 * the surface repaints once at the end. LOCK_ON_ME sets the lock before recomputing caps and
	 * position, then centerUserPosition moves to the user's floor if a level is known.
	 */
	public void setViewMode(ViewMode viewMode) {
		switch (viewMode) {
		case DEBUG:
			resetMapState();
			surfaceState.debugEnabled = true;
			// These open limits last because they are set after resetMapState: with debugEnabled
			// true, determineZoomCaps returns before recomputing them.
			surfaceState.mapZoomFactorMinimum = 0;
			surfaceState.mapZoomFactorMaximum = Float.MAX_VALUE;
			break;
		case LOCK_ON_ME:
			resetMapState();
			surfaceState.lockOnUserPosition = true;
			surfaceState.determineZoomCaps();
			surfaceState.adjustMapPosition();
			centerUserPosition();
			setAutoSelectFloor(true);
			break;
		case NONE:
			resetMapState();
			break;
		case OVERVIEW:
			resetMapState();
			surfaceState.setMapOverView(true);
			surfaceState.determineZoomCaps();
			surfaceState.adjustMapPosition();
			break;
		default:
			break;
		}
		updateSurface();
	}

	/**
	 * Clears all three mode flags before recomputing, because clampZoom and adjustMapPosition skip
	 * their work while debug or overview is on.
	 */
	private void resetMapState() {
		surfaceState.debugEnabled = false;
		surfaceState.setMapOverView(false);
		surfaceState.lockOnUserPosition = false;
		surfaceState.determineZoomCaps();
		surfaceState.adjustMapPosition();
	}
	
	/**
	 * Activates auto select floor and centers the current user position. Additionally, a floor change is performed if necessary.
	 * @return true if a position was known, otherwise false
	 */
	public boolean centerUserPosition() {
		// Auto select is switched on even when false is returned below.
		surfaceState.autoSelect = true;
		// Both extremes mean the library has not reported a floor level yet.
		if (surfaceState.lastFloorLevelSelectedByLibrary == SurfaceState.NO_FLOOR_SELECTED_BY_LIBRARY || surfaceState.lastFloorLevelSelectedByLibrary == Integer.MAX_VALUE) {
			logger.debug("no position known");
			return false;
		}
		if (surfaceState.building != null) {
			// SurfaceState.setFloor does nothing when this level is already the current floor, so
			// zoom and position are then kept.
			surfaceState.setFloor(surfaceState.building.getFloorByLevel(surfaceState.lastFloorLevelSelectedByLibrary));
			surface.checkUserPositionVisible();
			return true;
		}
		return false;
	}
	
	/**
	 * Set maximum zoom factor. If this zoom level is exceeded, the next larger backgrund is loaded and zoomed out.
	 */
	public void setMaximumZoomFactor(float zoom) {
		// Outside debug and overview mode, the next determineZoomCaps call replaces this value
		// with one computed from the current tiles.
		this.surfaceState.mapZoomFactorMaximum = zoom;
	}
	
	/**
	 * Set minimum zoom factor.
	 */
	public void setMinimumZoomFactor(float zoom) {
		this.surfaceState.mapZoomFactorMinimum = zoom;
	}
	
	public void setShowAllZones(boolean flag) {
		this.surfaceState.paintAllZones = flag;
		this.updateSurface();
	}
	
	public void setFloor(int level) {
		// A manual choice switches auto select off until centerUserPosition or LOCK_ON_ME turns it
		// on again. A building must be loaded, because it is dereferenced without a check.
		this.surfaceState.autoSelect = false;
		this.surfaceState.setFloor(this.surfaceState.building.getFloorByLevel(level));
		updateSurface();
	}
	
	public List<Floor> getFloors() {
		return this.surfaceState.building.getFloors();
	}
	
	public Floor getCurrentFloor() {
		return this.surfaceState.currentFloor;
	}
	
	public Building getBuilding() {
		return surfaceState.building;
	}
	
	public List<Zone> getZones() {
		return this.surfaceState.zones;
	}
	
	public Zone getCurrentZone() {
		return this.surfaceState.selectedZone;
	}
	
	public Coordinate getCurrentUserPosition() {
		// Float positions are truncated to ints. Before any fix, the Float.MAX_VALUE markers
		// become Integer.MAX_VALUE and the level is NO_FLOOR_SELECTED_BY_LIBRARY.
		return new Coordinate((int) surfaceState.userPositionX, (int) surfaceState.userPositionY, this.surfaceState.lastFloorLevelSelectedByLibrary);
	}
	
	public GeoCoordinate getCurrentUserGpsPosition() {
		Coordinate c = getCurrentUserPosition();
		if (c == null) {
			return null;
		}
		Building b = getBuilding();
		if (b == null) {
			return null;
		}
		// GeoCoordinateUtil takes the other Building model, so the origin, the rotation and each
		// floor's millimetre offsets are copied into it. Floors are keyed by level, and a later
		// floor with the same level replaces an earlier one.
		com.norlavik.model.Building building = new com.norlavik.model.Building();
		building.setLatOrigin(b.getLatOrigin());
		building.setLonOrigin(b.getLonOrigin());
		building.setRotation(b.getRotation());
		Map<Integer, com.norlavik.model.Floor> floors = new HashMap<Integer, com.norlavik.model.Floor>();
		for (Floor f : b.getFloors()) {
			com.norlavik.model.Floor sf = new com.norlavik.model.Floor();
			sf.setMmLeftOrigin(f.getMmLeftOffset());
			sf.setMmTopOrigin(f.getMmTopOffset());
			sf.setLevel(f.getLevel());
			floors.put(sf.getLevel(), sf);
		}
		building.setFloors(floors);
		return GeoCoordinateUtil.toGeoCoordinate(c, building);
	}
	
	public void zoomIn() {
		this.surface.zoomIn();
	}
	
	public void zoomOut() {
		this.surface.zoomOut();
	}
	
	public void registerOnSurfaceClickListener(IndoorsSurface.OnSurfaceClickListener listener) {
		this.surface.registerOnSurfaceClickListener(listener);
	}
	
	public void removeOnSurfaceClickListener(IndoorsSurface.OnSurfaceClickListener listener) {
		this.surface.removeOnSurfaceClickListener(listener);
	}
	
	public void registerOnSurfaceLongClickListener(IndoorsSurface.OnSurfaceLongClickListener listener) {
		this.surface.registerOnSurfaceLongClickListener(listener);
	}
	
	public void removeOnSurfaceLongClickListener(IndoorsSurface.OnSurfaceLongClickListener listener) {
		this.surface.removeOnSurfaceLongClickListener(listener);
	}
	
	@Override
	public void onError(IndoorsException e) {
	}

	@Override
	public void connected() {
		this.isConnected = true;
		this.indoors = IndoorsFactory.getInstance();
		// The service connects after onStart, so a fragment already shown registers here.
		if (isResumed()) {
			indoors.registerLocationListener(factoryBuilder.getSurfaceListener());
			indoors.registerLocationListener(factoryBuilder.getUserInteractionListener());
		}
	}
	
	public FrameLayout getRootLayout() {
		return this.rootLayout;
	}
	
	public Indoors getIndoors() {
		return this.indoors;
	}
	
	@Deprecated
	public IndoorsSurface getIndoorsSurface() {
		return this.surface;
	}
	
	@Deprecated
	public SurfaceState getSurfaceState() {
		return this.surfaceState;
	}

}
