/*
 * Tests the WifiService singleton under Robolectric in four areas: claims fetching scan results
 * from a shadowed WifiManager, a PriorityAggregator passing the strictest child priority upward,
 * the DeviceRegistry resolving names and firing refresh callbacks, and the ScanResultStore's age
 * limit. Every test shares WifiService.INSTANCE, so each one undoes what it adds: it closes its
 * claims, detaches its children and removes its resolvers. tearDown destroys any worker a test
 * left running.
 */
package com.norlavik.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.norlavik.Harness;
import com.norlavik.routing.Packet;
import com.norlavik.routing.RoutingNode;
import com.norlavik.service.ServiceEnvironment;
import com.norlavik.service.Worker;
import com.norlavik.util.BssidParser;
import com.norlavik.wifi.packet.PacketFrame.Meta.EventType;
import com.norlavik.wifi.packet.PacketFrame.Metadata.Priority;
import com.norlavik.wifi.packet.WifiMetaPacket;
import com.norlavik.wifi.packet.WifiMetadataPacket;
import com.norlavik.wifi.packet.WifiPacket;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

	/**
	 * Tests that destroy the worker themselves set this to null, so tearDown does not destroy it a
	 * second time.
	 */
	private Worker worker;

	@After
	public void tearDown() {
		if (worker != null)
			worker.onDestroy();
	}

	/** A child of the service's router that records the priorities that reach it. */
	static class Child extends RoutingNode<Packet, WifiMetadataPacket> {
		/**
		 * A concurrent list, because the test reads it through Harness.await while dispatch adds
		 * to it.
		 */
		final List<Priority> received = new CopyOnWriteArrayList<Priority>();

		Child() {
			super(WifiService.INSTANCE.router, Packet.class);
		}

		@Override
		public boolean dispatch(Packet packet) {
			if (packet instanceof WifiMetadataPacket)
				received.add(((WifiMetadataPacket) packet).getWifiMetadata());
			// Answers true for every packet whatever its type; only metadata packets are recorded.
			return true;
		}
	}

	@Test
	public void claimFetchesHostScansPacedByItsPriority() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The shadow reports one access point at 2412 MHz and -60 dBm, so a fetched packet should
		// carry channel 1 and strength -60.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(
				Arrays.asList(ShadowScanResult.newInstance("hall", "00:1a:2b:3c:4d:01", "", -60, 2412)));
		// A one-element array lets the anonymous receiver raise a count, since captured locals
		// must be effectively final.
		final int[] scans = { 0 };
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				scans[0]++;
			}
		}, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		worker = Harness.startWorker();
		String device = ServiceEnvironment.getDeviceName();
		// Counted before any claim; the last assertion expects one fewer once the worker is
		// destroyed.
		int producers = WifiService.INSTANCE.getDeviceRegistry().getDevices().count(device);
		assertTrue(producers > 0);

		// The first argument is the age in milliseconds the store keeps results for, as the store
		// test shows through maxAge.
		Claim claim = WifiService.INSTANCE.claim(2000, Priority.PRIORITY_BACKGROUND);
		Claim idle = null;
		try {
			// The source announces the priority it scans at with its next results.
			Harness.await(() -> WifiService.INSTANCE.buffers.values().stream().anyMatch(b -> b.priority == Priority.PRIORITY_BACKGROUND));
			// The strictest claim sets the pause between scans: BACKGROUND's 500 ms, not the hours that
			// OPPORTUNISTIC alone would give.
			idle = WifiService.INSTANCE.claim(0, Priority.PRIORITY_OPPORTUNISTIC);
			// Counting starts after the idle claim, so the four scans awaited below all happen
			// while both claims are open.
			int before = scans[0];
			Harness.await(() -> scans[0] >= before + 4);
			Harness.await(() -> !claim.fetch(1000).isEmpty());
			WifiPacket packet = claim.fetch(1000).iterator().next();
			assertEquals(BssidParser.parse("00:1a:2b:3c:4d:01"), packet.bssid);
			assertEquals(-60, packet.strength);
			assertEquals(1, packet.channel);
			assertEquals(device, packet.source);
		} finally {
			// Closed strictest first: whichever release thread runs last, the hub is left at a pause of hours.
			claim.close();
			if (idle != null)
				idle.close();
		}
		// The freed claim must refuse to fetch; the AssertionError is reached only if fetch
		// returns normally.
		assertFalse(claim.isActive());
		try {
			claim.fetch(1000);
			throw new AssertionError("a freed claim fetched");
		} catch (IllegalStateException expected) {
		}
		// The producer leaves the registry when its source stops.
		worker.onDestroy();
		worker = null;
		assertEquals(producers - 1, WifiService.INSTANCE.getDeviceRegistry().getDevices().count(device));
	}

	@Test
	public void hubTakesTheStrictestPriorityOfItsAttachedChildren() throws Exception {
		worker = Harness.startWorker();
		// The 7 comes back as the producer of each packet the hub sends upward.
		PriorityAggregator hub = new PriorityAggregator(WifiService.INSTANCE, 7);
		Child a = new Child();
		Child b = new Child();
		try {
			// With only a attached, its BACKGROUND becomes the hub's priority, so a packet goes
			// up.
			WifiMetadataPacket up = (WifiMetadataPacket) hub.beforeReceive(new WifiMetadataPacket(Priority.PRIORITY_BACKGROUND), a);
			assertEquals(Priority.PRIORITY_BACKGROUND, up.getWifiMetadata());
			assertEquals(7, up.getProducer());
			// NORMAL from b is stricter than BACKGROUND, so the hub's priority changes and is sent
			// up again.
			up = (WifiMetadataPacket) hub.beforeReceive(new WifiMetadataPacket(Priority.PRIORITY_NORMAL), b);
			assertEquals(Priority.PRIORITY_NORMAL, up.getWifiMetadata());
			// b's stricter NORMAL still holds: nothing goes up, and a is told the hub's priority.
			assertNull(hub.beforeReceive(new WifiMetadataPacket(Priority.PRIORITY_OPPORTUNISTIC), a));
			// a learns the hub's priority through its dispatch, not through the return value, so
			// the test waits for it.
			Harness.await(() -> a.received.contains(Priority.PRIORITY_NORMAL));
			// A detached child no longer counts.
			b.detachAll();
			// With b detached, a's BACKGROUND is the only priority left, so the hub drops to it
			// and reports the change.
			up = (WifiMetadataPacket) hub.beforeReceive(new WifiMetadataPacket(Priority.PRIORITY_BACKGROUND), a);
			assertEquals(Priority.PRIORITY_BACKGROUND, up.getWifiMetadata());
		} finally {
			// Detaching in finally keeps a failed test from leaving children on the shared router.
			a.detachAll();
			b.detachAll();
		}
	}

	@Test
	public void registryResolvesNamesAndTellsWhenTheNamesChange() throws Exception {
		DeviceRegistry registry = WifiService.INSTANCE.getDeviceRegistry();
		// Knows only "t:hall"; for any other name, resolve returns the name unchanged, as the
		// "t:desk" check shows.
		NameResolver resolver = name -> name.equals("t:hall") ? "Hall PC" : null;
		List<String> refreshed = new CopyOnWriteArrayList<String>();
		RefreshListener refresh = () -> refreshed.add("refresh");
		registry.resolvers.add(resolver);
		registry.refreshCallbacks.add(refresh);
		try {
			assertEquals("Hall PC", registry.resolve("t:hall"));
			assertEquals("t:desk", registry.resolve("t:desk"));
			// a second producer of a known name changes no names, nor does the first of the two leaving
			for (EventType event : Arrays.asList(EventType.PRODUCER_ARRIVED, EventType.PRODUCER_ARRIVED, EventType.PRODUCER_LEFT,
					EventType.PRODUCER_LEFT)) {
				WifiMetaPacket packet = new WifiMetaPacket(event);
				packet.setSource("t:hall");
				WifiService.INSTANCE.router.dispatch(packet);
			}
			// Of the four events, only the first arrival and the final departure refresh.
			assertEquals(2, refreshed.size());
		} finally {
			registry.resolvers.remove(resolver);
			registry.refreshCallbacks.remove(refresh);
		}
	}

	@Test
	public void storeKeepsResultsForTheLargestClaimsAge() throws Exception {
		worker = Harness.startWorker();
		ScanResultStore store = WifiService.INSTANCE.scanResultStore;
		long now = System.currentTimeMillis();
		// Same fields as fresh except for a timestamp 3000 ms older, so only a limit below 3000 ms
		// drops it.
		WifiPacket old = new WifiPacket(1, "test", now - 3000, 0xABCDEFL, -50);
		WifiPacket fresh = new WifiPacket(1, "test", now, 0xABCDEFL, -50);
		store.dispatch(old);
		store.dispatch(fresh);
		// Claims at OFF leave the scan priority as it is.
		Claim large = WifiService.INSTANCE.claim(5000, Priority.PRIORITY_OFF);
		Claim small = WifiService.INSTANCE.claim(1000, Priority.PRIORITY_OFF);
		try {
			// maxAge follows the largest open claim: 5000 ms keeps the 3000 ms old packet.
			assertEquals(5000, store.maxAge);
			Set<WifiPacket> kept = store.getResultsSince(0);
			assertTrue(kept.contains(old) && kept.contains(fresh));
			large.close();
			// With only the 1000 ms claim left, the 3000 ms old packet falls out while fresh
			// stays.
			assertEquals(1000, store.maxAge);
			kept = store.getResultsSince(0);
			assertFalse(kept.contains(old));
			assertTrue(kept.contains(fresh));
		} finally {
			// large was already closed in the try block unless an assertion failed before that.
			if (large.isActive())
				large.close();
			small.close();
		}
		// With no claim open, maxAge returns to 0.
		assertEquals(0, store.maxAge);
	}
}
