/*
 * Stores per-API-key expiry times and feature sets, plus one device calibration string, in
 * SharedPreferences. saveFeatures packs the features into one long bitmask and getFeatures unpacks
 * it, so the two must give each feature the same bit.
 */
package com.norlavik.service;

import android.content.SharedPreferences;

import com.norlavik.model.FeatureEnum;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceStore
{
	// FIELDS

	private static final Logger logger = LoggerFactory.getLogger( new Object(){}.getClass().getEnclosingClass() );
	
	/**
	 * All reads and writes go through this object; each save opens its own editor and commits it
	 * synchronously, ignoring the returned success flag.
	 */
	private SharedPreferences preferences;

	// CONSTRUCTORS

	public PreferenceStore( SharedPreferences preferences )
	{
		this.preferences = preferences;
	}

	// METHODS

	public void saveExpiry( String apiKey, long expiryTime )
	{
		SharedPreferences.Editor editor = this.preferences.edit();
		// The key is the fixed prefix followed by the API key; a null apiKey yields a key ending
		// in null.
		editor.putLong( "indoors.library.expires" + apiKey, expiryTime );
		editor.commit();
	}

	public long getExpiry( String apiKey )
	{
		// Returns 0 when nothing was saved for this key.
		return this.preferences.getLong( "indoors.library.expires" + apiKey, 0 );
	}

	public void saveCalibration( String deviceCalibration )
	{
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString( "indoors.library.calibration", deviceCalibration );
		editor.commit();
	}

	public String getCalibration()
	{
		// One value for the whole device, not per API key; null when it was never saved.
		return this.preferences.getString( "indoors.library.calibration", null );
	}

	public void saveFeatures( String apiKey, EnumSet<FeatureEnum> features )
	{
		long l = 0;

		for( FeatureEnum f : features )
		{
			logger.debug( "persisted feature: {}", f.toString() );
		}

		// Each feature owns one fixed bit; for example, Routing plus Localization gives 0x01 |
		// 0x10 = 0x11. A feature with no bit here is not stored and reads back as absent.
		if( features.contains( FeatureEnum.Routing ) )
			l |= 0x01;
		if( features.contains( FeatureEnum.LocalMaps ) )
			l |= 0x02;
		if( features.contains( FeatureEnum.SurfaceViewer ) )
			l |= 0x04;
		if( features.contains( FeatureEnum.Analytics ) )
			l |= 0x08;
		if( features.contains( FeatureEnum.Localization ) )
			l |= 0x10;
		if( features.contains( FeatureEnum.MMTLite ) )
			l |= 0x20;
		if( features.contains( FeatureEnum.MMTPro ) )
			l |= 0x40;
		if( features.contains( FeatureEnum.Poidy ) )
			l |= 0x80;
		if( features.contains( FeatureEnum.GPS ) )
			l |= 0x100;
		if( features.contains( FeatureEnum.AnalyticsPro ) )
			l |= 0x200;

		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putLong( "indoors.library.features" + apiKey, l );

		editor.commit();
	}

	public EnumSet<FeatureEnum> getFeatures( String apiKey )
	{
		EnumSet<FeatureEnum> features = EnumSet.noneOf( FeatureEnum.class );

		// A missing key reads as 0 and gives an empty set; set bits above 0x200 are ignored.
		long l = this.preferences.getLong( "indoors.library.features" + apiKey, 0 );

		if( ( l & 0x01 ) == 0x01 )
			features.add( FeatureEnum.Routing );
		if( ( l & 0x02 ) == 0x02 )
			features.add( FeatureEnum.LocalMaps );
		if( ( l & 0x04 ) == 0x04 )
			features.add( FeatureEnum.SurfaceViewer );
		if( ( l & 0x08 ) == 0x08 )
			features.add( FeatureEnum.Analytics );
		if( ( l & 0x10 ) == 0x10 )
			features.add( FeatureEnum.Localization );
		if( ( l & 0x20 ) == 0x20 )
			features.add( FeatureEnum.MMTLite );
		if( ( l & 0x40 ) == 0x40 )
			features.add( FeatureEnum.MMTPro );
		if( ( l & 0x80 ) == 0x80 )
			features.add( FeatureEnum.Poidy );
		if( ( l & 0x100 ) == 0x100 )
			features.add( FeatureEnum.GPS );
		if( ( l & 0x200 ) == 0x200 )
			features.add( FeatureEnum.AnalyticsPro );

		return features;
	}
}
