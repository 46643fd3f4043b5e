package com.norlavik.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.util.LruCache;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.TileRequester;
import com.norlavik.library.model.TileKey;
import com.norlavik.library.model.Tiles;
import com.norlavik.library.model.Zone;
import com.norlavik.library.util.UnitConverter;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;

import java.text.DecimalFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the painting of an {@link IndoorsSurface}.<br/>
 * This includes painting of tiles, the user position, zones and the routing path. It only
 * deals with canvas drawing and bitmaps.
 */
public class SurfacePainter {
	private static final Logger LOG = LoggerFactory.getLogger(LocationSurfaceUpdater.class.getSimpleName());
	
	/** 
	 * Margin in pixels to improve painting readability
	 */
	public final static int marginPx = (int) UnitConverter.convertDpToPixel(10);
	
	/** 
	 * Shared state of the surface as given in the constructor
	 * {@link #SurfacePainter(IndoorsSurface, SurfaceState, LruCache, SurfacePainterConfiguration)}.
	 */
	private final SurfaceState baseState;
	
	/** 
	 * Local and copied state of the base state. This state is pulled from the base state
	 * at the beginning of each draw() operation.
	 */
	private SurfaceState state;
	
	/**
	 * Tile cache of the underlying {@link IndoorsSurface}. Implemented as an {@link LruCache}
	 * with the tiles {@link Bitmap}s as cache elements.
	 */
	private LruCache<TileKey, Bitmap> tileCache;
	
	/** 
	 * Lru Cache for storing large tiles parallel to the reference to the default tile cache
	 */
	private LruCache<TileKey, Bitmap> largeTileCache = new TileBitmapCache((int) (Runtime.getRuntime().maxMemory()/4));
	
	/** 
	 * Lock held while painting, so that a complete state of the screen is painted.
	 */
	private final Object stateLock = new Object();
	
	private final Matrix matrix = new Matrix();
	
	public final int gridSpacingX = 500;
	public final int gridSpacingY = 500;
	public final int routingMarkerSize = 2000;
	
	private final Paint routingPathPaint = new Paint();
	private final Paint solidRedFillPaint = new Paint();
	private final Paint solidFillPaint = new Paint();
	private final Paint userPositionCirclePaint = new Paint();
	private final Paint largeCircleOutlinePaint = new Paint();
	private final Paint blackFillPaint = new Paint();
	private final Paint noTilePaint = new Paint();
	private final Paint debugTextPaint = new Paint();
	private final Paint zoneInnerPaint = new Paint();
	private final Paint zoneFramePaint = new Paint();
	private final Paint zoneNamePaint = new Paint();
	
	public int zoneNameTextSize;
	public int zoneFrameWidth;
	
	private Bitmap navigationArrow;
	private Bitmap navigationPoint;
	private Bitmap routingStartMarker;
	private Bitmap routingEndMarker;
	
	/** {@link IndoorsSurface} related to this painter */
	private IndoorsSurface surface;
	
	/** Callback for requested tiles; stores finished tiles in the matching cache */
	private TileRequester.TileRequestCallback tileCallback = new TileRequester.TileRequestCallback() {
		/**
		 * Callback once a tile is finished rendering
		 */
		@Override
		public void tileFinished(TileKey tileKey, Bitmap theBitmap) {
			// Tiles that arrive while no floor is set are not cached, but a repaint is still
			// requested.
			if ((state!=null && state.currentFloor!=null)) {
				// Check whether this is a large tile in which case we should use the large tile cache
				if (tileKey.getTileSize() == state.currentFloor.getDefaultMap().getMaxTileSize() && state.currentFloor.getDefaultMap().getTiles().size()!=1) {
					largeTileCache.put(tileKey, theBitmap);
				} else {
					tileCache.put(tileKey, theBitmap);
				}
			}
			surface.updatePainter();
		}
		
		/**
		 * Error callback
		 */
		@Override
		public void onError(IndoorsException error) {
			LOG.info("listener error", error);
		};
	};
	
	private TileRequester tileRequester;
	private TileKey[][] previousTiles;
	
