/*
 * Represents one Wi-Fi observation: a timestamp, a BSSID held as a long, and signal strength, with
 * an optional SSID, channel, beacon interval, producer and source. toMessage delegates to
 * buildMessage to produce the protobuf form. The class is also Java-serializable and is ordered by
 * timestamp and then BSSID. equals and hashCode use bssid, channel, timestamp and producer but
 * ignore strength, ssid, source and beaconInterval. Ordering uses only timestamp and bssid, so
 * compareTo can return 0 for packets that equals treats as different.
 */
package com.norlavik.wifi.packet;

import com.norlavik.routing.Packet;
import com.norlavik.util.BssidFormatter;
import com.norlavik.wifi.packet.WifiProtos.WifiPacketProto;

import java.io.Serializable;

public class WifiPacket implements Packet, Serializable, Comparable {

	/**
	 * A fixed id keeps the serialized stream id from being recomputed when the class changes.
	 */
	private static final long	serialVersionUID	= -5824315004569887214L;

	public final long			timestamp;

	public final long			bssid;

	public String				ssid;

	public final int			strength;
	
	public String				source;

	/**
	 * A value of 0 means not known, and buildMessage omits it.
	 */
	public int channel = 0;
	public int	beaconInterval = 0;

	private long				producer;

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	
	public void setChannel(int channel) {
		this.channel = channel;
	}

	/**
	 * Leaves beaconInterval at 0, so it is omitted from the message.
	 */
	public WifiPacket(long producer, String source, long timestamp, long bssid, int strength) {
		super();
		this.producer = producer;
		this.source = source;
		this.timestamp = timestamp;
		this.bssid = bssid;
		this.strength = strength;
	}

	public WifiPacket(long producer, String source, long timestamp, long bssid, int strength, int beaconInterval) {
		super();
		this.producer = producer;
		this.source = source;
		this.timestamp = timestamp;
		this.bssid = bssid;
		this.strength = strength;
		this.beaconInterval = beaconInterval;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each 64-bit field is folded to 32 bits by XOR-ing its high half into its low half.
		result = prime * result + (int) (bssid ^ (bssid >>> 32));
		result = prime * result + channel;
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + (int) (producer ^ (producer >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		WifiPacket other = (WifiPacket) obj;
		if (bssid != other.bssid) return false;
		if (channel != other.channel) return false;
		if (timestamp != other.timestamp) return false;
		if (producer != other.producer) return false;
		return true;
	}

	/**
	 * A zero channel, beaconInterval or producer and a null ssid are left unset, so they are absent
	 * from the message rather than sent as defaults.
	 */
	public WifiPacketProto buildMessage() {
		WifiPacketProto.Builder builder = WifiPacketProto.newBuilder();
		// Unlike ssid, source is set without a null check.
		builder.setSource(source);
		if (beaconInterval != 0) {
			builder.setBeaconInterval(beaconInterval);
		}
		builder.setBssid(bssid);
		if (channel != 0) {
			builder.setChannel(channel);
		}
		if (ssid != null) {
			builder.setSsid(ssid);
		}
		builder.setStrength(strength);
		builder.setTimestamp(timestamp);

		if (producer != 0) builder.setProducer(producer);

		return builder.build();
	}

	@Override
	public String toString() {
		final StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("WifiPacket [source=").append(source).append(", timestamp=").append(timestamp).append(
				", bssid=").append(BssidFormatter.formatBssid(bssid)).
				append(", ssid=").append(ssid == null ? "<EMPTY>" : ssid).append(", strength=").append(strength).
				append(", channel=").append(channel).append(", beaconInterval=").append(beaconInterval).
				append("]");
		return strBuilder.toString();
	}

	public int compareTimestampAndBssid(WifiPacket other) {
		// Only the sign is kept; for example, timestamps 1000 and 1500 give −500, which becomes
		// −1.
		int result = Long.signum(timestamp - other.timestamp);

		if (result != 0) return result;

		// Ties on timestamp are broken by BSSID; packets equal in both compare as 0.
		return Long.signum(bssid - other.bssid);
	}

	public long getProducer() {
		return producer;
	}

	@Override
	public com.google.protobuf.MessageLite toMessage() {
		return buildMessage();
	}

	@Override
	public int compareTo(Object object) {

		// Comparable is raw, so a non-WifiPacket argument throws ClassCastException here.
		WifiPacket packet = (WifiPacket) object;

		return compareTimestampAndBssid(packet);
	}

}
