/*
 * Loads the four marker bitmaps and eleven paint settings the surface painter uses, reading
 * bitmaps, colours and pixel dimensions from the given Resources in the constructor. Each value
 * sits in a final field, and its getter returns that same object on every call. The nested
 * PaintConfiguration holds a colour, a style, a pixel dimension and a text size, and copies them
 * onto a caller's Paint through applyTo. Nothing here changes after construction, so a painter
 * reads the same objects for the life of the instance.
 */
package com.norlavik.surface.library;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.norlavik.R;

/**
 * Bitmaps and paints with which the SurfacePainter draws an {@link IndoorsSurface}. The defaults
 * come from the resources.
 */
public class SurfacePainterConfiguration {

	/**
	 * Decoded from drawable resources in the constructor. BitmapFactory.decodeResource returns
	 * null when an image can't be decoded, and the getters pass such a null on unchanged.
	 */
	private final Bitmap navigationArrow;
	private final Bitmap navigationPoint;
	private final Bitmap routingStart;
	private final Bitmap routingEnd;

	private final PaintConfiguration routingPathPaintConfiguration;
	private final PaintConfiguration noTilePaintConfiguration;
	private final PaintConfiguration solidRedFillPaintConfiguration;
	private final PaintConfiguration solidFillPaintConfiguration;
	private final PaintConfiguration userPositionCircleInlinePaintConfiguration;
	private final PaintConfiguration largeCircleOutlinePaintConfiguration;
	private final PaintConfiguration blackFillPaintConfiguration;
	private final PaintConfiguration debugTextPaintConfiguration;
	private final PaintConfiguration zonePaintInnerPaintConfiguration;
	private final PaintConfiguration zonePaintFramePaintConfiguration;
	private final PaintConfiguration zoneNamePaintConfiguration;

