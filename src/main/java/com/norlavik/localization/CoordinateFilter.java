package com.norlavik.localization;

/**
 * Element type of Locater.LocaterOptions.filters.
 */
public interface CoordinateFilter {
}
