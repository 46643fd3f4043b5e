/*
 * Fetches buildings/{id}/map with a GET made conditional on the target file's modification time.
 * It then streams the body into a .part file beside the target and renames that over the target
 * once the body is complete. A 304 answer returns the existing file with downloaded false.
 * Progress is reported in whole percent, only while the content length is known and only when the
 * percent changes.
 */
package com.norlavik.service.rest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;

/**
 * Downloads a building's map archive into a file. A file already there is sent as
 * If-Modified-Since, and is kept when the backend has no newer map.
 */
public class MapDownloadRequest extends RestClient.Request<DownloadedMap> {

    public interface ProgressListener {
        void onProgress(int percent);
    }

    private final long buildingId;
    private final File file;
    private final ProgressListener progressListener;

    public MapDownloadRequest(long buildingId, File file, ProgressListener progressListener, Callback<DownloadedMap> callback) {
        super(callback);
        this.buildingId = buildingId;
        this.file = file;
        this.progressListener = progressListener;
    }

    @Override
    protected HttpUriRequest createRequest() {
        HttpGet get = new HttpGet(RestClient.getUri("buildings/" + buildingId + "/map").toString());
        if (file.exists()) {
            // The file's modification time goes out as an HTTP date, so a server with no newer map
            // can answer 304.
            get.addHeader("If-Modified-Since", DateUtils.formatDate(new Date(file.lastModified())));
        }
        return get;
    }

    @Override
    protected DownloadedMap readResponse(HttpResponse response) throws IOException {
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
            return new DownloadedMap(file, false);
        }
        HttpEntity entity = response.getEntity();
        // Negative when the server gives no length, which turns progress reporting off below.
        long length = entity.getContentLength();
        // a broken download leaves the map file as it was
        File partFile = new File(file.getPath() + ".part");
        InputStream input = entity.getContent();
        OutputStream output = new FileOutputStream(partFile);
        try {
            byte[] buffer = new byte[10240];
            long done = 0;
            // Starting at -1 makes the first chunk always report, even at 0%.
            int percent = -1;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                done += read;
                // With a length of 50000, a first chunk of 10240 bytes gives 1024000 / 50000 = 20,
                // so 20 is reported once.
                if (progressListener != null && length > 0 && done * 100 / length != percent) {
                    percent = (int) (done * 100 / length);
                    progressListener.onProgress(percent);
                }
            }
        } finally {
            // Both streams are closed on failure too; the .part file is then left behind and the
            // target stays as it was.
            output.close();
            input.close();
        }
        // renameTo signals failure by returning false, so it is turned into an IOException, which
        // reaches the callback's onFailure.
        if (!partFile.renameTo(file)) {
            throw new IOException("couldn't write " + file);
        }
        return new DownloadedMap(file, true);
    }
}