	public SurfacePainter(IndoorsSurface surface, SurfaceState baseState, LruCache<TileKey, Bitmap> tileCache, SurfacePainterConfiguration configuration) {
		this.surface = surface;
		this.baseState = baseState;
		this.tileCache = tileCache;
		this.navigationArrow = configuration.getNavigationArrow();
		this.navigationPoint = configuration.getNavigationPoint();
		this.routingStartMarker = configuration.getRoutingStart();
		this.routingEndMarker = configuration.getRoutingEnd();
		
		// Paint configuration
		configuration.getRoutingPathPaintConfiguration().applyTo(this.routingPathPaint);
		
		configuration.getNoTilePaintConfiguration().applyTo(this.noTilePaint);
		
		configuration.getSolidRedFillPaintConfiguration().applyTo(this.solidRedFillPaint);
		configuration.getSolidFillPaintConfiguration().applyTo(this.solidFillPaint);
		configuration.getUserPositionCircleInlinePaintConfiguration().applyTo(this.userPositionCirclePaint);
		configuration.getLargeCircleOutlinePaintConfiguration().applyTo(this.largeCircleOutlinePaint);
		configuration.getBlackFillPaintConfiguration().applyTo(this.blackFillPaint);
		configuration.getDebugTextPaintConfiguration().applyTo(this.debugTextPaint);
		configuration.getZonePaintInnerPaintConfiguration().applyTo(this.zoneInnerPaint);
		
		// Frame width and name text size are kept to scale them with the zoom
		SurfacePainterConfiguration.PaintConfiguration zonePaintFramePaintConfiguration = configuration.getZonePaintFramePaintConfiguration();
		zonePaintFramePaintConfiguration.applyTo(this.zoneFramePaint);
		this.zoneFrameWidth = zonePaintFramePaintConfiguration.getDimensionPixelSize();
		
		SurfacePainterConfiguration.PaintConfiguration zoneNamePaintConfiguration= configuration.getZoneNamePaintConfiguration(); 
		zoneNamePaintConfiguration.applyTo(this.zoneNamePaint);
		this.zoneNameTextSize = zoneNamePaintConfiguration.getDimensionPixelSize();
	}
	
	/**
	 * Main paint method.
	 * 
	 * @param canvas the canvas to paint on
	 */
	public void draw(Canvas canvas) {
		// work on a copy of the base state for this paint call
		state = baseState.getCopy();
		// Held for the whole paint, so one frame is drawn from a single state.
		synchronized (stateLock) {
			if (canvas == null) {
				LOG.error("Canvas not ready for painting!");
			} else {
				drawContent(canvas);
			}
		}
	}
	
	/**
	 * Draws the whole content of the surface. <br/>
	 * This includes the tiles, the user position, a zone selection and its highlighted zones, 
	 * the routing path.
	 * 
	 * @param canvas Canvas to draw on
	 */
	public void drawContent(Canvas canvas) {
		drawTiles(canvas);
		// everything related to the map should be drawn below this point
		if (state.currentFloor != null && state.currentTiles != null) {
			if (state.paintAllZones) {
				drawAllZones(canvas);
			}
			
			if (state.selectedZone != null) {
				drawZone(canvas, state.selectedZone);
			}
			
			if (state.routingPath != null) {
				drawRoutingPath(canvas);
			}
			
			if (state.debugEnabled) {
				drawDebugInfo(canvas);
				if (state.lastFloorLevelSelectedByLibrary == state.currentFloor.getLevel()) {
					drawDebugCoordinates(canvas);
				}
			}
			// Float.MAX_VALUE marks an unknown position. The position is only shown on the floor
			// the library selected.
			if (state.lastFloorLevelSelectedByLibrary == state.currentFloor.getLevel() && state.userPositionX != Float.MAX_VALUE && state.userPositionY != Float.MAX_VALUE) {
				drawUserPosition(canvas);
			}
			
		}
	}
	
