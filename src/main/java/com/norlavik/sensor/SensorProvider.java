/*
 * Turns platform sensor events into SensorReading objects and fans each one out to every routing
 * child attached to the single shared instance. The first onAttach registers one event listener on
 * whichever of the accelerometer, gyroscope, magnetometer and pressure sensors exist. The detach
 * that empties the list unregisters it, so the hardware is read only while someone listens.
 * Packets coming from children are ignored.
 */
package com.norlavik.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norlavik.routing.ChildKey;
import com.norlavik.routing.Packet;
import com.norlavik.routing.RouteListener;
import com.norlavik.service.ServiceEnvironment;
import com.norlavik.service.Worker;

import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorProvider implements RouteListener<SensorReading,Packet> {

    private static final Logger log = LoggerFactory.getLogger( new Object() {
    }.getClass().getEnclosingClass() );

    /**
     * Created eagerly on class load, so Worker.getContext() must already return a context when
     * this class is first touched.
     */
    public static final SensorProvider instance = new SensorProvider();

    /**
     * Static and shared by the singleton. The copy-on-write list lets onSensorChanged iterate
     * without locking while attach and detach change it, and the synchronized blocks keep each
     * change together with its size check.
     */
    private static final CopyOnWriteArrayList<ChildKey<SensorReading,Packet>> listeners =
    	new CopyOnWriteArrayList<ChildKey<SensorReading,Packet>>();

    /* The platform service */
    private final SensorManager sensorManager;

    /* Sensors to read from */
    private final Sensor accelerometer;
    private final Sensor gyroscope;
    private final Sensor magnetometer;
    private final Sensor pressure;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        public void onSensorChanged(final SensorEvent event) {
            SensorProtos.SensorMessage.SensorType sensorType;
            // Only the four requested sensor types are forwarded; any other type returns before a
            // reading is built.
            switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                sensorType = SensorProtos.SensorMessage.SensorType.ACCELEROMETER;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                sensorType = SensorProtos.SensorMessage.SensorType.MAGNETIC_FIELD;
                break;
            case Sensor.TYPE_GYROSCOPE:
                sensorType = SensorProtos.SensorMessage.SensorType.GYROSCOPE;
                break;
            case Sensor.TYPE_PRESSURE:
                sensorType = SensorProtos.SensorMessage.SensorType.TYPE_PRESSURE;
                break;
            default:
                return;
            }
            // One reading is built per event, and the same object is handed to every listener in
            // list order.
            final SensorReading reading = new SensorReading(event.timestamp,
                event.accuracy, ServiceEnvironment.getDeviceName(), event.values, sensorType);
            for (ChildKey<SensorReading,Packet> listener : listeners) {
            	listener.dispatch(reading);
            }
        }

        /* No-Op */
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) { }
    };

    private SensorProvider() {
        this.sensorManager = (SensorManager) Worker.getContext().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks that sensor; such fields stay null
        // and registerSensors skips them.
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    @Override
    public void onReceive(final Packet message,
            final ChildKey<? extends SensorReading,Packet> key) {
        /* Ignore */
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(final ChildKey<? extends SensorReading,Packet> key,
            final Class<? extends SensorReading> messageType) {
        // Rejects any message type other than exactly SensorReading, subclasses included, with
        // IllegalArgumentException; after that check the unchecked cast only narrows the key's
        // wildcard.
        com.google.common.base.Preconditions.checkArgument(SensorReading.class.equals(messageType));
        final ChildKey<SensorReading,Packet> childKey = (ChildKey<SensorReading,Packet>) key;
        synchronized(listeners) {
        	listeners.add(childKey);
        	// A size of one right after the add marks the first listener. Attaching the same key
        	// twice stores it twice, so it receives each reading twice and needs two detaches.
        	if (listeners.size() == 1) {
                log.debug("starting sensor provider");
                registerSensors();
            }
        }
    }

    @Override
    public void onDetach(final ChildKey<? extends SensorReading,Packet> key) {
        synchronized(listeners) {
        	listeners.remove(key);
        	// Removing a key that was never attached still reaches this check, so an already empty
        	// list unregisters again.
        	if (listeners.isEmpty()) {
                log.debug("stopping sensor provider");
                unregisterSensors();
            }
        }
    }

    private void registerSensors() {
        if (magnetometer != null)
            sensorManager.registerListener(
                    sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        if (accelerometer != null)
            sensorManager.registerListener(
                    sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        if (gyroscope != null)
            sensorManager.registerListener(
                    sensorListener, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
        if (pressure != null)
            sensorManager.registerListener(
                    sensorListener, pressure, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterSensors() {
        if (sensorListener != null)
            sensorManager.unregisterListener(sensorListener);
    }

}
