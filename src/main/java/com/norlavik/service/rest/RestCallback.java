package com.norlavik.service.rest;

import com.norlavik.model.FeatureEnum;
import com.norlavik.service.Worker;

import java.io.IOException;
import java.util.EnumSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The licence request: asks the backend for the licence of the session's api key.
 */
public class RestCallback extends RestClient.Request<RestCallback.Response> {

    public RestCallback(Callback<Response> callback) {
        super(callback);
    }

    @Override
    protected HttpUriRequest createRequest() {
        return new HttpGet(RestClient.getUri("license").toString());
    }

    @Override
    protected Response readResponse(HttpResponse response) throws IOException {
        return Worker.jsonMapper.readValue(response.getEntity().getContent(), Response.class);
    }

    /**
     * The licence: its expiry and the server time in ms (0 when the server gives none) and the
     * licensed features.
     */
    public static class Response {
        private long expiry;
        private EnumSet<FeatureEnum> features = EnumSet.noneOf(FeatureEnum.class);
        private long serverTime;

        public long getExpiry() {
            return expiry;
        }

        public void setExpiry(long expiry) {
            this.expiry = expiry;
        }

        public EnumSet<FeatureEnum> getFeatures() {
            return features;
        }

        public void setFeatures(EnumSet<FeatureEnum> features) {
            this.features = features;
        }

        public long getServerTime() {
            return serverTime;
        }

        public void setServerTime(long serverTime) {
            this.serverTime = serverTime;
        }
    }
}