	private void drawDebugInfo(Canvas canvas) {
		TileKey[][] visibleTiles = (state.currentTiles != null) ? state.getVisibleTiles(0) : null;
		
		// shift all debug info up from the bottom of the surface
		int shiftDown = 90;
		// Assumes at least one row of visible tiles.
		int count = (visibleTiles != null) ? visibleTiles.length * visibleTiles[0].length : 0;
		
		StringBuilder debugInfo = new StringBuilder();
		debugInfo.append(";x:").append((int) state.getMapX());
		debugInfo.append(";y:").append((int) state.getMapY());
		String mapId = (state.building == null) ? "auto" : (state.building.getId() + "");
		debugInfo.append(";map:").append(mapId);
		debugInfo.append(";libfloorlvl:").append(state.lastFloorLevelSelectedByLibrary);
		
		canvas.drawText(debugInfo.toString(), 20, state.surfaceHeight - shiftDown - 3 * marginPx, debugTextPaint);
		
		debugInfo = new StringBuilder();
		debugInfo.append("floorlvl:").append((state.currentFloor != null) ? state.currentFloor.getLevel() : null);
		debugInfo.append(";zLevel:").append((state.currentTiles != null) ? state.currentTiles.getMmPerPixel() : null);
		// Real mm per screen pixel is mm per pixel divided by zoom. For example, 20 at zoom 2
		// gives 10.
		debugInfo.append(";mm/pxReal:").append((state.currentTiles != null) ? new DecimalFormat("#.##").format(state.currentTiles.getMmPerPixel() / state.mapZoomFactor) : null);
		canvas.drawText(debugInfo.toString(), 20, state.surfaceHeight - shiftDown - 2 * marginPx, debugTextPaint);
		
		debugInfo = new StringBuilder();
		debugInfo.append(";vis-tiles:").append(count);
		debugInfo.append(";zF:").append(new DecimalFormat("#.##").format(state.mapZoomFactor));
		debugInfo.append(";autoSelect:").append(state.autoSelect);
		debugInfo.append(";ori:").append(new DecimalFormat("#.##").format(state.userOrientationDegrees));
		canvas.drawText(debugInfo.toString(), 20, state.surfaceHeight - shiftDown - marginPx, debugTextPaint);
	}
	
