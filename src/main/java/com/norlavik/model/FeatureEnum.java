package com.norlavik.model;

/**
 * The licensed features, by the names that the licence answer and PreferenceStore use.
 */
public enum FeatureEnum {
	Routing, LocalMaps, SurfaceViewer, Analytics, Localization, MMTLite, MMTPro, Poidy, GPS, AnalyticsPro
}
