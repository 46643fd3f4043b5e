package com.norlavik.service.rest;

import java.io.File;

/**
 * The result of a MapDownloadRequest. located is true when file now holds a newly fetched map,
 * false when the map already there was current.
 */
public class DownloadedMap {
    public final File file;
    public final boolean located;

    public DownloadedMap(File file, boolean located) {
        this.file = file;
        this.located = located;
    }
}
