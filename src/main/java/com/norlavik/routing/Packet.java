package com.norlavik.routing;

/**
 * A packet that travels through the routing nodes and is sent as a protocol buffer message.
 */
public interface Packet {
	com.google.protobuf.MessageLite toMessage();
}
