package com.norlavik.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.google.common.base.Preconditions;
import com.norlavik.routing.ChildKey;
import com.norlavik.routing.Packet;
import com.norlavik.routing.RouteListener;
import com.norlavik.service.ServiceEnvironment;
import com.norlavik.service.Worker;
import com.norlavik.util.BssidParser;
import com.norlavik.util.DeviceId;
import com.norlavik.wifi.packet.PacketFrame.Meta.EventType;
import com.norlavik.wifi.packet.PacketFrame.Metadata.Priority;
import com.norlavik.wifi.packet.WifiMetaPacket;
import com.norlavik.wifi.packet.WifiMetadataPacket;
import com.norlavik.wifi.packet.WifiPacket;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serves as the bridge between data produced by Android and 
 * our application. Apart from relaying data it is responsible for starting scans
 * and controlling scan frequency.
 */

public class WifiSource implements UpdateListener, RouteListener<Packet, WifiMetadataPacket> {
	/**
	 * The anonymous subclass resolves to WifiSource, so the logger is named after this class.
	 */
	private static final Logger log = LoggerFactory
			.getLogger(new Object() {
			}.getClass().getEnclosingClass());
			private final long sessionId = DeviceId.INSTANCE.getId();
			
			private final Context appContext;

			// sleep time between scans in milliseconds
			private volatile int sleepBetweenScans = 60000000;

			/**
			 * Only the latest result-handling task is kept. A new broadcast or stop cancels it with
			 * an interrupt, so a pending sleep ends and that task returns without starting a scan.
			 */
			private Future<?> scanTask;