	private void drawTiles(Canvas canvas) {
		// Clears the whole surface first, so areas without a tile show the no-tile paint instead
		// of old content.
		canvas.drawRect(0, 0, state.surfaceWidth, state.surfaceHeight, noTilePaint);
		
		// Without building we have no tiles to draw
		if (state.building == null) {
			return;
		}
		
		// Lazily obtain the tile requester
		if (tileRequester == null) {
			// Created on the first draw that has a building. Until then, requestFittingTiles
			// returns without requesting anything.
			tileRequester = IndoorsFactory.getInstance().getTileRequester(tileCallback);
		}
		
		// Determine the tiles to draw
		TileKey[][] visibleTiles = state.getVisibleTiles(1);
		if (visibleTiles == null) {
			return;
		}
		
		// cancel requests for previous tiles that are no longer among the visible tiles
		if (previousTiles != null) {
			for (int prevRow = 0; prevRow < previousTiles.length; prevRow++) {
				for (int prevCol = 0; prevCol < previousTiles[prevRow].length; prevCol++) {
					// test if this tile is in the visible array
					boolean anyHasBeenInThisArray = false;
					visibleSearch: for (int visRow = 0; visRow < visibleTiles.length; visRow++) {
						for (int visCol = 0; visCol < visibleTiles[visRow].length; visCol++) {
							if (visibleTiles[visRow][visCol].equals(previousTiles[prevRow][prevCol])) {
								anyHasBeenInThisArray = true;
								break visibleSearch;
							}
						}
					}
					// check if we need to cancel the load operation
					if (!anyHasBeenInThisArray) {
						tileRequester.cancelTile(previousTiles[prevRow][prevCol]);
					}
				}
			}
		}
		
		canvas.save();
		// The canvas is scaled around the map origin. Tile positions below are therefore given in
		// unscaled 256 px steps from mapX/mapY and end up at mapX + col * 256 * zoom.
		canvas.scale(state.mapZoomFactor, state.mapZoomFactor, state.getMapX(), state.getMapY());
		
		for (int row = 0; row < visibleTiles.length; row++) {
			for (int col = 0; col < visibleTiles[row].length; col++) {
				// factor starts at 2 for the first coarser step. factorPx is the pixel size of one
				// tile side.
				int factor = 2;
				int factorPx = 256;
				int maxTileSize = state.currentFloor.getDefaultMap().getMaxTileSize();
				
				TileKey key = visibleTiles[row][col];
				Bitmap theBitmap = tileCache.get(key);
				boolean alreadyFittedTileDrawn = false;
				if (theBitmap == null) {
					// Request the tile unless the large tile cache already holds it
					if (largeTileCache.get(key) == null) {
						// The exact tile is requested even when a coarser one is drawn, so it
						// replaces the fallback on a later repaint. It is skipped when the large
						// tile cache already holds this key.
						tileRequester.requestTile(key);
					}
					// We did not find the tile -> search for smaller resolutions
					for (int factorBase = key.getTileSize() * 2; factorBase <= maxTileSize; factorBase *= 2) {
						Tiles tiles = state.currentFloor.getDefaultMap().getFittingResolution(factorBase * state.currentFloor.getDefaultMap().getMmPerPixelBase());
						TileKey smallTileKey = new TileKey(state.building, state.currentFloor, tiles, key.getRow() / factor, key.getCol() / factor);
						theBitmap = tileCache.get(smallTileKey);
						if (theBitmap != null) {
							alreadyFittedTileDrawn = true;
							break;
						}
						factor *= 2;
					}
					if (theBitmap == null) {
						// The coarsest tile is the last fallback. It is drawn as a cut-out unless
						// the key already has the max tile size, in which case factor is 1 and the
						// bitmap is drawn whole.
						alreadyFittedTileDrawn = key.getTileSize() != maxTileSize;
						Tiles tiles = state.currentFloor.getDefaultMap().getFittingResolution(Double.MAX_VALUE);
						factor = tiles.getTileSize() / key.getTileSize();
						TileKey largeTileKey = new TileKey(state.building, state.currentFloor, tiles, key.getRow() / factor, key.getCol() / factor);
						theBitmap = largeTileCache.get(largeTileKey);
					}
				}
				if (theBitmap != null) {
					// We do need to scale this bitmap that is not the right
					// scaling step
					if (alreadyFittedTileDrawn) {
						// Copy the area for the current tile from the bitmap
						// (smaller tile)
						Rect srcRect = getSourceRect(theBitmap, key.getRow() % factor, key.getCol() % factor, factor);
						Rect dstRect = getDestRect(key);
						canvas.drawBitmap(theBitmap, srcRect, dstRect, null);
					} else {
						// Default drawing in default resolution
						canvas.drawBitmap(theBitmap, key.getCol() * factorPx + state.getMapX(), key.getRow() * factorPx + state.getMapY(), null);
					}
					if (state.debugEnabled) {
						canvas.drawRect(key.getCol() * factorPx + state.getMapX(), key.getRow() * factorPx + state.getMapY(), key.getCol() * factorPx + state.getMapX() + factorPx,
								key.getRow() * factorPx + state.getMapY() + factorPx, debugTextPaint);
					}
				}
			}
		}
		canvas.restore();
		// Kept for the cancellation pass of the next call. The early returns above leave the
		// previous set unchanged.
		previousTiles = visibleTiles;
	}
	
