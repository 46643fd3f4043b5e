package com.norlavik.surface.library;

/**
 * View modes of the map surface, see {@link IndoorsSurfaceFragment#setViewMode(ViewMode)}.
 */
public enum ViewMode {
	DEBUG, LOCK_ON_ME, NONE, OVERVIEW
}
