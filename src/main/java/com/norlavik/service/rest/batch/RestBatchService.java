/*
 * Flushes the persisted request queue from an IntentService, whose onHandleIntent runs on a worker
 * thread. Each created service builds its own RestClient and HttpBatchManager. That manager
 * reloads the queue from the batched_requests file in the cache directory.
 */
package com.norlavik.service.rest.batch;

import android.app.IntentService;
import android.content.Intent;

import com.norlavik.service.rest.RestClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestBatchService extends IntentService {
    private static final Logger logger = LoggerFactory.getLogger(HttpBatchManager.class.getSimpleName());

    private RestClient restClient;
    private HttpBatchManager batchManager;

    public RestBatchService() {
        super(RestBatchService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RestClient.setContext(this);
        restClient = new RestClient();
        // Building the manager also replaces BatchManager.instance with this one.
        batchManager = new HttpBatchManager(this, restClient);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // flush throws only when a send fails with IOException; requests sent before that are
            // already dequeued.
            batchManager.flush();

            // sending everything at this point worked, let's disable more retries...
            ConnectivityReceiver.setEnabled(this, false);
        } catch (IOException e) {
            logger.info("couldn't send all requests, trying again on next connectivity change", e);

            // enable receiving connectivity messages, so we get the message
            // when there's connectivity again
            ConnectivityReceiver.setEnabled(this, true);
        }
    }

}
