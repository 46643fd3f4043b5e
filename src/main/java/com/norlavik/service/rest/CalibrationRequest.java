/*
 * Builds a GET for the calibrations endpoint, narrowed by optional from and to device query
 * parameters, and returns the body as a string. RestClient runs it, adds the auth headers, and
 * throws on a status of 400 or above, so readResponse only sees successful answers.
 */
package com.norlavik.service.rest;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * The calibrations of a device pair, as the JSON body of the answer. A null device matches every
 * device.
 */
public class CalibrationRequest extends RestClient.Request<String> {
    private final String from;
    private final String to;

    public CalibrationRequest(String from, String to, Callback<String> callback) {
        super(callback);
        this.from = from;
        this.to = to;
    }

    @Override
    protected HttpUriRequest createRequest() {
        Uri.Builder uri = RestClient.getUri("calibrations").buildUpon();
        // From "a" with a null to gives calibrations?from=a; with both null, the plain endpoint is
        // asked.
        if (from != null) {
            uri.appendQueryParameter("from", from);
        }
        if (to != null) {
            uri.appendQueryParameter("to", to);
        }
        return new HttpGet(uri.build().toString());
    }

    @Override
    protected String readResponse(HttpResponse response) throws IOException {
        // UTF-8 is used only when the response names no charset of its own.
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
