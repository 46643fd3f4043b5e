/*
 * Handles the server's reply to a license authentication request for one client session. On
 * success it stores the expiry and features in the license store and rejects a license that has
 * run out. Otherwise it applies the features to the session and, unless register is set, registers
 * the session, replies to the client and authenticates it. On failure a 401 becomes a
 * missing-license error. An I/O error moves the shared RestClient.baseUri to the next fallback
 * endpoint and retries with this same callback.
 */
package com.norlavik.service;

import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.service.rest.RestCallback;
import com.norlavik.service.rest.RestClient;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthCallback implements RestClient.Request.Callback<RestCallback.Response> {
	
	private static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
	
	private final String clientId;
	private final ClientSession session;
	private final boolean register;
	
	public AuthCallback(String clientId, ClientSession session, boolean register) {
		this.clientId = clientId;
		this.session = session;
		this.register = register;
	}

	@Override
	public void onSuccess(RestCallback.Response r) {
		// save expiry date and features
		Worker.licenseStore.saveExpiry(clientId, r.getExpiry());
		Worker.licenseStore.saveFeatures(clientId, r.getFeatures());

		// The license counts as exceeded only when the local clock is at or past expiry and the
		// server gave no time (0) or its time is also at or past expiry. For example, expiry 1000,
		// serverTime 900 and local time 1200 passes, because the server still sees it as valid.
		// The expiry and features are already stored before this check.
		if ((r.getServerTime() == 0 || r.getExpiry() <= r.getServerTime()) && r.getExpiry() <= System.currentTimeMillis()) {
			log.debug("AUTH " + ErrorCode.AUTH_LICENSE_EXCEEDED.getErrorMessage());
			IndoorsException e = new IndoorsException(ErrorCode.AUTH_LICENSE_EXCEEDED);
			Worker.sendError(session.clientMessenger, e);
			return;
		}
		log.debug("AUTH successful authenticated with server");
		session.setFeatures(r.getFeatures());
		// With register set, a success only updates the stored license data and the session's
		// features. Adding the session to clients, the CLIENT_REGISTERED reply and
		// authenticateClient happen only when register is false.
		if (!register) {
			// The session must be in Worker.clients before the reply, because later client
			// messages find their session by looking up replyTo there.
			Worker.clients.put(session.clientMessenger, session);
			Worker.sendToClient(session.clientMessenger, ClientMessage.CLIENT_REGISTERED.ordinal(), null);
			Worker.authenticateClient(session);
		}
	}

	@Override
	public void onFailure(Exception e) {
		if ((e instanceof HttpResponseException) && ((HttpResponseException)e).getStatusCode() == 401) {
			log.debug("AUTH " + ErrorCode.AUTH_LICENSE_NOTEXISTING.getErrorMessage());
			IndoorsException indoorsException = new IndoorsException(ErrorCode.AUTH_LICENSE_NOTEXISTING);
			Worker.sendError(session.clientMessenger, indoorsException);
			Worker.licenseStore.saveExpiry(clientId, 0L);
		} else if (e instanceof IOException && RestClient.baseUri != RestClient.BaseUri.BASE_URI_FALLBACK_80) {
			if (RestClient.baseUri == RestClient.BaseUri.BASE_URI) {
				// try secure fallback
				log.warn("could not auth due to io/ssl use secure fallback");
				RestClient.baseUri = RestClient.BaseUri.BASE_URI_FALLBACK_SECURE_80;
				// The retry reuses this callback, so clientId, session and register carry over to
				// the next attempt.
				Worker.restClient.execute(session, new RestCallback(this));
				return;
			} else if (RestClient.baseUri == RestClient.BaseUri.BASE_URI_FALLBACK_SECURE_80) {
				// try insecure fallback
				log.warn("could not auth due to io/ssl use insecure fallback");
				RestClient.baseUri = RestClient.BaseUri.BASE_URI_FALLBACK_80;
				Worker.restClient.execute(session, new RestCallback(this));
				return;
			}
		} else if (!register) {
			log.debug("AUTH " + ErrorCode.AUTH_OBLIGATORY_IO_REQUEST.getErrorMessage(), e);
			IndoorsException indoorsException = new IndoorsException(ErrorCode.AUTH_OBLIGATORY_IO_REQUEST);
			Worker.sendError(session.clientMessenger, indoorsException);
		}
	}		
}
