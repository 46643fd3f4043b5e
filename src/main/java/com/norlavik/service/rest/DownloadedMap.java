package com.norlavik.service.rest;

import java.io.File;

/**
 * The result of a MapDownloadRequest. downloaded is true when file now holds a newly fetched map,
 * false when the map already there was current.
 */
public class DownloadedMap {
    public final File file;
    public final boolean downloaded;

    public DownloadedMap(File file, boolean downloaded) {
        this.file = file;
        this.downloaded = downloaded;
    }
}
