/*
 * Wires up and owns one positioning run. start reads building metadata into the Locater options,
 * builds the providers and a PollingLocatingTask thread, passes each "liveinfo" property change to
 * Worker.locatorHandle.listener, and then registers one sensor listener on the magnetometer and
 * accelerometer. stop sets the task's stopped flag, interrupts and joins the task, then
 * unregisters that listener. start does nothing until Worker.locatorHandle has a building cache.
 * The single MovementDetector made in the constructor is added to the options of every start.
 */
package com.norlavik.events;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norlavik.model.Device;
import com.norlavik.service.BuildingCache;
import com.norlavik.service.IndoorDatabaseLoader;
import com.norlavik.service.ServiceEnvironment;
import com.norlavik.service.Worker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the polling locating task and writes compass orientation from the accelerometer and
 * magnetometer into Worker.locatorHandle.
 */
public class LocatingController {

	private static final Logger logger = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());
	private final SensorManager sensorManager;
	/**
	 * Volatile so that the task written in start is seen by other threads that call isRunning,
	 * stop or setScanInterval. stop does not clear it, so whether a run is active comes from
	 * isAlive.
	 */
	private volatile PollingLocatingTask locatingTask;
	private final MovementDetector movementDetector;

	public LocatingController() {
		sensorManager = (SensorManager) Worker.getContext().getSystemService(Context.SENSOR_SERVICE);
		movementDetector = new MovementDetector();
	}

	/**
	 * Poll interval given to each new task in start; setScanInterval also pushes a new value to a
	 * running task.
	 */
	private int scanIntervalMs = 3000;

	public void start() {
		// The metadata and database read below both come from the building cache, so start returns
		// quietly without one.
		if (Worker.locatorHandle.getBuildingCache() == null) {
			return;
		}

		// Prevents a second task thread; a stopped task is no longer alive, so start can run again
		// after stop.
		if (isRunning()) {
			logger.debug("locating task already running");
			return;
		}

		Locater.LocaterOptions locaterOptions = new Locater.LocaterOptions();
		{
			locaterOptions.postFilters.add(new DefaultPostFilter());
			locaterOptions.postFilters.add(movementDetector);
		}

		locaterOptions.decisionRule = new MedianDecisionRule();
		locaterOptions.minNetworks = 6000;

		BuildingCache buildingCache = Worker.locatorHandle.getBuildingCache();
		{
			// The value is a JSON array of floor levels, e.g. "[-1,3]" adds -1 and 3 to
			// invalidFloors. On a parse error the warning is logged, and floors read before the
			// bad entry stay added.
			String ignorefloorsVal = IndoorDatabaseLoader.queryMetadata(buildingCache.getDatabase(), "ignorefloorlvl");
			if ((ignorefloorsVal != null)) {
				try {
					JSONArray ignoreFloors = new JSONArray(ignorefloorsVal);
					for (int i = 0; i < ignoreFloors.length(); i++) {
						int ignoreFloor = ignoreFloors.getInt(i);
						locaterOptions.invalidFloors.add(ignoreFloor);
					}
					logger.debug("ignoring floors " + locaterOptions.invalidFloors);
				} catch (Exception e) {
					logger.warn("invalid format parsing building metadata");
				}
			}
		}
		Device mapDevice = null;
		// Without a map_device entry the scorer gets a null map device.
		String mapDeviceName = IndoorDatabaseLoader.queryMetadata(buildingCache.getDatabase(), "map_device");
		if (mapDeviceName != null) {
			mapDevice = new Device(mapDeviceName);
		}
		{
			DistanceScorer strategy = new DistanceScorer();
			strategy.getOptions().metric = new MinkowskiDistance(1.5);
			strategy.getOptions().setLiveDevice(new Device(ServiceEnvironment.getDeviceName()));
			strategy.getOptions().setMapDevice(mapDevice);
			locaterOptions.scoringStrategy = strategy;
		}

		// Declared outside the try so the catch can close whichever providers were already created
		// before it rethrows.
		DatabaseProvider databaseProvider = null;
		ScanProvider scanProvider = null;
		try {
			scanProvider = new ScanProvider(6000);
			databaseProvider = new DatabaseProvider();
			databaseProvider.reset();

			locatingTask = new PollingLocatingTask(locaterOptions, databaseProvider, scanProvider);
			locatingTask.setPollInterval(scanIntervalMs);
			// Forwards each new LiveInfo unchanged to the locator listener.
			locatingTask.addPropertyChangeListener("liveinfo", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					LiveInfo liveInfo = (LiveInfo) evt.getNewValue();
					Worker.locatorHandle.listener.onLocationUpdate(liveInfo);
				}
			});
			locatingTask.start();
		} catch (RuntimeException e) {
			if (scanProvider != null) {
				scanProvider.close();
			}
			if (databaseProvider != null) {
				databaseProvider.close();
			}
			throw e;
		}

		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Orientation needs both sensors; if either is missing, locating still runs but no
		// orientation is reported.
		if (magnetometer != null && accelerometer != null) {
			sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
		} else {
			logger.debug("sensors for orienation not supported");
		}
		logger.debug("locating task started");
	}


	/**
	 * Latest readings and accuracies, written only by sensorListener. Both accuracies start at 0,
	 * below SENSOR_STATUS_ACCURACY_MEDIUM, until each sensor has sent an event.
	 */
	private float[] accelerometerValues;
	private float[] magnetometerValues;
	private int accelerometerAccuracy, magnetometerAccuracy;

	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			// The values are copied, as the framework reuses the event and its array.
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accelerometerValues = event.values.clone();
				accelerometerAccuracy = event.accuracy; 
			} 

			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magnetometerValues = event.values.clone();
				magnetometerAccuracy = event.accuracy;
			}

			// Until both sensors report at least medium accuracy, Float.MAX_VALUE is sent in place
			// of an angle; a later low reading from either sensor sends it again.
			if( accelerometerAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM || 
					magnetometerAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ){
				Worker.locatorHandle.updateOrientation(Float.MAX_VALUE);
				return;
			}

			if( accelerometerValues == null || magnetometerValues == null) {
				return;
			}

			// getRotationMatrix accepts a 3x3 or 4x4 array. It returns false when it cannot
			// compute a matrix, and then nothing is reported.
			float R[] = new float[16];

			if (SensorManager.getRotationMatrix(R, null , accelerometerValues, magnetometerValues)) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				// orientation[0] is the azimuth in radians from -π to π, so degrees run from -180
				// to 180; negatives are moved into 0 to 360, e.g. -30 becomes 330.
				float azimuthDegrees = (float) Math.toDegrees(orientation[0]);

				if(azimuthDegrees < 0) { 
					azimuthDegrees += 360;
				}

				// An angle is sent only once the current floor has a rotation. The rotation is
				// added and the sum wrapped, e.g. 330 + 45 = 375 gives 15.
				if (Worker.locatorHandle.getBuildingCache() != null && 
						Worker.locatorHandle.getBuildingCache().getCurrentFloor() != null && 
						Worker.locatorHandle.getBuildingCache().getCurrentFloor().getRotation() != null) {

					float floorRotation = Worker.locatorHandle.getBuildingCache().getCurrentFloor().getRotation(); 
					float azimuthFloorTransformed = azimuthDegrees + floorRotation; 
					azimuthFloorTransformed = (azimuthFloorTransformed % 360);

					Worker.locatorHandle.updateOrientation(azimuthFloorTransformed);
				}
			}
		}
	};

	public void stop() {
		if (locatingTask == null) {
			return;
		}

		// The flag and the interrupt together end the task; the interrupt wakes it from its poll
		// sleep.
		locatingTask.stopped = true;
		locatingTask.interrupt();

		try {
			locatingTask.join();
		} catch (InterruptedException e) {
			// Restores the caller's interrupt status; the sensor listener is still unregistered
			// after this.
			Thread.currentThread().interrupt();
		}

		sensorManager.unregisterListener(sensorListener);
		logger.debug("locating task killed");
	}

	public boolean isRunning() {
		if (locatingTask != null && locatingTask.isAlive()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The task's interval field is volatile and read at each sleep, so the change applies from the
	 * next cycle.
	 */
	public void setScanInterval(int scanIntervalMs) {
		this.scanIntervalMs = scanIntervalMs;
		if (isRunning()) {
			locatingTask.setPollInterval(scanIntervalMs);
		}
	}

}