	private void drawUserPosition(Canvas canvas) {
		
		// calculate user position on screen
		float positionX = (float) (state.userPositionX / (state.currentTiles.getMmPerPixel() / state.mapZoomFactor) + state.getMapX());
		float positionY = (float) (state.userPositionY / (state.currentTiles.getMmPerPixel() / state.mapZoomFactor) + state.getMapY());
		
		// The accuracy radius in mm is converted the same way.
		float circleWidth = (float) (state.accuracy / state.currentTiles.getMmPerPixel() * state.mapZoomFactor);
		// The icon is scaled to 20 dp from the point bitmap's width. The arrow uses the same
		// factor.
		float scaleFactor = UnitConverter.convertDpToPixel(20) / navigationPoint.getWidth();
		
		canvas.drawCircle(positionX, positionY, circleWidth, userPositionCirclePaint);
		canvas.drawCircle(positionX, positionY, circleWidth, largeCircleOutlinePaint);
		// Float.MAX_VALUE marks an unknown orientation. In that case the plain point is drawn.
		if (state.orientedNaviArrow && state.userOrientationDegrees != Float.MAX_VALUE) {
			// The pre-operations apply in reverse order. The bitmap is centred on the origin,
			// rotated about its centre, scaled, then moved to the position.
			matrix.reset();
			matrix.preTranslate(positionX, positionY);
			matrix.preScale(scaleFactor, scaleFactor);
			matrix.preRotate(state.userOrientationDegrees);
			matrix.preTranslate(-navigationArrow.getWidth() / 2, -navigationArrow.getHeight() / 2);
			canvas.drawBitmap(navigationArrow, matrix, null);
		} else {
			matrix.reset();
			matrix.preTranslate(positionX, positionY);
			matrix.preScale(scaleFactor, scaleFactor);
			matrix.preTranslate(-navigationPoint.getWidth() / 2, -navigationPoint.getHeight() / 2);
			canvas.drawBitmap(navigationPoint, matrix, null);
		}
	}
	
	private void drawDebugCoordinates(Canvas canvas) {
		for (Coordinate coord : state.debugCoordinates) {
			// Each debug point is drawn as a circle of 250 mm radius, converted to screen pixels.
			canvas.drawCircle((float) ((coord.x / state.currentTiles.getMmPerPixel()) * state.mapZoomFactor + state.getMapX()), (float) ((coord.y / state.currentTiles.getMmPerPixel())
					* state.mapZoomFactor + state.getMapY()), (int) ((250.0 / state.currentTiles.getMmPerPixel()) * state.mapZoomFactor), solidRedFillPaint);
		}
	}
	
	/**
	 * Draw any routing path set in the current {@link SurfaceState}. Paints also markers for the
	 * start and end targets with the drawables provided in the {@link SurfacePainterConfiguration}
	 * to the {@link IndoorsSurface}.
	 * 
	 * @param canvas The canvas to paint on.
	 */
	private void drawRoutingPath(Canvas canvas) {
		// Segments are drawn only when both endpoints lie on the current floor. A path with fewer
		// than two points draws nothing, not even markers.
		for (int pathPoint = 1; pathPoint < state.routingPath.size(); pathPoint++) {
			if (state.currentFloor.getLevel() == state.routingPath.get(pathPoint).z
					&& state.currentFloor.getLevel() == state.routingPath.get(pathPoint-1).z) {
				canvas.drawLine(state.getMapX() + state.routingPath.get(pathPoint - 1).x * state.mapZoomFactor / (float) state.currentTiles.getMmPerPixel(),
						state.getMapY() + state.routingPath.get(pathPoint - 1).y * state.mapZoomFactor / (float) state.currentTiles.getMmPerPixel(),
						state.getMapX() + state.routingPath.get(pathPoint).x * state.mapZoomFactor / (float) state.currentTiles.getMmPerPixel(),
						state.getMapY() + state.routingPath.get(pathPoint).y * state.mapZoomFactor / (float) state.currentTiles.getMmPerPixel(), routingPathPaint);
			}
			if (routingStartMarker != null && routingEndMarker != null && ((pathPoint == 1)
					|| (pathPoint == state.routingPath.size() - 1))) {
				int pointIndex = (pathPoint == 1) ? 0 : state.routingPath.size() - 1;
				int x = (int) ((state.routingPath.get(pointIndex).x / state.currentTiles.getMmPerPixel()) * state.mapZoomFactor + state.getMapX());
				int y = (int) ((state.routingPath.get(pointIndex).y / state.currentTiles.getMmPerPixel()) * state.mapZoomFactor + state.getMapY());
				
				// The marker height is 2000 mm in map units. The width keeps the start marker's
				// aspect ratio, and the bottom edge sits on the point.
				float markerHeight = (float) (routingMarkerSize / state.currentTiles.getMmPerPixel() * state.mapZoomFactor);
				float markerWidth = markerHeight * ((float) routingStartMarker.getWidth() / routingStartMarker.getHeight());
				RectF markerRect = new RectF(x - markerWidth / 2, y - markerHeight, x + markerWidth / 2, y);
				
				if (pathPoint == 1 && routingStartMarker != null) {
					canvas.drawBitmap(routingStartMarker, null, markerRect, null);
				}
				if (pathPoint == state.routingPath.size() - 1 && routingEndMarker != null) {
					// On a two-point path the rectangle stands on the start point: move it to the end.
					markerRect.offset((float) ((state.routingPath.get(pathPoint).x - state.routingPath.get(pointIndex).x) / state.currentTiles.getMmPerPixel() * state.mapZoomFactor),
							(float) ((state.routingPath.get(pathPoint).y - state.routingPath.get(pointIndex).y) / state.currentTiles.getMmPerPixel() * state.mapZoomFactor));
					canvas.drawBitmap(routingEndMarker, null, markerRect, null);
				}
			}
		}
	}
	
