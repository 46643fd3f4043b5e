/*
 * Generates simulated positions for a client in dummy mode. start() launches a thread that, under
 * the provider's lock, picks the map from the parameters or a random one from the session's
 * buildings, opens a BuildingCache and announces it. About every 1.1 s it then sends a random-walk
 * position, accuracy and candidate set to the session's dummyListeners. stop() ends the loop and
 * joins the thread, and the cache closes when the loop exits. setParameters must be called before
 * start.
 */
package com.norlavik.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.library.EvaluationParameters;
import com.norlavik.model.Floor;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluationProvider {

	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
	
	private final ClientSession session;
	private final Random random = new Random();
	private EvaluationParameters parameters;
	private EvaluationThread evaluationThread;
	private Coordinate lastPosition;
	private BuildingCache buildingCache;
	private int accuracy;
	private Collection<Coordinate> candidates;

	public EvaluationProvider(ClientSession session) {
		this.session = session;
	}
	
	private class EvaluationThread extends Thread {
		
		/**
		 * Volatile so that the running = false written by stop() on another thread ends the loop.
		 */
		private volatile boolean running = true;

		public EvaluationThread() {
			super("EvalutationProvider");
		}

		@Override
		public void run() {
			// ClientMessageHandler.addListener locks the same provider, so it waits until map
			// selection and loading finish.
			synchronized (EvaluationProvider.this) {
				File mapFile = null;
				if (parameters.getBuilding() != null)
					mapFile = parameters.getBuilding().getIndoorsMapFile();
				else {
					// pick a random map from asset maps or normal maps
					List<File> availableMaps = new ArrayList<File>();
					availableMaps.addAll(session.assetBuildings.keySet());
					availableMaps.addAll(session.buildings.keySet());
					if (availableMaps.size() > 0)
						mapFile = availableMaps.get(random.nextInt(availableMaps.size()));
				}
				// When no maps exist, or the chosen map is not one of the session's buildings, the
				// thread ends here without telling listeners.
				if (!session.buildings.containsKey(mapFile) && !session.assetBuildings.containsKey(mapFile)) {
					logger.error("no building found for evaluation mode");
					return;
				}
				sendMessage(LocationTracker.createLoadingBuildingMessage());
				buildingCache = new BuildingCache(mapFile);
				if (buildingCache.open()) {
					sendMessage(LocationTracker.createEnteredBuildingMessage(buildingCache));
				} else {
					logger.error("init building error");
					return;
				}
			}
			logger.debug("loaded map " + buildingCache.getBuilding().getName());
			long timeOfFloorchange = 0;
			while (running) {
				try {
					// An interrupt from stop() cuts the sleep short; the flag is restored and the
					// running check decides whether to exit.
					Thread.sleep(1100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				
				// Without dummy listeners, ticks continue but generate nothing, and lastPosition
				// is kept.
				if (session.dummyListeners.size() == 0)
					continue;

				int zIdx = 0;
				if (lastPosition != null) 
					zIdx = lastPosition.z;
				
				// timeOfFloorchange starts at 0, so the first tick picks a random floor; after
				// that a new floor is picked at most once per interval. An interval of 0 disables
				// floor changes.
				if (parameters.getFloorchangeInterval() != 0 && timeOfFloorchange < System.currentTimeMillis() - parameters.getFloorchangeInterval()) {
					zIdx = random.nextInt(buildingCache.getBuilding().getFloors().size());
					timeOfFloorchange = System.currentTimeMillis();
				}

				// zIdx is a position in the floors map's iteration order, not a floor id.
				Floor floor = (Floor)buildingCache.getBuilding().getFloors().values().toArray()[zIdx];
				int newX;
				int newY;

				if (lastPosition == null) {
					newX = random.nextInt(floor.getMmWidth());
					newY = random.nextInt(floor.getMmHeight());
				} else {
					// nextInt() % 1000 lies in -999..999, so each axis moves up to 999 mm per tick
					// before clamping. For example, x 5000 with nextInt -1234567 gives -567, so x
					// becomes 4433.
					newX = lastPosition.x + random.nextInt() % 1000;
					newY = lastPosition.y + random.nextInt() % 1000;
					newX = clampToWidth(newX, floor);
					newY = clampToHeight(newY, floor);
				}
				
				// Accuracy falls in 500..4999.
				accuracy = random.nextInt(4500) + 500;
				
				Coordinate coordinate = new Coordinate(newX, newY, zIdx);
				
				updatePosition(coordinate, accuracy);
				
				// add some candidates
				Collection<Coordinate> candidates = new ArrayList<Coordinate>();
				// The first candidate is the reported position itself, followed by four points
				// spread around it.
				candidates.add(coordinate);
				for (int i = 0; i < 4; i++) {
					// getCandidateSpread must be non-zero, otherwise the modulo throws
					// ArithmeticException.
					int candX = newX + random.nextInt() % parameters.getCandidateSpread();
					int candY = newY + random.nextInt() % parameters.getCandidateSpread();
					candX = clampToWidth(candX, floor);
					candY = clampToHeight(candY, floor);
					candidates.add(new Coordinate(candX, candY, zIdx));
				}
				sendCandidates(candidates);
			}
			buildingCache.close();
		}
	}

	/**
	 * Clamps to the inclusive range 0..getMmWidth(); clampToHeight below does the same for height.
	 */
	private int clampToWidth(int x, Floor f) {
		if (x < 0)
			return 0;
		else {
			if (x > f.getMmWidth())
				return f.getMmWidth();
			else
				return x;
		}
	}
	
	private int clampToHeight(int y, Floor f) {
		if (y < 0)
			return 0;
		else {
			if (y > f.getMmHeight())
				return f.getMmHeight();
			else
				return y;
		}
	}
	
	public Coordinate getPosition() {
		return lastPosition;
	}
	
	public BuildingCache getBuildingCache() {
		return buildingCache;
	}
	
	public int getAccuracy() {
		return accuracy;
	}
	
	public void setParameters(EvaluationParameters parameters) {
		this.parameters = parameters;
	}
	
	public void start() {
		com.google.common.base.Preconditions.checkNotNull(parameters, "no evaluation parameters provided");
		// A live thread makes start a no-op, while a finished thread is replaced by a new one.
		if (evaluationThread != null) {
			if (evaluationThread.isAlive())
				return;
		}
		evaluationThread = new EvaluationThread();
		evaluationThread.start();
		logger.debug("started");
	}
	
	public void stop() {
		if (evaluationThread == null)
			return;
		evaluationThread.running = false;
		// The interrupt wakes the sleep, so join usually returns without waiting out the 1.1 s
		// tick.
		evaluationThread.interrupt();
		try {
			evaluationThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		evaluationThread = null;
		logger.debug("stopped");
	}
	
	private void updatePosition(final Coordinate c, int accuracy) {
		// A floor change is sent only for the first position or a new z, and a position message
		// only when x or y differ. A floor switch that keeps x and y sends no position message.
		if (lastPosition == null || lastPosition.z != c.z)
			sendMessage(LocationTracker.createFloorChangedMessage(c));
		if (lastPosition == null || lastPosition.x != c.x || lastPosition.y != c.y)
			sendMessage(LocationTracker.createPositionMessage(c, accuracy));
		lastPosition = c;
	}
	
	/**
	 * Sends candidates to all listeners if they are different to the last candidates
	 * @param newCandidates the new candidate positions
	 */
	private void sendCandidates(final Collection<Coordinate> newCandidates) {
		// An unchanged candidate set is not resent, but it is stored either way.
		if (candidates == null || !candidates.equals(newCandidates)) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("candidates", new ArrayList<Coordinate>(newCandidates));
			Message message = Message.obtain(null, ClientMessage.CLIENT_DEBUG.ordinal());
			message.setData(bundle);
			sendMessage(message);
		}
		candidates = newCandidates;
	}

	/**
	 * Sends the message to all registered evaluation clients and removes evaluation clients
	 * from the list if their binder-thread has died (RemoteException)
	 * @param message the message to send
	 */
	void sendMessage(Message message) {
		for (Messenger messenger : session.dummyListeners) {
			try {
				// each listener gets a copy: a Message can be queued only once in this process
				messenger.send(Message.obtain(message));
			} catch (RemoteException e) {
				logger.warn("dead messenger: " + messenger + " - removing");
				// Removing during this loop is allowed on the copy-on-write list, and the
				// remaining listeners still receive the message.
				session.dummyListeners.remove(messenger);
			}
		}
	}

}
