/*
 * Checks the outcome of connecting a client through the test harness. In the first test a backend
 * started from a data folder refuses the licence, so the first recorded callback is the error. In
 * the second no backend runs, the client reaches "connected", and the worker then holds one
 * client.
 */
package com.norlavik.library;

import static org.junit.Assert.assertEquals;

import com.norlavik.Harness;
import com.norlavik.model.FeatureEnum;
import com.norlavik.service.Worker;

import java.io.File;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	private Process backend;

	@After
	public void tearDown() throws InterruptedException {
		// In the second test this releases a null backend, because that test starts none.
		Harness.release(backend);
	}

	@Test
	public void refusedLicenceReachesOnError() throws Exception {
		backend = Harness.startBackend(new File("target/backend-connect"));
		Harness.startWorker();
		final Harness.Calls calls = new Harness.Calls();
		Harness.connect(calls, null);
		Harness.await(() -> !calls.calls.isEmpty());
		// The first recorded call is the exception object, which is cast so its error code can be
		// read.
		assertEquals(ErrorCode.AUTH_LICENSE_NOTEXISTING, ((IndoorsException) calls.calls.get(0)).getErrorCode());
	}

	@Test
	public void clientBehindTheCheckIsConnected() throws Exception {
		Harness.startWorker();
		final Harness.Calls calls = new Harness.Calls();
		Harness.connect(calls, EnumSet.of(FeatureEnum.Localization));
		Harness.await(() -> !calls.calls.isEmpty());
		assertEquals("connected", calls.calls.get(0));
		// Exactly one session is registered after the connect.
		assertEquals(1, Worker.clients.size());
	}
}
