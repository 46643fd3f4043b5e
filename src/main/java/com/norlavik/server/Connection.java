package com.norlavik.server;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A peer that packets are written to.
 */
public interface Connection {
	String getName();

	OutputStream getOutputStream() throws IOException;
}
