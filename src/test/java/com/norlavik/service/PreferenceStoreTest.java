/*
 * Checks that PreferenceStore keeps a key's feature set in SharedPreferences as a long bit mask
 * under "indoors.library.features" plus the key, with bit 1 << ordinal for each feature, and reads
 * it back unchanged.
 */
package com.norlavik.service;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.norlavik.model.FeatureEnum;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

	@Test
	public void featureBitsPerKey() {
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("t1-features", 0);
		PreferenceStore store = new PreferenceStore(preferences);
		// the stored format: one bit a feature, Routing 0x01 up to AnalyticsPro 0x200, in the enum's order
		for (FeatureEnum feature : FeatureEnum.values()) {
			store.saveFeatures("key", EnumSet.of(feature));
			// For "key" the stored name is "indoors.library.featureskey"; each save overwrites the
			// mask, so one bit is set at a time.
			assertEquals(feature.toString(), 1L << feature.ordinal(), preferences.getLong("indoors.library.featureskey", 0));
			assertEquals(EnumSet.of(feature), store.getFeatures("key"));
		}
		store.saveFeatures("all", EnumSet.allOf(FeatureEnum.class));
		assertEquals(EnumSet.allOf(FeatureEnum.class), store.getFeatures("all"));
		// "key" keeps the loop's last save, which saving under "all" does not touch.
		assertEquals(EnumSet.of(FeatureEnum.AnalyticsPro), store.getFeatures("key"));
		// A key never saved reads as the empty set.
		assertEquals(EnumSet.noneOf(FeatureEnum.class), store.getFeatures("other"));
	}
}
