/*
 * Tests BatchManager's flush, which sends requests that are not wrappable one by one and joins
 * wrappable ones per endpoint into one request whose data is the list of their data. It also tests
 * DiskRequestQueue, which keeps its queue in a file in its folder so that a new queue on the same
 * folder reads it back. The manager's prepareRequest is overridden to record each request as it
 * goes out.
 */
package com.norlavik.service.rest.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatchRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every request built here is a PUT with one header "h", so joined and reread requests can be
	 * checked for method and headers.
	 */
	private static BatchableRequest request(String endpoint, boolean wrappable, String data, String header) {
		BatchableRequest request = new BatchableRequest();
		request.setEndpoint(endpoint);
		request.setMethod(BatchableRequest.RequestMethod.PUT);
		request.setWrappable(wrappable);
		request.setData(data);
		request.addHeader("h", header);
		return request;
	}

	@Test
	public void flushJoinsWrappableRequestsByEndpoint() throws Exception {
		final List<BatchableRequest> sent = new ArrayList<BatchableRequest>();
		BatchManager manager = new BatchManager(tmp.getRoot(), 60000) {
			@Override
			public void prepareRequest(BatchableRequest request) {
				super.prepareRequest(request);
				sent.add(request);
			}
		};
		// Cancelling the timer leaves flush as the only way requests go out, so the test sees one
		// complete send.
		manager.timer.cancel();
		manager.enqueue(request("mobiles/positions", true, "p1", "1"));
		manager.enqueue(request("network/unknown", false, "n1", "1"));
		manager.enqueue(request("other", true, "o1", "1"));
		manager.enqueue(request("mobiles/positions", true, "p2", "2"));
		manager.enqueue(request("network/unknown", false, "n2", "1"));
		manager.flush();

		// The two network/unknown requests go as they are, first and in queue order, then one
		// joined request for each of the two wrappable endpoints.
		assertEquals(4, sent.size());
		assertEquals("n1", sent.get(0).getData());
		assertEquals("n2", sent.get(1).getData());
		// The joined requests come in no fixed order, so they are looked up by endpoint.
		Map<String, BatchableRequest> joined = new HashMap<String, BatchableRequest>();
		for (BatchableRequest request : sent.subList(2, 4))
			joined.put(request.getEndpoint(), request);
		BatchableRequest positions = joined.get("mobiles/positions");
		assertEquals(Arrays.asList("p1", "p2"), positions.getData());
		assertEquals(BatchableRequest.RequestMethod.PUT, positions.getMethod());
		// The joined request carries the later request's header, "2" from p2.
		assertEquals("2", positions.getHeaders().get("h"));
		// prepareRequest stamps a client time header on the joined request.
		assertNotNull(positions.getHeaders().get("x-indoors-client-time"));
		assertEquals(Arrays.asList("o1"), joined.get("other").getData());
		// A flush that sends everything leaves the queue empty.
		assertTrue(manager.queue.getRequests().isEmpty());
	}

	@Test
	public void diskQueueSurvivesARestart() throws Exception {
		File dir = tmp.newFolder("queue");
		DiskRequestQueue queue = new DiskRequestQueue(dir);
		BatchableRequest first = request("network/unknown", false, "n1", "1");
		queue.enqueue(first);
		queue.enqueue(request("mobiles/positions", true, "p1", "2"));
		// Dequeuing removes the request from the file too, as the reread shows.
		queue.dequeue(first);

		// A second queue on the same folder plays the restart and reads the file back.
		List<BatchableRequest> reread = new DiskRequestQueue(dir).getRequests();
		assertEquals(1, reread.size());
		BatchableRequest request = reread.get(0);
		assertEquals("mobiles/positions", request.getEndpoint());
		assertEquals(BatchableRequest.RequestMethod.PUT, request.getMethod());
		assertTrue(request.isWrappable());
		assertEquals("p1", request.getData());
		assertEquals("2", request.getHeaders().get("h"));

		// an unreadable file starts an empty queue
		Files.write(new File(dir, "batched_requests").toPath(), "{".getBytes());
		assertTrue(new DiskRequestQueue(dir).getRequests().isEmpty());
	}
}
