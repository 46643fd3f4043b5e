package com.norlavik.service;

/**
 * Point in polygon test over the first n corners, taken in order.
 */
public class PolygonTester {

	private final int[] xs;
	private final int[] ys;
	private final int n;

	public PolygonTester(int[] xs, int[] ys, int n) {
		this.xs = xs;
		this.ys = ys;
		this.n = n;
	}

	/**
	 * Even-odd rule: a ray from the point crosses the polygon's edges an odd number of times.
	 */
	public boolean contains(int x, int y) {
		boolean inside = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			if ((ys[i] > y) != (ys[j] > y)
					&& x < (double) (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
				inside = !inside;
			}
		}
		return inside;
	}
}
