/*
 * Smooths located positions and restarts the smoothing when the device moves. filter feeds each
 * coordinate into a MovementState, which keeps a weighted running average of x and y and the
 * latest z. An accelerometer listener registered in the constructor queues ResetEvents when
 * acceleration changes sharply. The state's reset thread takes each event as it expires and sets
 * the sample count back to 1. initialize must run before filter, because the state exists only
 * from then on.
 */
package com.norlavik.events;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MovementDetector implements CoordinatePostFilter {

	private static final long serialVersionUID = -3172707269256473711L;
	private volatile MovementState state;
	private static final Logger logger = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());

	/**
	 * Delayed item for the DelayQueue, ordered by expiration time, which is creation time plus
	 * delay. getDelay gives the milliseconds still left, so take returns the event once that
	 * reaches zero.
	 */
	static class ResetEvent implements Delayed {

		private final long delayMs;
		private final long creationTimeMs;

		ResetEvent(long delay, TimeUnit timeUnit) {
			this.delayMs = timeUnit.toMillis(delay);
			this.creationTimeMs = System.currentTimeMillis();
		}

		public int compareDelay(Delayed other) {
			if (!(other instanceof ResetEvent))
				throw new IllegalArgumentException();
			ResetEvent otherEvent = (ResetEvent) other;
			long diff = getExpirationTime() - otherEvent.getExpirationTime();
			return Long.signum(diff);
		}

		public long getDelay(TimeUnit unit) {
			long timeLeftMs = (creationTimeMs + delayMs) - System.currentTimeMillis();
			return unit.convert(timeLeftMs, TimeUnit.MILLISECONDS);
		}

		public long getDelayIn(TimeUnit unit) {
			return unit.convert(delayMs, TimeUnit.MILLISECONDS);
		}

		public long getExpirationTime() {
			return creationTimeMs + delayMs;
		}

		@Override
		public int compareTo(Delayed other) {
			return compareDelay(other);
		}

	}

	/**
	 * Magnitudes of the last two accelerometer readings and a decaying sum of their differences;
	 * only sensorListener touches these.
	 */
	private float mLastMagnitude;
	private float mLastMagnitude2;
	private float mAccel;

	SensorManager sensorManager;
	private Sensor accelerometer;

	SensorEventListener sensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			mLastMagnitude2 = mLastMagnitude;
			mLastMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
			float lastDiff = mLastMagnitude - mLastMagnitude2;
			// Each event keeps 90% of the old value and adds the change in magnitude. Starting
			// from 0, a jump from 9.8 to 11.0 gives 1.2, which is over 0.8, so a reset is queued.
			mAccel = mAccel * 0.9f + lastDiff;

			if (mAccel > 0.8) {
				if (state != null) {
					logger.debug("Queuing ResetEvent because mAccel=" + mAccel);
					// Each trigger queues two events: one resets almost at once, the other 3600 ms
					// later. Before any initialize there is no state, and movement is ignored.
					state.resetQueue.add(new ResetEvent(1, TimeUnit.MILLISECONDS));
					state.resetQueue.add(new ResetEvent(60 * 60, TimeUnit.MILLISECONDS));
				}
			}
		}
	};

	class MovementState {

		int sampleCount;
		double smoothedX;
		double smoothedY;
		double lastZ;
		DelayQueue<ResetEvent> resetQueue = new DelayQueue<ResetEvent>();

		/**
		 * Ends on interrupt, caught either by the loop check or from take; initialize interrupts
		 * the thread of the state it replaces.
		 */
		public Thread resetThread = new Thread("MovementDetectorResettingThread") {

			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						ResetEvent event = resetQueue.take();
						logger.debug("Reseting MovementDetector " + event.getDelayIn(TimeUnit.MILLISECONDS) + " ms after last motion event");
						resetSamples();
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};

		MovementState(Coordinate firstCoordinate) {
			smoothedX = firstCoordinate.x;
			smoothedY = firstCoordinate.y;
			lastZ = firstCoordinate.z;
			resetSamples();
		}

		/**
		 * The new point weighs 3 against sampleCount for the old average. With count 1, old x 10
		 * and new x 20, x becomes (10 + 60) / 4 = 17.5; at count 2 a further 20 gives (35 + 60) /
		 * 5 = 19. A reset to 1 lets new points dominate again. Synchronized against the reset
		 * thread's resetSamples.
		 */
		synchronized void addSample(Coordinate coord) {
			smoothedX = smoothedX * sampleCount;
			smoothedY = smoothedY * sampleCount;

			final int factor = 3;
			smoothedX += (coord.x * factor);
			smoothedY += (coord.y * factor);

			smoothedX /= (sampleCount + factor);
			smoothedY /= (sampleCount + factor);

			lastZ = coord.z;

			sampleCount++;
		}

		private synchronized void resetSamples() {
			sampleCount = 1;
		}

		/**
		 * The int casts truncate toward zero, so 17.5 gives 17.
		 */
		synchronized Coordinate toCoordinate() {
			return new Coordinate((int) smoothedX, (int) smoothedY, (int) lastZ);
		}
	}

	/**
	 * The accelerometer listener runs from construction onward, before any initialize.
	 */
	MovementDetector() {
		sensorManager = (SensorManager) Worker.getContext().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		logger.debug("Created Movementdetector");
	}

	public Coordinate filter(Coordinate coordinate) {
		state.addSample(coordinate);
		return state.toCoordinate();
	}

	/**
	 * Each call replaces the state, ends the reset thread of the one before and starts the new
	 * state's own.
	 */
	public void initialize(Coordinate firstCoordinate) {
		if (state != null) {
			state.resetThread.interrupt();
		}
		state = new MovementState(firstCoordinate);
		state.resetThread.start();
		logger.debug("Initializing Movementdetector");
	}
}