	/**
	 * Reads every value eagerly. getColor and getDimensionPixelSize throw
	 * Resources.NotFoundException for an unknown id, so a bad id fails here rather than at draw
	 * time.
	 */
	public SurfacePainterConfiguration(Resources res) {
		navigationArrow = BitmapFactory.decodeResource(res, R.drawable.surface_navigation_arrow);
		navigationPoint = BitmapFactory.decodeResource(res, R.drawable.surface_navigation_point);
		routingStart = BitmapFactory.decodeResource(res, R.drawable.surface_routing_start);
		routingEnd = BitmapFactory.decodeResource(res, R.drawable.surface_routing_end);

		// getDimensionPixelSize converts the dimension to whole pixels for the screen density, so
		// the stroke width scales with the display.
		routingPathPaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_routing_path), Paint.Style.STROKE, res.getDimensionPixelSize(R.dimen.surface_routing_path_width), 0);
		// Fill paints pass 0 for both sizes. applyTo then sets a stroke width of 0, which Android
		// treats as a hairline, and skips setTextSize.
		noTilePaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_no_tile), Paint.Style.FILL, 0, 0);
		solidRedFillPaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_solid_red_fill), Paint.Style.FILL, 0, 0);
		solidFillPaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_solid_fill), Paint.Style.FILL, 0, 0);
		userPositionCircleInlinePaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_user_position_circle_inline), Paint.Style.FILL, 0, 0);
		// Stroked like the routing path, with its own width resource.
		largeCircleOutlinePaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_large_circle_outline), Paint.Style.STROKE, res.getDimensionPixelSize(R.dimen.surface_large_circle_outline_width), 0);
		blackFillPaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_black_fill), Paint.Style.FILL, 0, 0);
		// Stroked, because the painter also outlines the tiles with it in debug mode.
		debugTextPaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_debug_text), Paint.Style.STROKE, res.getDimensionPixelSize(R.dimen.surface_debug_text_stroke_width), res.getDimensionPixelSize(R.dimen.surface_debug_text_size));
		zonePaintInnerPaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_zone_inner), Paint.Style.FILL, 0, 0);
		zonePaintFramePaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_zone_frame), Paint.Style.STROKE, res.getDimensionPixelSize(R.dimen.surface_zone_frame_width), 0);
		// The zone-name text-size dimension goes into the third argument, the stroke-width slot,
		// with 0 as textSize. As a result, applyTo sets that value as the stroke width and leaves
		// the Paint's text size as it was. getDimensionPixelSize returns the same value.
		zoneNamePaintConfiguration = new PaintConfiguration(res.getColor(R.color.surface_zone_name), Paint.Style.FILL, res.getDimensionPixelSize(R.dimen.surface_zone_name_text_size), 0);
	}

	/**
	 * Returns the shared bitmap decoded once in the constructor, not a copy. It is possibly null
	 * if decoding failed.
	 */
	public Bitmap getNavigationArrow() {
		return navigationArrow;
	}

	public Bitmap getNavigationPoint() {
		return navigationPoint;
	}

	public Bitmap getRoutingStart() {
		return routingStart;
	}

	public Bitmap getRoutingEnd() {
		return routingEnd;
	}

	/**
	 * Returns the stored configuration itself. Its fields are final, so callers sharing it can't
	 * alter it.
	 */
	public PaintConfiguration getRoutingPathPaintConfiguration() {
		return routingPathPaintConfiguration;
	}

	public PaintConfiguration getNoTilePaintConfiguration() {
		return noTilePaintConfiguration;
	}

	public PaintConfiguration getSolidRedFillPaintConfiguration() {
		return solidRedFillPaintConfiguration;
	}

	public PaintConfiguration getSolidFillPaintConfiguration() {
		return solidFillPaintConfiguration;
	}

	public PaintConfiguration getUserPositionCircleInlinePaintConfiguration() {
		return userPositionCircleInlinePaintConfiguration;
	}

	public PaintConfiguration getLargeCircleOutlinePaintConfiguration() {
		return largeCircleOutlinePaintConfiguration;
	}

	public PaintConfiguration getBlackFillPaintConfiguration() {
		return blackFillPaintConfiguration;
	}

	public PaintConfiguration getDebugTextPaintConfiguration() {
		return debugTextPaintConfiguration;
	}

	public PaintConfiguration getZonePaintInnerPaintConfiguration() {
		return zonePaintInnerPaintConfiguration;
	}

	public PaintConfiguration getZonePaintFramePaintConfiguration() {
		return zonePaintFramePaintConfiguration;
	}

	public PaintConfiguration getZoneNamePaintConfiguration() {
		return zoneNamePaintConfiguration;
	}

	/**
	 * Colour, style and size of one paint. The dimension is the stroke width; the painter scales
	 * the zone frame width and the zone name text size from it.
	 */
	public static class PaintConfiguration {

		/**
		 * ARGB colour as returned by Resources.getColor.
		 */
		private final int color;
		private final Paint.Style style;
		/**
		 * Whole pixels that applyTo uses as the stroke width; getDimensionPixelSize exposes the
		 * same value.
		 */
		private final int dimensionPixelSize;
		/**
		 * Text size in pixels. Zero or less means applyTo leaves the Paint's text size alone.
		 */
		private final int textSize;

		public PaintConfiguration(int color, Paint.Style style, int dimensionPixelSize, int textSize) {
			this.color = color;
			this.style = style;
			this.dimensionPixelSize = dimensionPixelSize;
			this.textSize = textSize;
		}

		/**
		 * Sets anti-aliasing, colour, style and stroke width on every call, so a Paint reused
		 * across configurations carries none of those four over. Only its text size can remain
		 * from an earlier use, when this textSize is 0 or less. The int width widens to the float
		 * that setStrokeWidth takes.
		 */
		public void applyTo(Paint paint) {
			paint.setAntiAlias(true);
			paint.setColor(color);
			paint.setStyle(style);
			paint.setStrokeWidth(dimensionPixelSize);
			if (textSize > 0) {
				paint.setTextSize(textSize);
			}
		}

		/**
		 * Returns the pixel value given to the constructor; there is no getter for colour, style
		 * or text size.
		 */
		public int getDimensionPixelSize() {
			return dimensionPixelSize;
		}
	}
}
