package com.norlavik.library.util;

import android.content.res.Resources;

/**
 * Converts between density-independent pixels and pixels with the system's display metrics, so
 * no Context is needed.
 */
public final class UnitConverter {

	private UnitConverter() {
	}

	public static float convertDpToPixel(float dp) {
		return dp * scale();
	}

	public static float convertPixelsToDp(float px) {
		return px / scale();
	}

	private static float scale() {
		return Resources.getSystem().getDisplayMetrics().density;
	}
}
