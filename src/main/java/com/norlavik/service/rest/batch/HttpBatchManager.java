/*
 * Sends batched requests over HTTP with Apache HttpClient. It flushes every 60 seconds from a
 * queue kept in the context's cache directory. Its prepareRequest both stamps and executes each
 * request, so a flush sends everything it dequeues. ConnectivityReceiver is disabled while the
 * timer runs, and stop hands leftover requests to RestBatchService. enqueueAsync moves the disk
 * write of enqueue onto Worker.executor.
 */
package com.norlavik.service.rest.batch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norlavik.util.DeviceId;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.rest.RestClient;

import java.io.IOException;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpBatchManager extends BatchManager {
    private static final Logger logger = LoggerFactory.getLogger(HttpBatchManager.class.getSimpleName());

    private RestClient restClient;
    private Context context;

    /**
     * Create a new HttpBatchManager.
     *
     * @param context The Android context (for cache dir and starting services)
     * @param restClient The RestClient to use to execute requests
     */
    public HttpBatchManager(Context context, RestClient restClient) {
        super(context.getCacheDir(), 60000);
        this.context = context;
        this.restClient = restClient;
    }

    @Override
    public void start() {
        super.start();
        // The timer now does the flushing, so connectivity changes need not trigger
        // RestBatchService.
        ConnectivityReceiver.setEnabled(context, false);
    }

    @Override
    public void stop() {
        super.stop();
        // let the service send the remaining requests
        context.startService(new Intent(context, RestBatchService.class));
    }

    private void runAsync(Runnable r) {
        Worker.executor.execute(r);
    }

    public void enqueueAsync(final BatchableRequest request) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                enqueue(request);
            }
        });
    }

    @Override
    @SneakyThrows
    public void prepareRequest(BatchableRequest request) {
        super.prepareRequest(request);
        try {
            Uri.Builder uri;
            uri = RestClient.getUri(request.getEndpoint()).buildUpon();
            HttpEntityEnclosingRequest apache = null;
            // Example: a PUT to "network/unknown" becomes an HttpPut to the URI RestClient builds
            // for that endpoint.
            if(request.getMethod() == BatchableRequest.RequestMethod.PUT) {
                apache = new HttpPut(uri.build().toString());
            } else if(request.getMethod() == BatchableRequest.RequestMethod.POST) {
                apache = new HttpPost(uri.build().toString());
            } else {
                throw new RuntimeException("unimplemented method requested");
            }
            for(Map.Entry<String, String> header: request.getHeaders().entrySet()) {
                apache.addHeader(header.getKey(), header.getValue());
            }
            // The payload is sent as JSON text; for a merged request this is a JSON array of the
            // individual payloads.
            String entity = Worker.jsonMapper.writeValueAsString(request.getData());
            apache.setEntity(new StringEntity(entity, "UTF-8"));

            HttpResponse response = restClient.getHttpClient().execute((HttpRequestBase) apache);
            // A non-200 status is only logged; the request still counts as sent and flush dequeues
            // it.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                logger.warn("'" + response.getStatusLine().getReasonPhrase() + "' sending to " + request.getEndpoint());
            }
            // consume response
            response.getEntity().consumeContent();
        } catch(Exception e) {
            logger.error("couldn't execute request", e);
            // Only IOExceptions propagate. Any other exception, including the unsupported-method
            // one, is logged and swallowed, so flush dequeues that request.
            if(e instanceof IOException) {
                throw (IOException) e;
            }
        }
    }

    /**
     * Call before enqueuing so the client id and device id headers are stored with the request.
     */
    public void addAuthHeaders(ClientSession session, BatchableRequest request) {
        request.addHeader("x-indoors-api-key", session.getClientId());
        request.addHeader("x-indoors-uid", DeviceId.INSTANCE.value + "");
    }
}
