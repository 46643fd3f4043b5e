package com.norlavik.directnet;

import com.norlavik.R;
import com.norlavik.routing.Packet;
import com.norlavik.routing.PacketDispatcher;
import com.norlavik.server.Connection;
import com.norlavik.service.Worker;
import com.norlavik.wifi.Claim;
import com.norlavik.wifi.WifiService;
import com.norlavik.wifi.packet.PacketFrame.Metadata.Priority;
import com.norlavik.wifi.packet.WifiMetadataPacket;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves this device's live Wi-Fi packets as frames to every peer that connects over TCP to the
 * port set by R.integer.directnet_port. Each part starts and stops on its own: the scanner is a
 * claim that keeps scans flowing, the sender is the dispatcher writing the packets, the server is
 * the listening socket and the receiver accepts the peers.
 */
public enum DirectNet {
	INSTANCE;

	private static final Logger log = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

	/** How long accept blocks, and the receiver waits for a server, before it checks for stop. */
	private static final int ACCEPT_TIMEOUT = 500;

	private Claim scanner;
	private volatile PacketDispatcher<Packet, WifiMetadataPacket> sender;
	private volatile ServerSocket server;
	private Thread receiver;
	/** The serving thread of each accepted peer. */
	private final Map<Socket, Thread> peers = new ConcurrentHashMap<Socket, Thread>();

	public synchronized void startScanner() {
		if (scanner == null) {
			scanner = WifiService.INSTANCE.claim(0, Priority.PRIORITY_NORMAL);
		}
	}

	public synchronized void stopScanner() {
		if (scanner != null) {
			scanner.close();
			scanner = null;
		}
	}

	public synchronized void startSender() {
		if (sender == null) {
			sender = WifiService.INSTANCE.createDispatcher(true);
		}
	}

	/**
	 * Closing the dispatcher ends the serving of its peers, which then close their sockets.
	 */
	public synchronized void stopSender() {
		if (sender != null) {
			sender = null;
			WifiService.INSTANCE.createDispatcher(false);
		}
	}

	public synchronized void startServer() {
		if (server != null) {
			return;
		}
		final int port = Worker.getContext().getResources().getInteger(R.integer.directnet_port);
		try {
			final ServerSocket socket = new ServerSocket(port);
			socket.setSoTimeout(ACCEPT_TIMEOUT);
			server = socket;
			log.debug("listening on port {}", port);
		} catch (IOException e) {
			log.error("cannot listen on port " + port, e);
		}
	}

	public synchronized void stopServer() {
		final ServerSocket socket = server;
		server = null;
		close(socket);
	}

	/**
	 * Accepts peers on whichever server is running; it may start before the server.
	 */
	public synchronized void startReceiver() {
		if (receiver != null) {
			return;
		}
		receiver = new Thread("directNetReceiver") {
			@Override
			public void run() {
				receive();
			}
		};
		receiver.start();
	}

	/**
	 * Stops accepting and drops every peer.
	 */
	public void stopReceiver() {
		final Thread thread;
		synchronized (this) {
			thread = receiver;
			receiver = null;
		}
		if (thread == null) {
			return;
		}
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Map.Entry<Socket, Thread> peer : peers.entrySet()) {
			peer.getValue().interrupt();
			close(peer.getKey());
		}
	}

	private void receive() {
		while (!Thread.currentThread().isInterrupted()) {
			final ServerSocket socket = server;
			try {
				if (socket == null) {
					Thread.sleep(ACCEPT_TIMEOUT);
				} else {
					serve(socket.accept());
				}
			} catch (SocketTimeoutException e) {
				// check for stop, then accept again
			} catch (InterruptedException e) {
				return;
			} catch (IOException e) {
				log.debug("accept failed", e);
			}
		}
	}

	/**
	 * The current sender serves the peer on a thread of its own; with no sender the peer is
	 * closed.
	 */
	private void serve(final Socket socket) {
		final PacketDispatcher<Packet, WifiMetadataPacket> dispatcher = sender;
		if (dispatcher == null) {
			log.debug("no sender, closing {}", socket.getRemoteSocketAddress());
			close(socket);
			return;
		}
		final Connection connection = new Connection() {
			@Override
			public String getName() {
				return String.valueOf(socket.getRemoteSocketAddress());
			}

			@Override
			public OutputStream getOutputStream() throws IOException {
				return socket.getOutputStream();
			}
		};
		final Thread thread = new Thread("directNetPeer") {
			@Override
			public void run() {
				try {
					dispatcher.serve(connection);
				} catch (IOException e) {
					log.debug("lost " + connection.getName(), e);
				} finally {
					dispatcher.disconnect(connection);
					peers.remove(socket);
					close(socket);
				}
			}
		};
		peers.put(socket, thread);
		log.debug("serving {}", connection.getName());
		thread.start();
	}

	private static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			log.debug("close failed", e);
		}
	}
}
