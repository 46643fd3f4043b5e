/*
 * Runs DirectNet end to end under Robolectric. A shadowed Wi-Fi scan result feeds the bound
 * Worker, a client admitted with Localization starts DirectNet, and a loopback socket connects to
 * the configured port. A reader thread parses each delimited Frame followed by its delimited
 * payload, keeps DATA payloads, and records "end" when the stream closes after stopDirectNet.
 * tearDown closes the socket and releases the Worker and client, so scans don't continue into the
 * next test.
 */
package com.norlavik.directnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.norlavik.Harness;
import com.norlavik.R;
import com.norlavik.library.Indoors;
import com.norlavik.model.FeatureEnum;
import com.norlavik.util.BssidParser;
import com.norlavik.wifi.WifiService;
import com.norlavik.wifi.packet.PacketFrame.Frame;
import com.norlavik.wifi.packet.PacketFrame.FrameType;
import com.norlavik.wifi.packet.WifiProtos.WifiPacketProto;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class DirectNetTest {

	/**
	 * Set inside the await lambda once a connection succeeds. It stays null if the test fails
	 * earlier, hence the check in tearDown.
	 */
	private Socket peer;

	@After
	public void tearDown() throws Exception {
		if (peer != null)
			peer.close();
		Harness.release(null);
	}

	@Test
	public void peerReadsFramesOfLivePacketsUntilStop() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// One access point at 2412 MHz, which WifiChannel.fromFrequency maps to (2412 - 2407) / 5
		// = channel 1, as asserted below.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(
				Arrays.asList(ShadowScanResult.newInstance("hall", "00:1a:2b:3c:4d:01", "", -60, 2412)));
		Harness.startWorker();
		Harness.Calls calls = new Harness.Calls();
		Indoors indoors = Harness.connect(calls, EnumSet.of(FeatureEnum.Localization));
		Harness.await(() -> calls.calls.contains("connected"));
		indoors.startDirectNet();
		int port = context.getResources().getInteger(R.integer.directnet_port);
		// The listening socket may not be open yet. Harness.await retries the connection, idling
		// the main looper between attempts, and fails after ten seconds.
		Harness.await(() -> {
			try {
				peer = new Socket(InetAddress.getLoopbackAddress(), port);
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		});

		// The peer reads frames on its own thread while the main looper delivers the host's scans.
		final List<Object> read = new CopyOnWriteArrayList<Object>();
		final InputStream in = peer.getInputStream();
		new Thread() {
			@Override
			public void run() {
				try {
					Frame frame;
					// parseDelimitedFrom returns null at end of stream, which ends the loop. An
					// IOException is added to read instead, and the awaits below then time out
					// rather than hang.
					while ((frame = Frame.parseDelimitedFrom(in)) != null) {
						// every payload is read past; those of DATA frames are kept
						WifiPacketProto payload = WifiPacketProto.parseDelimitedFrom(in);
						if (frame.getType() == FrameType.DATA)
							read.add(payload);
					}
					read.add("end");
				} catch (java.io.IOException e) {
					read.add(e);
				}
			}
		}.start();
		// Waits until the first item is a payload. If an exception or "end" is recorded first,
		// this await times out.
		Harness.await(() -> !read.isEmpty() && read.get(0) instanceof WifiPacketProto);
		WifiPacketProto packet = (WifiPacketProto) read.get(0);
		// The packet carries the BSSID as the long BssidParser produces. Strength -60 and channel
		// 1 come from the shadowed scan result.
		assertEquals(BssidParser.parse("00:1a:2b:3c:4d:01"), packet.getBssid());
		assertEquals(-60, packet.getStrength());
		assertEquals(1, packet.getChannel());
		// the producer that scanned it, as the service knows it
		assertTrue(WifiService.INSTANCE.buffers.containsKey(packet.getProducer()));

		// Stopping is expected to close the host's side, so the reader reaches end of stream and
		// records "end".
		indoors.stopDirectNet();
		Harness.await(() -> read.contains("end"));
	}
}