	/**
	 * Draws all set zones in the currents state on the {@link IndoorsSurface}.
	 * 
	 * @param canvas The canvas to paint on.
	 */
	private void drawAllZones(Canvas canvas) {
		for (Zone zone : state.zones) {
			drawZone(canvas, zone);
		}
	}
	
	/**
	 * Draws the given zone highlighted and with name on the canvas.
	 * 
	 * @param canvas the canvas to paint on
	 * @param zone the zone to draw on the canvas
	 */
	private void drawZone(Canvas canvas, Zone zone) {
		if (zone.getFloorLevel() != state.currentFloor.getLevel()) {
			return;
		}
		
		Path path = new Path();
		List<Coordinate> zoneCoords = zone.getZonePoints();
		
		// A zone with no points fails here at get(0).
		float x0 = (float) (zoneCoords.get(0).x / (state.currentTiles.getMmPerPixel() / state.mapZoomFactor)) + state.getMapX();
		float y0 = (float) (zoneCoords.get(0).y / (state.currentTiles.getMmPerPixel() / state.mapZoomFactor)) + state.getMapY();
		
		float centerX = x0;
		float centerY = y0;
		
		path.moveTo(x0, y0);
		for (int i = 1; i < zoneCoords.size(); i++) {
			float x = (float) (zoneCoords.get(i).x / (state.currentTiles.getMmPerPixel() / state.mapZoomFactor)) + state.getMapX();
			float y = (float) (zoneCoords.get(i).y / (state.currentTiles.getMmPerPixel() / state.mapZoomFactor)) + state.getMapY();
			path.lineTo(x, y);
			centerX += x;
			centerY += y;
		}
		path.close();
		
		// the average of the zone points is used as the center for the name
		centerX = centerX / zoneCoords.size();
		centerY = centerY / zoneCoords.size();
		
		canvas.drawPath(path, zoneInnerPaint);
		
		// scale the outline width with the zoom and draw the outline
		zoneFramePaint.setStrokeWidth((float) (zoneFrameWidth * state.mapZoomFactor / state.currentTiles.getMmPerPixel()));
		canvas.drawPath(path, zoneFramePaint);
		
		Rect zoneSize = new Rect();
		zoneNamePaint.setTextSize((float) (zoneNameTextSize * state.mapZoomFactor / state.currentTiles.getMmPerPixel())); 
		zoneNamePaint.getTextBounds(zone.getName(), 0, zone.getName().length(), zoneSize);
		// Subtracting the bounds centre centres the text on the zone centre.
		canvas.drawText(zone.getName(), centerX - zoneSize.centerX(), centerY - zoneSize.centerY(), zoneNamePaint);
	}
	
