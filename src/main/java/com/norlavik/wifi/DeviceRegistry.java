package com.norlavik.wifi;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multiset;
import com.norlavik.routing.Packet;
import com.norlavik.routing.RouteListener;
import com.norlavik.routing.RoutingNode;
import com.norlavik.routing.TypedRouter;
import com.norlavik.wifi.packet.WifiMetaPacket;
import com.norlavik.wifi.packet.WifiMetadataPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks device names from PRODUCER_ARRIVED and PRODUCER_LEFT events and notifies refresh
 * listeners when the set of names changes.
 */
public class DeviceRegistry {
	/** Name resolvers, asked in this order by resolve. */
	public final CopyOnWriteArrayList<NameResolver> resolvers = new CopyOnWriteArrayList<NameResolver>();
	/** Told when the set of device names changes. */
	public final CopyOnWriteArrayList<RefreshListener> refreshCallbacks = new CopyOnWriteArrayList<RefreshListener>();
	private Multiset<String> devices = ConcurrentHashMultiset.create();

	private static final Logger log = LoggerFactory.getLogger(new Object() {}
	.getClass().getEnclosingClass());

	final class DeviceEventHandler extends RoutingNode<WifiMetaPacket,
		WifiMetadataPacket> {

		public DeviceEventHandler(
				RouteListener<? super WifiMetaPacket, WifiMetadataPacket> owner) {
			super(owner, WifiMetaPacket.class);
		}

		@Override
		public final boolean dispatch(WifiMetaPacket packet) {
			String source = packet.getSource();
			switch (packet.wifiMetadata) {
			case PRODUCER_ARRIVED:
				// check, if this device was new to us
				boolean found = getDevices().contains(source);
				getDevices().add(source);
				if (!found) {
					notifyRefresh();
				}
				
				break;
			case PRODUCER_LEFT:
				// WifiSource sends PRODUCER_LEFT without a source, so the name comes from the
				// producer's ScanBuffer. If there is no buffer, source stays null.
				if (source == null) {
					ScanBuffer scanBuffer = WifiService.INSTANCE.buffers
							.get(packet.getProducer());
					if (scanBuffer != null) {
						source = scanBuffer.deviceName;
					}
				}
				
				boolean removed = getDevices().remove(source);
				if (!removed) {
					log.warn("PRODUCER_LEFT for device that should not be there.");
				}
				
				// Checked after removal: a refresh fires only when the name is no longer
				// contained.
				boolean stillContained = getDevices().contains(source);
				if (!stillContained) {
					notifyRefresh();
				}
				break;
			default:
				return false;
			}
			return true;
		}
	}

	DeviceRegistry(TypedRouter<Packet, WifiMetadataPacket> router) {
		// Only the router receives the handler; this registry keeps no reference to it.
		new DeviceEventHandler(router);
	}	
	
	/**
	 * This method resolves a name through the registered resolvers
	 * or returns it unchanged if it is not resolvable.
	 * 
	 * @param name the name to resolve
	 * @return the resolved name, or the given one
	 */
	public String resolve(String name) {
		// The first resolver, in registration order, that returns non-null wins. With no resolvers
		// the name comes back unchanged.
		String result = null;
		for (NameResolver resolver : resolvers) {
			result = resolver.resolve(name);
			if (result != null) {
				return result;
			}
		}
		if (result == null) {
			// fall back to the given name
			result = name;
		}
		return result;
	}

	/**
	 * notifies all registered refresh callbacks
	 */
	private void notifyRefresh() {
		for (RefreshListener callback : refreshCallbacks) {
			callback.refresh();
		}
	}
	
	public Set<String> getDeviceNames() {
		return getDevices().elementSet();
	}
	
	public Multiset<String> getDevices() {
		return devices;
	}
}
