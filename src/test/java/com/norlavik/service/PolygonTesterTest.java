package com.norlavik.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolygonTesterTest {

	@Test
	public void evenOddRuleOverTheFirstCorners() {
		// an L: the square 0..10 without its upper right quarter; the last corner is not counted
		PolygonTester l = new PolygonTester(new int[] { 0, 10, 10, 5, 5, 0, -10 }, new int[] { 0, 0, 5, 5, 10, 10, 5 }, 6);
		assertTrue(l.contains(2, 8));
		assertTrue(l.contains(8, 2));
		assertFalse(l.contains(8, 8));
		assertFalse(l.contains(-5, 5));
	}
}
