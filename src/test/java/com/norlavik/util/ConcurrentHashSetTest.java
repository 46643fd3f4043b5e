/*
 * Checks that a ConcurrentHashSet holding "a" and "b" equals a HashSet of the same elements both
 * ways round and has the same hash code, as the Set contract asks.
 */
package com.norlavik.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ConcurrentHashSetTest {

	@Test
	public void equalsAndHashesAsASetOfItsElements() {
		ConcurrentHashSet<String> set = new ConcurrentHashSet<String>();
		set.add("a");
		set.add("b");
		Set<String> same = new HashSet<String>(Arrays.asList("a", "b"));
		assertEquals(same, set);
		assertEquals(set, same);
		assertEquals(same.hashCode(), set.hashCode());
	}
}
