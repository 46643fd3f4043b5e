/*
 * Exercises three outcomes of the licence check that AuthCallback handles: the backend refusing a
 * licence the device holds, no backend answering, and a licence whose expiry has passed. The first
 * two go through Harness.connect against the worker. The third calls onSuccess directly with a
 * built Response and reads the error sent to the client's Messenger. tearDown releases any backend
 * and resets the static RestClient.baseUri, which the unreachable case moves.
 */
package com.norlavik.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.norlavik.Harness;
import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.model.FeatureEnum;
import com.norlavik.service.AuthCallback;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AuthCallback's branches. Run with no other backend on the port: the I/O case needs none there. */
@RunWith(RobolectricTestRunner.class)
public class AuthCallbackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process backend;

	@After
	public void tearDown() throws Exception {
		Harness.release(backend);
		RestClient.baseUri = RestClient.BaseUri.BASE_URI;
	}

	@Test
	public void refusedLicenceRevokesTheStoredOne() throws Exception {
		backend = Harness.startBackend(tmp.newFolder("backend"));
		Harness.startWorker();
		// A stored licence still valid for an hour (3600000 ms), which the backend's refusal has
		// to clear.
		Worker.licenseStore.saveExpiry("test-key", System.currentTimeMillis() + 3600000);
		Worker.licenseStore.saveFeatures("test-key", EnumSet.of(FeatureEnum.Localization));
		Harness.Calls calls = new Harness.Calls();
		Harness.connect(calls, null);
		// Two calls are expected: the connection first, then the refusal as an IndoorsException.
		Harness.await(() -> calls.calls.size() == 2);
		assertEquals("connected", calls.calls.get(0));
		assertEquals(ErrorCode.AUTH_LICENSE_NOTEXISTING, ((IndoorsException) calls.calls.get(1)).getErrorCode());
		// The revoked licence reads back with expiry 0.
		assertEquals(0, Worker.licenseStore.getExpiry("test-key"));
	}

	@Test
	public void ioFailuresWalkTheFallbackUris() throws Exception {
		// No backend is started here, so the licence request fails with an I/O error.
		Harness.startWorker();
		Harness.Calls calls = new Harness.Calls();
		Harness.connect(calls, null);
		Harness.await(() -> !calls.calls.isEmpty());
		assertEquals(ErrorCode.AUTH_OBLIGATORY_IO_REQUEST, ((IndoorsException) calls.calls.get(0)).getErrorCode());
		// After the failure the static base URI has moved on to the first fallback.
		assertEquals(RestClient.BaseUri.BASE_URI_FALLBACK_80, RestClient.baseUri);
	}

	@Test
	public void expiredLicenceIsRefused() throws Exception {
		Harness.startWorker();
		final List<Message> received = new ArrayList<Message>();
		// Message.obtain(m) keeps a copy, as the looper recycles the handled message once the
		// callback returns.
		Messenger client = new Messenger(new Handler(Looper.getMainLooper(), m -> received.add(Message.obtain(m))));
		RestCallback.Response response = new RestCallback.Response();
		// Expired one second ago.
		response.setExpiry(System.currentTimeMillis() - 1000);
		response.setFeatures(EnumSet.of(FeatureEnum.Localization));
		new AuthCallback("expired-key", new ClientSession(client, "expired-key"), false).onSuccess(response);
		Harness.await(() -> !received.isEmpty());
		IndoorsException error = (IndoorsException) received.get(0).getData().getSerializable("error");
		assertEquals(ErrorCode.AUTH_LICENSE_EXCEEDED, error.getErrorCode());
		// The refused client is not left in the worker's client map.
		assertFalse(Worker.clients.containsKey(client));
	}
}
