package com.norlavik.service.rest;

import android.content.Context;
import android.net.Uri;

import com.norlavik.R;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.util.DeviceId;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the service's requests to the backend. The base URIs are the string resources of
 * res/values/rest.xml, which an app can override; setContext must have been called in the
 * process before the first request.
 */
public class RestClient {
    private static final Logger logger = LoggerFactory.getLogger(RestClient.class.getSimpleName());

    public static enum BaseUri {
        BASE_URI(R.string.indoors_rest_base_uri),
        BASE_URI_FALLBACK_SECURE_80(R.string.indoors_rest_base_uri_fallback_secure_80),
        BASE_URI_FALLBACK_80(R.string.indoors_rest_base_uri_fallback_80);

        private final int resource;

        private BaseUri(int resource) {
            this.resource = resource;
        }
    }

    /**
     * The base URI in use. AuthCallback moves it down the list when the licence request fails on
     * I/O.
     */
    public static volatile BaseUri baseUri = BaseUri.BASE_URI;

    private static volatile Context context;

    /**
     * Plain HTTP only: httpclient's SSL socket factory fails to load beside the org.apache.http
     * classes that Android itself carries.
     */
    private final HttpClient httpClient = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
            RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
            .build();

    /**
     * A request whose result goes to its callback. Subclasses build the HTTP request and read a
     * successful response.
     */
    public static abstract class Request<T> {

        public interface Callback<T> {
            void onSuccess(T result);

            void onFailure(Exception e);
        }

        private final Callback<T> callback;

        protected Request(Callback<T> callback) {
            this.callback = callback;
        }

        protected abstract HttpUriRequest createRequest();

        protected abstract T readResponse(HttpResponse response) throws IOException;
    }

    public static void setContext(Context context) {
        RestClient.context = context.getApplicationContext();
    }

    public static Uri getUri(String endpoint) {
        return Uri.parse(context.getString(baseUri.resource)).buildUpon().appendEncodedPath(endpoint).build();
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Runs the request on the calling thread and returns the response body.
     *
     * @throws HttpResponseException on an error status
     */
    public String execute(ClientSession session, CalibrationRequest request) throws IOException {
        return send(session, request);
    }

    /**
     * Runs the request on Worker.executor. Its callback gets the result there, or the exception,
     * an HttpResponseException for an error status.
     */
    public <T> void execute(final ClientSession session, final Request<T> request) {
        Worker.executor.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = send(session, request);
                } catch (Exception e) {
                    logger.warn("request failed: " + request.getClass().getSimpleName(), e);
                    request.callback.onFailure(e);
                    return;
                }
                request.callback.onSuccess(result);
            }
        });
    }

    private <T> T send(ClientSession session, Request<T> request) throws IOException {
        HttpUriRequest httpRequest = request.createRequest();
        // the same headers as HttpBatchManager.addAuthHeaders
        httpRequest.addHeader("x-indoors-api-key", session.getClientId());
        httpRequest.addHeader("x-indoors-uid", DeviceId.INSTANCE.value + "");
        HttpResponse response = httpClient.execute(httpRequest);
        try {
            int status = response.getStatusLine().getStatusCode();
            if (status >= 400) {
                throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
            }
            return request.readResponse(response);
        } finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }
}
