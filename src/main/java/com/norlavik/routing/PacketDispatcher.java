package com.norlavik.routing;

import com.norlavik.server.Connection;
import com.norlavik.server.PacketSink;
import com.norlavik.wifi.WifiService;
import com.norlavik.wifi.packet.PacketFrame.Frame;
import com.norlavik.wifi.packet.PacketFrame.FrameType;
import com.norlavik.wifi.packet.WifiMetaPacket;
import com.norlavik.wifi.packet.WifiMetadataPacket;
import com.norlavik.wifi.packet.WifiPacket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The packet dispatcher is in charge of sending (writing) any packets 
 * contained in its input buffer to a given OutputStream using the
 * frame/packet format.
 * 
 *
 * @param <T> Child's message type
 * @param <U> Own message type
 */
public class PacketDispatcher<T extends Packet, U extends Packet> 
	extends RoutingNode<T, U> implements PacketSink {
	
	/**
	 * The anonymous subclass resolves to PacketDispatcher without naming it.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	/**
	 * One bounded queue per connection. dispatch iterates this map while serve and disconnect
	 * change it from other threads.
	 */
	private final Map<Connection, PacketQueue> buffers;
	
	public PacketDispatcher(
			RouteListener<T, U> parent, Class<T> childKeyType) {
		super(parent, childKeyType);
		this.buffers = new ConcurrentHashMap<Connection, PacketQueue>();
	}
	
	/**
	 * Copies the packet into every connection's queue. Returns true for any non-null packet, even
	 * with no connections.
	 */
	@Override
	public boolean dispatch(T packet) {
		if(packet == null) return false;
		for(Map.Entry<Connection, PacketQueue> entry : buffers.entrySet()) {
			boolean offered = entry.getValue().queue.offer(packet);
			if(!offered) {
				// buffer full: drop the oldest packet to make room
				entry.getValue().queue.poll();
				entry.getValue().queue.offer(packet);
				// Logged once for every packet evicted.
				logger.warn("packet buffer for connection " + entry.getKey().getName() + " is full. Packet lost.");
			}
		}
		return true;
	}

	
	/**
	 * Blocks the calling thread until it is interrupted. The queue is registered before the
	 * current packets are sent, so packets dispatched meanwhile are queued rather than missed.
	 */
	@Override
	public void serve(Connection con) throws IOException {
		if(con == null) return;

		final PacketQueue queue = new PacketQueue(Thread.currentThread());
		this.buffers.put(con, queue);
		OutputStream os = con.getOutputStream();
		for(Packet packet : WifiService.INSTANCE.getProducerArrivals()) {
			writePacket(os, packet);
		}
		
		while(true) {
			// Checked before take so a pending interrupt ends the loop without blocking.
			if(Thread.currentThread().isInterrupted()) break;
			try {
				final Packet packet = queue.queue.take();
				writePacket(os, packet);
				logger.debug("sending "+packet.toString()+" to "+con.getName());
			} catch (InterruptedException e) {
				// nothing to do, just stop
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
	
	/**
	 * Writes a frame header, then the payload, each with its length first, then flushes, once per
	 * packet. Unknown types write nothing.
	 */
	private static void writePacket(OutputStream os, Packet packet) throws IOException {
		final Frame.Builder builder = Frame.newBuilder();
		if(packet instanceof WifiPacket) {
			builder.setType(FrameType.DATA);
		} else if (packet instanceof WifiMetaPacket) {
			builder.setType(FrameType.META_DATA);
		} else if (packet instanceof WifiMetadataPacket) {			
			// Metadata packets whose producer is 0 are never written.
			if (((WifiMetadataPacket) packet).getProducer() == 0) {
				return;
			}
			builder.setType(FrameType.PRIORITY_META_DATA);
		} else {
			logger.warn("Can not send packet type. " + packet);
			return;
		}
		
		final Frame frame = builder.build();
		frame.writeDelimitedTo(os);
		logger.error(packet.toString());
		packet.toMessage().writeDelimitedTo(os);
		os.flush();
	}
	
	/**
	 * Interrupting the serving thread wakes its blocked take and ends serve. Unknown connections
	 * are ignored.
	 */
	@Override
	public void disconnect(Connection con) {
		if(con == null) return;
		
		final PacketQueue buffer = this.buffers.get(con);
		
		if(buffer == null) return;
		
		buffer.thread.interrupt();
		this.buffers.remove(con);
		logger.debug("removed " + con.getName() + " from packet buffer");
	}

	/**
	 * Stops serving every connection and detaches this dispatcher from its parents.
	 */
	public void close() {
		for(Connection con : buffers.keySet()) {
			disconnect(con);
		}
		detachAll();
	}

	/**
	 * The serving thread is kept so disconnect can stop it.
	 */
	static final class PacketQueue {
		private final Thread thread;
		LinkedBlockingQueue<Packet> queue;

		private PacketQueue(Thread thread) {
			this.thread = thread;
			// Capacity 50. When it is full, dispatch evicts the oldest packet.
			this.queue = new LinkedBlockingQueue<Packet>(50);
		}
	}
}
