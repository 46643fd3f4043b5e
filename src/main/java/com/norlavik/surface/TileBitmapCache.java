/*
 * Caches tile bitmaps in an LRU cache whose limit counts bytes, with each entry weighing its row
 * bytes times its height.
 */
package com.norlavik.surface;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.norlavik.library.model.TileKey;

public class TileBitmapCache extends LruCache<TileKey, Bitmap> {
	
	public TileBitmapCache(int maxSize) {
		super(maxSize);
	}
	
	public TileBitmapCache() {
		// The default limit is one sixth of the maximum heap, in bytes.
		this((int) (Runtime.getRuntime().maxMemory() / 6));
	}
	
	protected int bitmapSize(TileKey key, Bitmap value) {
		if (value != null) {
			return value.getRowBytes() * value.getHeight();
		} else {
			return super.sizeOf(key, value);
		}
	}
	
	@Override
	protected int sizeOf(TileKey key, Bitmap value) {
		return bitmapSize(key, value);
	}
}
