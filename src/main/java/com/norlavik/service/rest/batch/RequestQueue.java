/*
 * Storage for pending requests; enqueue and dequeue may fail with IOException when the storage is
 * persistent.
 */
package com.norlavik.service.rest.batch;

import java.io.IOException;
import java.util.List;

public interface RequestQueue {
    void enqueue(BatchableRequest batchableRequest) throws IOException;

    void dequeue(BatchableRequest batchableRequest) throws IOException;

    List<BatchableRequest> getRequests();

}
