/*
 * Handles client requests to add or remove location listeners and to switch a session into or out
 * of dummy mode. Each request finds its session by msg.replyTo in Worker.clients and is dropped if
 * there is none. In normal mode, listeners join locationListeners, receive the locator's current
 * state, and keep the shared position engine running until no session has any left. In dummy mode
 * they join dummyListeners, fed by the session's EvaluationProvider, which runs while that list is
 * non-empty.
 */
package com.norlavik.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.norlavik.library.EvaluationParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientMessageHandler {

	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	void addListener(Message msg) {
		ClientSession clientSession = Worker.clients.get(msg.replyTo);
		if (clientSession == null) {
			logger.warn("cant register location listener: client null");
			return;
		} 
		Messenger listenerMessenger = msg.getData().getParcelable("listener");
		
		if (!clientSession.dummyMode) {
			logger.debug("added location listener for " + msg.replyTo);
			registerListener(clientSession, listenerMessenger);
		} else {
			// The evaluation thread holds this same lock while it loads its building, so the state
			// replayed below is never read halfway through a load.
			synchronized (clientSession.evaluationProvider) {
				clientSession.dummyListeners.add(listenerMessenger);
				logger.debug("added dummy listener for " + msg.replyTo + " num: " +clientSession.dummyListeners.size());
				// inform the new dummy listener right away about the current state
				if (clientSession.evaluationProvider.getBuildingCache() != null)
					Worker.locatorHandle.sendOrDrop(listenerMessenger, LocationTracker.createEnteredBuildingMessage(clientSession.evaluationProvider.getBuildingCache()));
				// The replay order matches what live updates send: entered building, then floor
				// change, then position.
				if (clientSession.evaluationProvider.getPosition() != null) {
					Worker.locatorHandle.sendOrDrop(listenerMessenger, LocationTracker.createFloorChangedMessage(clientSession.evaluationProvider.getPosition()));
					Worker.locatorHandle.sendOrDrop(listenerMessenger, LocationTracker.createPositionMessage(clientSession.evaluationProvider.getPosition(), clientSession.evaluationProvider.getAccuracy()));
				}
				// start() returns early while an evaluation thread is alive, so repeated adds do
				// not start extra threads.
				if (!clientSession.dummyListeners.isEmpty())
					clientSession.evaluationProvider.start();
			}
		}
	}

	private void registerListener(ClientSession clientSession, Messenger msgr) {
		synchronized (Worker.locatorHandle) {
			clientSession.locationListeners.add(msgr);
			if (Worker.locatorHandle.getBuildingCache() != null)
				Worker.locatorHandle.sendOrDrop(msgr, LocationTracker.createEnteredBuildingMessage(Worker.locatorHandle.getBuildingCache()));
			if (Worker.locatorHandle.getLastCoordinate() != null) {
				Worker.locatorHandle.sendOrDrop(msgr, LocationTracker.createFloorChangedMessage(Worker.locatorHandle.getLastCoordinate()));
				Worker.locatorHandle.sendOrDrop(msgr, LocationTracker.createPositionMessage(Worker.locatorHandle.getLastCoordinate(), Worker.locatorHandle.getAccuracy()));
			}
			// A new listener on an uncalibrated tracker also gets a calibration error straight
			// away, after the building, floor and position replay.
			if (!Worker.locatorHandle.isCalibrated())
				Worker.locatorHandle.sendOrDrop(msgr, LocationTracker.createCalibrationErrorMessage());
		}
		// The engine is started on every registration, even when it is already running for another
		// listener.
		Worker.positionEngine.start();
	}

	void removeListener(Message msg) {
		Messenger listenerMessenger = msg.getData().getParcelable("listener");
		ClientSession clientSession = Worker.clients.get(msg.replyTo);
		if (clientSession == null) {
			logger.warn("cant remove location listener: client null");
			return;
		} 
		if (!clientSession.dummyMode) {
			logger.debug("removed location listener for " + msg.replyTo);
			unregisterListener(clientSession, listenerMessenger);
		}
		else {
			clientSession.dummyListeners.remove(listenerMessenger);
			logger.debug("removed dummy listener for " + msg.replyTo + " num: " + clientSession.dummyListeners.size());
			if (clientSession.dummyListeners.isEmpty())
				clientSession.evaluationProvider.stop();
		}
	}

	private void unregisterListener(ClientSession clientSession, Messenger msgr) {
		clientSession.locationListeners.remove(msgr);
		
		// if no listener anymore -> stop
		boolean listenersStillRegistered = false;
		// The position engine is shared, so it stops only when every session in Worker.clients has
		// an empty locationListeners list. Dummy listeners are not counted.
		for (ClientSession session : Worker.clients.values()) {
			if (!session.locationListeners.isEmpty()) {
				listenersStillRegistered = true;
				break;
			}
		}
		if (!listenersStillRegistered) {
			Worker.positionEngine.stop();
		}

	}

	void setDummyParameters(Message msg) {
		ClientSession client = Worker.clients.get(msg.replyTo);
		if (client == null)
			return;
		Bundle data = msg.getData();
		// The Bundle needs this class loader to unparcel the EvaluationParameters object.
		data.setClassLoader(EvaluationParameters.class.getClassLoader());
		EvaluationParameters params = data.getParcelable("dummyParameters");

		client.evaluationProvider.setParameters(params);
		client.dummyMode = true;
		// Removing entries while iterating a CopyOnWriteArrayList is allowed because the loop
		// walks a snapshot, so every listener moves to dummyListeners. Moving the last normal
		// listener of all sessions also stops the position engine.
		for (Messenger l : client.locationListeners) {
			unregisterListener(client, l);
			client.dummyListeners.add(l);
		}
		// Parameters were set above, which start() requires through its null check.
		if (!client.dummyListeners.isEmpty())
			client.evaluationProvider.start();

	}

	void stopDummyMode(Message msg) {
		ClientSession client = Worker.clients.get(msg.replyTo);
		if (client == null)
			return;
		if (client.evaluationProvider == null)
			return;
		client.evaluationProvider.stop();
		client.dummyMode = false;
		// This also walks a snapshot: each dummy listener is re-registered, receives the locator's
		// state and restarts the position engine, then leaves dummyListeners.
		for (Messenger l : client.dummyListeners) {
			registerListener(client, l);
			client.dummyListeners.remove(l);
		}

	}
}
