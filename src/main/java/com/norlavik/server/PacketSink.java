package com.norlavik.server;

import java.io.IOException;

/**
 * Writes packets to the connections it serves.
 */
public interface PacketSink {
	/**
	 * Writes packets to the connection until it is disconnected; blocks the calling thread.
	 */
	void serve(Connection con) throws IOException;

	/**
	 * Stops serving the connection.
	 */
	void disconnect(Connection con);
}
