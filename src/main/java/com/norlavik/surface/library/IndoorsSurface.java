package com.norlavik.surface.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.norlavik.shared.Coordinate;
import com.norlavik.surface.SurfacePainter;
import com.norlavik.surface.TileBitmapCache;

import java.util.ArrayList;

/**
 * The view showing the map. It paints through a {@link SurfacePainter} from the shared
 * {@link SurfaceState}; dragging moves the map, pinching zooms, and taps and long presses tell
 * the registered listeners the map position touched.
 */
@SuppressLint("ViewConstructor")
public class IndoorsSurface extends View {

	private final SurfaceState state;
	private final TileBitmapCache tileCache = new TileBitmapCache();
	private final SurfacePainter painter;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	private final ArrayList<OnSurfaceClickListener> clickListeners = new ArrayList<OnSurfaceClickListener>();
	private final ArrayList<OnSurfaceLongClickListener> longClickListeners = new ArrayList<OnSurfaceLongClickListener>();

	/** On a floor change the coarsest tiles are requested, which serve as fallback while zooming. */
	private final SurfaceState.FloorChangeListener floorChangeListener = new SurfaceState.FloorChangeListener() {
		@Override
		public void floorChanged(SurfaceState state) {
			painter.requestFittingTiles();
		}
	};

	public IndoorsSurface(Context context, SurfaceState state, SurfacePainterConfiguration configuration) {
		super(context);
		this.state = state;
		this.painter = new SurfacePainter(this, state, tileCache, configuration);
		state.registerFloorChangeListener(floorChangeListener);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scaleDetector.isInProgress()) {
					return false;
				}
				synchronized (state) {
					state.setMapXY(state.getMapX() - distanceX, state.getMapY() - distanceY);
					state.adjustMapPosition();
				}
				updatePainter();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Coordinate position = getMapPosition(e);
				if (position != null) {
					for (OnSurfaceClickListener listener : new ArrayList<OnSurfaceClickListener>(clickListeners)) {
						listener.onClick(position);
					}
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Coordinate position = getMapPosition(e);
				if (position != null) {
					for (OnSurfaceLongClickListener listener : new ArrayList<OnSurfaceLongClickListener>(longClickListeners)) {
						listener.onLongClick(position);
					}
				}
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		painter.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		painter.onSurfaceSizeChanged(w, h);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Asks for a repaint; may be called from any thread.
	 */
	public void updatePainter() {
		postInvalidate();
	}

	/**
	 * Centers the map on the user's position when it lies outside the surface, or always while
	 * the map is locked on the user.
	 */
	public void checkUserPositionVisible() {
		synchronized (state) {
			if (state.currentTiles == null || state.userPositionX == Float.MAX_VALUE || state.userPositionY == Float.MAX_VALUE) {
				return;
			}
			float x = (float) (state.userPositionX / state.currentTiles.getMmPerPixel() * state.mapZoomFactor);
			float y = (float) (state.userPositionY / state.currentTiles.getMmPerPixel() * state.mapZoomFactor);
			float screenX = x + state.getMapX();
			float screenY = y + state.getMapY();
			int margin = SurfacePainter.marginPx;
			if (state.lockOnUserPosition || screenX < margin || screenY < margin || screenX > state.surfaceWidth - margin || screenY > state.surfaceHeight - margin) {
				state.setMapXY(state.surfaceWidth / 2f - x, state.surfaceHeight / 2f - y);
				state.adjustMapPosition();
			}
		}
		updatePainter();
	}

	public void zoomIn() {
		zoom(2f, state.surfaceWidth / 2f, state.surfaceHeight / 2f);
	}

	public void zoomOut() {
		zoom(0.5f, state.surfaceWidth / 2f, state.surfaceHeight / 2f);
	}

	/**
	 * Scales the zoom by the factor within the zoom caps, keeping the map point under the focus in
	 * place, and picks the tiles fitting the new zoom.
	 */
	private void zoom(float factor, float focusX, float focusY) {
		synchronized (state) {
			if (state.currentTiles == null) {
				return;
			}
			float zoom = Math.max(state.mapZoomFactorMinimum, Math.min(state.mapZoomFactorMaximum, state.mapZoomFactor * factor));
			float ratio = zoom / state.mapZoomFactor;
			state.mapZoomFactor = zoom;
			state.setMapXY(focusX - (focusX - state.getMapX()) * ratio, focusY - (focusY - state.getMapY()) * ratio);
			state.selectFittingBackground();
			state.adjustMapPosition();
		}
		updatePainter();
	}

	/**
	 * The map position under the touch, in mm on the current floor, or null while no floor is
	 * shown.
	 */
	private Coordinate getMapPosition(MotionEvent e) {
		synchronized (state) {
			if (state.currentFloor == null || state.currentTiles == null) {
				return null;
			}
			double mmPerScreenPixel = state.currentTiles.getMmPerPixel() / state.mapZoomFactor;
			return new Coordinate((int) ((e.getX() - state.getMapX()) * mmPerScreenPixel), (int) ((e.getY() - state.getMapY()) * mmPerScreenPixel), state.currentFloor.getLevel());
		}
	}

	/**
	 * Releases the surface: its listeners and cached tiles.
	 */
	public void destroySurface() {
		state.removeFloorChangeListener(floorChangeListener);
		clickListeners.clear();
		longClickListeners.clear();
		tileCache.evictAll();
	}

	public void registerOnSurfaceClickListener(OnSurfaceClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	public void removeOnSurfaceClickListener(OnSurfaceClickListener listener) {
		clickListeners.remove(listener);
	}

	public void registerOnSurfaceLongClickListener(OnSurfaceLongClickListener listener) {
		if (!longClickListeners.contains(listener)) {
			longClickListeners.add(listener);
		}
	}

	public void removeOnSurfaceLongClickListener(OnSurfaceLongClickListener listener) {
		longClickListeners.remove(listener);
	}

	public interface OnSurfaceClickListener {

		/**
		 * @param mapPosition the map position tapped, in mm; z is the level of the floor shown
		 */
		public void onClick(Coordinate mapPosition);

	}

	public interface OnSurfaceLongClickListener {

		/**
		 * @param mapPosition the map position pressed, in mm; z is the level of the floor shown
		 */
		public void onLongClick(Coordinate mapPosition);

	}

}
