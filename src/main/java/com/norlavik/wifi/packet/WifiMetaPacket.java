/*
 * Wraps one event type, plus an optional producer id and source string, as a routable Packet that
 * converts itself to a protobuf message. Equality and hashing look only at the event type, so two
 * packets with the same event but different producers or sources are equal and share a hash.
 * toString still reports all three fields.
 */
package com.norlavik.wifi.packet;

import com.norlavik.routing.Packet;
import com.norlavik.wifi.packet.WifiProtos.WifiMetaPacketProto;
import com.norlavik.wifi.packet.PacketFrame.Meta.EventType;

public class WifiMetaPacket implements Packet {

	public final EventType	wifiMetadata;

	private long				producer;

	private String				source;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((wifiMetadata == null) ? 0 : wifiMetadata.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		WifiMetaPacket other = (WifiMetaPacket) obj;
		// Only the event type decides equality; producer and source are deliberately not compared
		// here.
		if (wifiMetadata != other.wifiMetadata) return false;
		return true;
	}

	@Override
	public String toString() {
		return "WifiMetaPacket [wifiMetadata=" + wifiMetadata + ", producer=" + producer + ", source=" + source + "]";
	}

	public WifiMetaPacket(EventType wifiMetadata) {
		// This check runs only when assertions are enabled; otherwise a null event type is
		// accepted.
		assert wifiMetadata != null;
		this.wifiMetadata = wifiMetadata;
	}

	@Override
	public com.google.protobuf.MessageLite toMessage() {
		WifiMetaPacketProto.Builder builder = WifiMetaPacketProto.newBuilder();
		builder.setWifiMetadata(wifiMetadata);
		// A producer of 0 and a null source count as unset and are left out of the message.
		if (producer != 0) builder.setProducer(producer);
		if (source != null) builder.setSource(source);
		return builder.build();
	}

	public long getProducer() {
		return producer;
	}

	public void setProducer(long producer) {
		this.producer = producer;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
