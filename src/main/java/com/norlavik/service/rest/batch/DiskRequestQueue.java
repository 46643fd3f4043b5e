/*
 * Keeps queued requests in a MemoryRequestQueue and mirrors them to a JSON file named
 * batched_requests in the given directory. An existing file is read back into memory on
 * construction. The whole list is written out again after each enqueue or dequeue. All access to
 * the in-memory list is synchronized on that queue.
 */
package com.norlavik.service.rest.batch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskRequestQueue implements RequestQueue {
    private static final Logger logger = LoggerFactory.getLogger(DiskRequestQueue.class.getSimpleName());

    private File file;
    private ObjectMapper mapper = new ObjectMapper();
    private MemoryRequestQueue queue = new MemoryRequestQueue();

    public DiskRequestQueue(File directory) throws IOException {

        this.file = new File(directory, "batched_requests");
        if (file.exists()) {

            // read disk contents into memory
            List<BatchableRequest> requests = readFromDisk();
            // A file that can't be read or parsed starts the queue empty, because readFromDisk
            // returns an empty list.
            queue.enqueueAll(requests);
        } else {
            file.createNewFile();
        }
    }

    @Override
    public void enqueue(BatchableRequest batchableRequest) throws IOException {
        synchronized(queue) {
            queue.enqueue(batchableRequest);
        }
        persist();
    }

    @Override
    public void dequeue(BatchableRequest batchableRequest) throws IOException {
        synchronized(queue) {
            queue.dequeue(batchableRequest);
        }
        persist();
    }

    private void persist() throws IOException {
        synchronized(queue) {
            // just to create the file:
            FileOutputStream stream = new FileOutputStream(file, true);
            try {
                mapper.writeValue(file, getRequests());
            } finally {
                stream.close();
            }
        }
    }

    @Override
    public List<BatchableRequest> getRequests() {
        synchronized(queue) {
            // Returns the memory queue's live list, not a copy; BatchManager.flush copies it
            // before use.
            return queue.getRequests();
        }
    }

    private List<BatchableRequest> readFromDisk() {
        try {
            return mapper.readValue(file,
                    mapper.getTypeFactory().constructCollectionType(List.class, BatchableRequest.class));
        } catch(IOException e) {
            logger.debug("failed to read RequestDiskCache", e);
            return new ArrayList<BatchableRequest>();
        }
    }
}
