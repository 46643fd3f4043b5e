/*
 * Carries one priority value and an optional producer id as a routable Packet and builds a
 * protobuf message from them. It does not override equals or hashCode, so instances compare by
 * identity.
 */
package com.norlavik.wifi.packet;

import com.norlavik.routing.Packet;
import com.norlavik.wifi.packet.WifiProtos.WifiMetadataPacketProto;
import com.norlavik.wifi.packet.PacketFrame.Metadata.Priority;

public class WifiMetadataPacket implements Packet {
	private final Priority	wifiMetadata;

	private long						producer;

	public WifiMetadataPacket(Priority wifiMetadata) {
		super();
		this.wifiMetadata = wifiMetadata;
		// The null check comes after the assignment and takes effect only when assertions are
		// enabled.
		assert this.wifiMetadata != null;
	}

	@Override
	public com.google.protobuf.MessageLite toMessage() {
		WifiMetadataPacketProto.Builder builder = WifiMetadataPacketProto.newBuilder();
		builder.setWifiMetadata(wifiMetadata);
		// A producer of 0 is treated as unset and left out of the message.
		if (producer != 0) builder.setProducer(producer);

		return builder.build();
	}

	// Getters and setters

	/** @return producer */
	public long getProducer() {
		return producer;
	}

	/** Sets the producer */
	public void setProducer(long producer) {
		this.producer = producer;
	}

	public Priority getWifiMetadata() {
		return wifiMetadata;
	}
}