			/**
			 * Listens to finished scans, retrieves their contents and starts
			 * new scans
			 */
			private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Results are read on the broadcast thread, so the task works on the list from
					// this broadcast.
					final List<ScanResult> scanResults = wifiManager.getScanResults();
					if (scanTask != null) {
						scanTask.cancel(true);
					}
					scanTask = Worker.executor.submit(new Runnable() {

						@Override
						public void run() {
							if (scanResults != null) {
								// The priority is announced once, with the first scan results
								// after onReceive. Clearing it, unless a newer one was set
								// meanwhile, stops later scans from repeating it.
								final Priority announced = requestedPriority.get();
								if (announced != null) {
									// a new priority was requested, announce it
									WifiMetadataPacket packet = new WifiMetadataPacket(
											announced);
									packet.setProducer(sessionId);
									log.debug("Finished changing priority to "
											+ announced);
									if (sink != null) {
										sink.dispatch(packet);
									}
									requestedPriority.compareAndSet(announced, null);
								}

								// scanResults are not null
								for (ScanResult result : scanResults) {
									final int channel = WifiChannel.fromFrequency(result.frequency);
									log.debug("RESULT {}", result.SSID);
									final WifiPacket packet = new WifiPacket(
											sessionId, ServiceEnvironment
											.getDeviceName(), System
											.currentTimeMillis(),
											BssidParser.parse(result.BSSID),
											result.level);
									packet.setChannel(channel);
									packet.setSsid(result.SSID);
									if (sink != null) {
										sink.dispatch(packet);
									}
								}

								// SCAN_FINISHED is published after all per-network packets of this
								// scan, so it follows them in publish order.
								WifiMetaPacket packet = new WifiMetaPacket(
										EventType.SCAN_FINISHED);
								packet.setProducer(sessionId);
								if (sink != null) {
									sink.dispatch(packet);
								}
							}

							log.debug("Got new Wifi Data.");
							// This sleep sets the normal scan rate: results handled, wait
							// sleepBetweenScans, startScan, next broadcast. At 500 the next scan
							// starts about 0.5 s after results are handled.
							try {
								Thread.sleep(sleepBetweenScans);
							} catch (InterruptedException e) {
								// The interrupt flag is restored and startScan is skipped, because
								// the cancelling broadcast has already queued a newer task.
								Thread.currentThread().interrupt();
								return;
							}

							wifiManager.startScan();
						}
					});
				}
			};

			private WifiManager wifiManager;

			private final AtomicReference<Priority> requestedPriority = new AtomicReference<Priority>();

			public WifiSource(Context appContext) {
				this.appContext = appContext.getApplicationContext();
			}

			public void start() {
				// check, if we already started
				if (scanThread != null && scanThread.isAlive()) {
					return;
				}

				// Must be set before the thread starts, because ScanThread and the receiver both
				// use wifiManager.
				wifiManager = (WifiManager) Worker.getContext()
						.getSystemService(Context.WIFI_SERVICE);

				scanThread = new ScanThread();
				scanThread.start();
				
				WifiService.INSTANCE.addListener(this, this);
				
				log.debug("started");

				WifiMetaPacket packet = new WifiMetaPacket(
						EventType.PRODUCER_ARRIVED);
				packet.setProducer(sessionId);
				packet.setSource(ServiceEnvironment.getDeviceName());
				// With no sink set, PRODUCER_ARRIVED is dropped.
				if (sink != null) {
					sink.dispatch(packet);
				} 
			}

			private volatile ScanThread scanThread;

			/**
			 * Fallback loop that triggers a scan every 3 × sleepBetweenScans in case no result
			 * broadcast arrives. The receiver is registered only for the lifetime of this thread.
			 */
			private class ScanThread extends Thread {
				private volatile boolean running = true;

				public ScanThread() {
					super("wifiScannerThread");
				}

				@Override
				public void run() {
					Worker.getContext().registerReceiver(scanReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
					log.debug("Started WifiSourceThread");
					// running is checked after every sleep. An interrupt from onReceive only
					// cuts the sleep short and rescans; one from stop ends the loop.
					while (running) {
						// enable wifi, if it is not enabled now
						if (!wifiManager.isWifiEnabled()) {
							log.info("enabling Wifi");
							wifiManager.setWifiEnabled(true);
						}

						log.debug("Triggering scan WifiSourceThread");

						wifiManager.startScan();
						
						// three times sleeping time, if the result is not available in the meantime
						try {
							// At 500 this is 1500 ms. At 60000000 it is 180000000, which still
							// fits in an int.
							Thread.sleep(sleepBetweenScans*3);
						} catch (InterruptedException e) {
							log.debug("Was interrupted WifiSourceThread");
						}
					}
					Worker.getContext().unregisterReceiver(scanReceiver);
				}
			}

			public void stop() {
				if (scanThread == null) {
					// already stopped
					return;
				}

				// running must be cleared before the interrupt, or the woken loop would scan
				// again. join then waits until the receiver is unregistered.
				scanThread.running = false;
				scanThread.interrupt();
				
				try {
					scanThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// the receiver is gone, so no newer task follows this one
				if (scanTask != null) {
					scanTask.cancel(true);
				}
				log.debug("stopped");
				WifiMetaPacket packet = new WifiMetaPacket(
						EventType.PRODUCER_LEFT);
				packet.setProducer(sessionId);
				if (sink != null) {
					sink.dispatch(packet);
				}
				
				// PRODUCER_LEFT is published before this source unregisters from WifiService.
				WifiService.INSTANCE.removeListener(this, this);
				// a second stop finds the source stopped
				scanThread = null;
			}

			/**
			 * Holds a single subscriber; onAttach replaces any previous one.
			 */
			private volatile ChildKey<Packet,WifiMetadataPacket	> sink;

			@Override
			public void onAttach(
					ChildKey<? extends Packet, WifiMetadataPacket> child,
					Class<? extends Packet> type) {
				Preconditions
				.checkArgument(Packet.class
						.equals(type));
				// This unchecked cast is valid only because type was checked to be Packet.
				sink = (ChildKey<Packet, WifiMetadataPacket>) child;
			}

			@Override
			public void onDetach(
					ChildKey<? extends Packet, WifiMetadataPacket> child) {
				// This check runs only when assertions are enabled.
				assert(sink.equals(child));
				sink = null;
			}

			@Override
			public void onReceive(WifiMetadataPacket packet,
					ChildKey<? extends Packet, WifiMetadataPacket> child) {
				Priority p = packet.getWifiMetadata();
				log.debug("Old sleepBetweenScans: {}, new Priority will be: {}", sleepBetweenScans, p);
				// Maps priority to the pause after each scan: 0 ms means rescan right after
				// results.
				switch (p) {
				case PRIORITY_HIGH:
					sleepBetweenScans = 0;
					break;
				case PRIORITY_NORMAL:
					sleepBetweenScans = 500;
					break;
				case PRIORITY_BACKGROUND:
					sleepBetweenScans = 500;
					break;
				case PRIORITY_OFF:
				case PRIORITY_OPPORTUNISTIC:
					sleepBetweenScans = 60000000;
					break;
				}
				// Set after sleepBetweenScans, so the next finished scan announces this priority.
				this.requestedPriority.set(p);
				
				// The interrupt wakes ScanThread so it scans at once at the new rate.
				if (scanThread != null) {
					if (scanThread.isAlive()) {
						scanThread.interrupt();
					} else {
						log.debug("AndroidWifiSource running although no thread is available");
					}
				}

			}
}
