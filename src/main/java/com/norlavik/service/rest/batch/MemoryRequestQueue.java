/*
 * List-backed queue with no locking of its own; DiskRequestQueue locks around it when it needs
 * thread safety.
 */
package com.norlavik.service.rest.batch;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class MemoryRequestQueue implements RequestQueue {
    private List<BatchableRequest> requests = new LinkedList<BatchableRequest>();

    @Override
    public void enqueue(BatchableRequest batchableRequest) {
        requests.add(batchableRequest);
    }

    public void enqueueAll(Collection<BatchableRequest> requests) {
        this.requests.addAll(requests);
    }

    @Override
    public void dequeue(BatchableRequest batchableRequest) {
        // remove uses equals, which BatchableRequest doesn't override, so this drops the first
        // entry that is the same object.
        requests.remove(batchableRequest);
    }

    @Override
    public List<BatchableRequest> getRequests() {
        return requests;
    }
}