	/**
	 * Method to signal the painter that the surface size has changed.
	 * Adjust the map/zoom accordingly to keep the same position
	 * 
	 * @param width new surface width
	 * @param height new surface height
	 */
	public void onSurfaceSizeChanged(int width, int height) {
		if (baseState == null) {
			return;
		}
		
		synchronized (baseState) {
			// Shifts the map by half the size change, so the view stays centred. For example,
			// widening from 800 to 1000 moves mapX by +100.
			baseState.setMapXY(baseState.getMapX() - (baseState.surfaceWidth - width) / 2, baseState.getMapY() - (baseState.surfaceHeight - height) / 2);
			baseState.surfaceWidth = width;
			baseState.surfaceHeight = height;
			// Zoom caps depend on the current resolution.
			if (baseState.currentTiles != null) {
				baseState.determineZoomCaps();
				baseState.adjustMapPosition();
			}
			// Re-applied because overview mode depends on the surface size.
			baseState.setMapOverView(baseState.overviewMode);
		}
		
		surface.updatePainter();
		
	}
	
	/**
	 * Determines the part of the source bitmap that is relevant for a tile
	 * inside a bigger source tile.
	 *
	 * @param bitmap Bitmap to extract the source rectangle from
	 * @param row The row of the tile inside the source tile
	 * @param col The column of the tile inside the source tile
	 * @param factor The factor by which the tile has been scaled
	 * 
	 * @return The source rectangle for the tile
	 */
	private final Rect getSourceRect(Bitmap bitmap, int row, int col, int factor) {
		// Tile bitmaps are 256 px per side, so each sub-square is 256 / factor px. With factor 4,
		// sub-row 1 starts at top 64. Edge bitmaps can be narrower, so the rectangle is clamped.
		// For example, left 128 on a 200 px wide bitmap gives a width of 72.
		int factorPx = 256 / factor;
		int width = factorPx, height = factorPx;
		int left = col * width;
		int top = row * height;
		if (left + width > bitmap.getWidth()) {
			width = bitmap.getWidth() - left;
		}
		if (top + height > bitmap.getHeight()) {
			height = bitmap.getHeight() - top;
		}
		
		return new Rect(left, top, left + width, top + height);
	}
	
	/**
	 * Calculate the destination rectangle for {@link TileKey} tile. Accounts also
	 * for last columns and rows that may not be able to fit into full size.
	 *
	 * @param tile The {@link TileKey} tile object for which the destination rectangle is
	 * calculated.
	 * 
	 * @return The destination rectangle for the {@link TileKey} tile.
	 */
	private final Rect getDestRect(TileKey tile) {
		int left = (int) (tile.getCol() * 256 + state.getMapX());
		int top = (int) (tile.getRow() * 256 + state.getMapY());
		// The last column or row can be narrower than 256 px. For example, a sum width of 1000 at
		// column 3 leaves 1000 - 768 = 232 px.
		int right = left + Math.min(256, state.currentTiles.getSumPixWidth() - 256 * tile.getCol());
		int bottom = top + Math.min(256, state.currentTiles.getSumPixHeight() - 256 * tile.getRow());
		
		return new Rect(left, top, right, bottom);
	}
	
	/**
	 * Requests all tiles of the coarsest resolution of the current floor's default map.
	 */
	public void requestFittingTiles() {
		// A single-resolution map has no coarser fallback level to preload.
		if (baseState.currentFloor.getDefaultMap().getTiles().size() == 1) {
			return;
		}
		synchronized (baseState) {
			Tiles tiles = baseState.currentFloor.getDefaultMap().getFittingResolution(Double.MAX_VALUE);
			// Request every tile of this resolution
			for (int x = 0; x < tiles.getCountHorizontalTiles(); x++) {
				for (int y = 0; y < tiles.getCountVerticalTiles(); y++) {
					if (tileRequester == null) {
						return;
					}
					// TileKey takes the row before the column, so y is passed first.
					tileRequester.requestTile(new TileKey(baseState.building, baseState.currentFloor, tiles, y, x));
				}
			}
		}
	}
}
