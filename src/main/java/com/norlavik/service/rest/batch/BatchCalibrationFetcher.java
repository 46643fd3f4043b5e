package com.norlavik.service.rest.batch;

import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;

import java.util.Iterator;

/**
 * The service's UnknownDataReporter: each report carries the auth headers of a client session
 * when BatchManager queues it.
 */
public class BatchCalibrationFetcher extends UnknownDataReporter {

    @Override
    public void dispatch(BatchableRequest request) {
        Iterator<ClientSession> sessions = Worker.clients.values().iterator();
        if (sessions.hasNext()) {
            Worker.batchPusher.addAuthHeaders(sessions.next(), request);
        }
    }
}
