/*
 * Checks that SensorProvider registers one listener with the Android sensor manager while a
 * routing node is attached to it. The provider turns accelerometer events into SensorReading
 * packets whose message carries type, timestamp and values, drops events of other sensor types,
 * and unregisters its listener once the node detaches. Robolectric's shadow sensor manager
 * supplies the sensors, delivers events and exposes the registered listeners.
 */
package com.norlavik.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norlavik.Harness;
import com.norlavik.routing.Packet;
import com.norlavik.routing.RoutingNode;
import com.norlavik.service.Worker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorProviderTest {

	private Worker worker;

	@After
	public void tearDown() {
		// Stops the worker the test started, so its listeners and threads do not leak into later
		// tests.
		worker.onDestroy();
	}

	@Test
	public void readingsWhileAttachedSensorsOffAfterDetach() {
		worker = Harness.startWorker();
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		// Only the accelerometer is added to the manager; the light sensor exists only to build an
		// event of an unserved type.
		shadowOf(manager).addSensor(accelerometer);

		// Snapshot taken before the node exists, so the later difference isolates the provider's
		// own listener from those the worker already registered.
		List<SensorEventListener> listeners = new ArrayList<SensorEventListener>(shadowOf(manager).getListeners());
		final List<SensorReading> readings = new ArrayList<SensorReading>();
		// Creating the node attaches it to the provider; its dispatch only collects readings and
		// reports them handled.
		RoutingNode<SensorReading, Packet> node = new RoutingNode<SensorReading, Packet>(SensorProvider.instance, SensorReading.class) {
			@Override
			public boolean dispatch(SensorReading packet) {
				readings.add(packet);
				return true;
			}
		};
		// The Worker's own listeners stay aside: the provider adds one listener.
		List<SensorEventListener> added = new ArrayList<SensorEventListener>(shadowOf(manager).getListeners());
		added.removeAll(listeners);
		assertEquals(1, added.size());
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {1f, 2f, 9.8f}).setTimestamp(42).build());
		// Events of a sensor type it does not serve are dropped.
		added.get(0).onSensorChanged(SensorEventBuilder.newBuilder().setSensor(light)
				.setValues(new float[] {300f}).setTimestamp(43).build());
		assertEquals(1, readings.size());
		SensorProtos.SensorMessage message = (SensorProtos.SensorMessage) readings.get(0).toMessage();
		assertEquals(SensorProtos.SensorMessage.SensorType.ACCELEROMETER, message.getType());
		assertEquals(42, message.getTimestamp());
		// The message holds the values as boxed floats, so they are compared as objects.
		assertArrayEquals(new Object[] {1f, 2f, 9.8f}, message.getValuesList().toArray());

		// Detaching the last node must remove the provider's listener from the manager.
		node.detachAll();
		assertFalse(shadowOf(manager).getListeners().contains(added.get(0)));
	}
}
