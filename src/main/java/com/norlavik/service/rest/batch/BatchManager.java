/*
 * Holds outgoing requests in a queue and sends them on a timer. The constructor uses a disk-backed
 * queue, or an in-memory one if the disk queue can't be created, and stores itself in the static
 * instance. start schedules a FlushTask that calls flush on the timer thread. flush sends each
 * non-wrappable request alone and merges wrappable ones into one request per endpoint. A request
 * leaves the queue only after prepareRequest returns, and subclasses override that method to do
 * the sending.
 */
package com.norlavik.service.rest.batch;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BatchManager {
    /**
     * The anonymous class's enclosing class is BatchManager, so the logger carries that class's
     * name.
     */
    private final static Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    /**
     * Set by every constructor, so the most recently built manager is the one reached here.
     */
    public static BatchManager instance;

    protected int interval;
    protected Timer timer;
    protected RequestQueue queue;
    protected FlushTask flushTask;

    public BatchManager(File dataDir, int interval) {
        this.interval = interval;
        this.timer = new Timer("RestBatchManager-Timer");
        try {
            queue = new DiskRequestQueue(dataDir);
        } catch (IOException e) {
            logger.debug("couldn't create RequestDiskCache, falling back to RequestTemporaryCache", e);
            queue = new MemoryRequestQueue();
        }
        instance = this;
    }

    public void start() {
        // The first run waits at most 30 seconds: with an interval of 60000 it runs after 30000 ms
        // and then every 60000 ms.
        int firstInterval = Math.min(30000, interval);
        flushTask = new FlushTask();
        timer.schedule(flushTask, firstInterval, interval);
    }

    public void stop() {
        // A cancelled Timer can't schedule again, so this instance can't be started after stop.
        flushTask.cancel();
        timer.cancel();
    }

    /**
     * Expects start to have run, since it cancels the current flushTask; the new task waits a full
     * interval before its first run.
     */
    protected void reschedule() {
        flushTask.cancel();
        timer.purge();
        flushTask = new FlushTask();
        timer.schedule(flushTask, interval, interval);
    }

    final class FlushTask extends TimerTask {
        private BatchManager manager;
        @Override
        public final void run() {
            try {
                // A failed send is only logged, and the unsent requests stay queued for the next
                // run.
                manager.flush();
            } catch (IOException e) {
                logger.info("couldn't send requests", e);
            }
        }

        private FlushTask() {
            manager = BatchManager.this;
        }
    }

    public void prepareRequest(BatchableRequest request) {
        request.addHeader("x-indoors-client-time", System.currentTimeMillis() + "");
    }

    public void setInterval(int interval) {
        this.interval = interval;
        reschedule();
    }

    public void enqueue(BatchableRequest request) {
        try {
            queue.enqueue(request);
        } catch (IOException e) {
            logger.error("couldn't enqueue request", e);
        }
    }

    public synchronized void flush() throws IOException {
        // Copies the queue so the dequeue calls below don't change the list being iterated.
        List<BatchableRequest> requests = new ArrayList<BatchableRequest>(queue.getRequests());
        ListMultimap wrappedRequests = ArrayListMultimap.create();
        List<BatchableRequest> nonWrappedRequests = Lists.newArrayList();

        for (BatchableRequest request : requests) {
            if (request.isWrappable()) {
                wrappedRequests.put(request.getEndpoint(), request);
            } else {
                nonWrappedRequests.add(request);
            }
        }

        // A request is dequeued only if prepareRequest returns normally; an IOException ends the
        // flush and leaves this and later requests queued.
        for (BatchableRequest request : nonWrappedRequests) {
            prepareRequest(request);
            queue.dequeue(request);
        }

        // now join requests in wrappedRequests by endpoint and send them
        Collection<BatchableRequest> currentRequests;
        BatchableRequest request;
        Collection<String> endpoints = wrappedRequests.keySet();
        // Example: A and C, both wrappable for endpoint "x", become one request to "x" whose data
        // is [A data, C data]; headers are merged, and C's value wins for a repeated name.
        for (String endpoint : endpoints) {
            request = new BatchableRequest();
            currentRequests = wrappedRequests.get(endpoint);
            BatchableRequest repr = Iterables.getFirst(currentRequests, null);
            request.setEndpoint(endpoint);
            // The merged request takes the first request's method; the assert checks the rest only
            // when assertions are enabled.
            request.setMethod(repr.getMethod());

            List<Object> bulkData = Lists.newArrayList();
            for (BatchableRequest currentRequest : currentRequests) {
                assert currentRequest.getMethod() == request.getMethod() : "The method should always be the same";
                for (Map.Entry<String, String> currentRequestHeader : currentRequest.getHeaders().entrySet()) {
                    request.addHeader(currentRequestHeader.getKey(), currentRequestHeader.getValue());
                }
                bulkData.add(currentRequest.getData());
            }
            request.setData(bulkData);

            prepareRequest(request);
            for (BatchableRequest currentRequest : currentRequests) {
                queue.dequeue(currentRequest);
            }
        }
    }
}
