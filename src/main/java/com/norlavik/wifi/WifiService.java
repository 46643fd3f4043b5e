/*
 * Runs the wifi service as one enum instance that builds a single typed router, adds a priority
 * aggregation filter to it and attaches handlers for producer events, scan result packets and
 * priority packets. Each producer id maps to a ScanBuffer, created lazily by getBuffer, whose
 * complete, expired, batches and priority fields are changed under that buffer's own monitor.
 * Priorities flow two ways: a producer's priority is sent on through the router once
 * isGloballyConfirmed holds for it, and user claims are folded into one priority that the priority
 * handler sends whenever a claim is released.
 */
package com.norlavik.wifi;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.norlavik.routing.Packet;
import com.norlavik.routing.PacketDispatcher;
import com.norlavik.routing.RouteListener;
import com.norlavik.routing.RoutingNode;
import com.norlavik.routing.TypedRouter;
import com.norlavik.util.DeviceId;
import com.norlavik.util.Toaster;
import com.norlavik.util.Toaster.ToastLevel;
import com.norlavik.wifi.packet.PacketFrame;
import com.norlavik.wifi.packet.WifiMetaPacket;
import com.norlavik.wifi.packet.WifiMetadataPacket;
import com.norlavik.wifi.packet.WifiPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Singleton entry point of the wifi service. */
public enum WifiService {
	/** Singleton instance. */
	INSTANCE;
	
	/**
	 * The anonymous class's enclosing class is WifiService, so the logger carries this class's
	 * name; PriorityAggregator logs through it as well.
	 */
	static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	
	private final DeviceRegistry deviceRegistry;	
	
	public final DeviceRegistry getDeviceRegistry() {
		return this.deviceRegistry;
	}
	
	/** Scan buffers keyed by producer id. */
  	public ConcurrentHashMap<Long, ScanBuffer> buffers = new ConcurrentHashMap<Long, ScanBuffer>();
  	
  	/** Listeners registered through addListener. */
  	private final List<UpdateListener> listeners = Collections.synchronizedList(Lists.<UpdateListener>newArrayList());
  	private volatile UpdateNotifier notifier;
  	  	
  	/** Routes all messages of the wifi service. */
  	protected final TypedRouter<Packet, WifiMetadataPacket> router; 
  	/** User claims on the wifi service, held weakly. */
  	Set<Claim> claims = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Claim,Boolean>()));
  	final ScanResultStore scanResultStore;
	
  	/**
  	 * Kept in an AtomicReference so that createDispatcher swaps it in one step and closes exactly
  	 * the dispatcher it displaced, even under concurrent calls.
  	 */
  	private final AtomicReference<PacketDispatcher<? extends Packet, WifiMetadataPacket>> dispatcher = new AtomicReference<>(null);
	
  	final class ProducerEventHandler extends RoutingNode {
  		public ProducerEventHandler(final RouteListener<? super WifiMetaPacket, WifiMetadataPacket> parent) {
			super(parent, WifiMetaPacket.class);
		}
  		
		/**
		 * Returns false for producer id 0, where getBuffer yields null, and for event types other
		 * than the three handled; otherwise true.
		 */
		private boolean handleProducerEvent(WifiMetaPacket packet) {
			Long producer = packet.getProducer();
			ScanBuffer state;
  	        if((state = getBuffer(producer)) != null) {
  	        	switch(packet.wifiMetadata) {
  	        	case PRODUCER_ARRIVED:
	        		Toaster.INSTANCE.show(deviceRegistry.resolve(packet.getSource()) + " connected.", ToastLevel.INFO, null);
	                synchronized(state) { 
		  	            state.complete = true;
		  	            state.deviceName = packet.getSource();	  	            
		  	            state.timestamp = packet.getProducer();
	                }
	                
	                // Clearing expired on every buffer when a producer joins means all producers
	                // must report SCAN_FINISHED again before the combined finish event is sent.
	                for(ScanBuffer buffer : buffers.values()) {
	                	synchronized(buffer) {
	  	                	buffer.expired = false;
	  	                }
	                }
	                break;
  	        	case PRODUCER_LEFT:
  	        		Toaster.INSTANCE.show(deviceRegistry.resolve(packet.getSource()) + " left.", ToastLevel.INFO, null);
	                synchronized(state) {
	  	            	state.complete = false;
	  	            }
	                for(ScanBuffer buffer : buffers.values()) {
	                	synchronized(buffer) {
	  	                	buffer.expired = false;
	  	                }
	                }
	                break;
  	        	case SCAN_FINISHED:

		            logger.debug("WifiMetaTracker finished scan");
		  	        synchronized(state) {
		  	            // keep at most five batches and start a new one
		  	        	while(state.batches.size() >= 5) {
		  		        	state.batches.removeFirst();
		  	            }
		  		        state.batches.add(new ArrayList<WifiPacket>());
		  		        state.expired = true;
		  	        }
		  	        // Set when some connected producer has not yet finished its current scan. For
		  	        // example, with A and B connected, A finishing leaves B unexpired and nothing
		  	        // is sent; when B then finishes, both are expired and the combined
		  	        // SCAN_FINISHED goes out.
		  	        boolean shouldPush = false;
		  	        for(ScanBuffer buffer : buffers.values()) {
		  	        	synchronized(buffer) {
		  	        		if(!buffer.expired && buffer.complete)
		  	        			shouldPush = true;
		  	        	}
		  	        }
		  	        if(!shouldPush) {
			  	        logger.debug("Finished scan for all producers");
			  	        // Sent on a fresh thread, so the router dispatch does not run inside this
			  	        // handler's call.
			  	        new Thread() { public final void run() {
			  	        	WifiService.this.router.dispatch(new WifiMetaPacket(PacketFrame.Meta.EventType.SCAN_FINISHED));
			  	        }}.start();
		  	        }
                	break;
		        default:
		    		return false;
  	        	}
  	        	return true;
  	        }
	        return false;
		}
		
		@Override
		public final boolean dispatch(Packet packet) {
			return handleProducerEvent((WifiMetaPacket) packet);
		}
  	}
  	
  	final class ScanResultHandler extends RoutingNode {
		public ScanResultHandler(RouteListener<? super WifiPacket, WifiMetadataPacket> parent) {
			super(parent, WifiPacket.class);
		}

		/**
		 * Appends the result to the producer's newest batch, the one most recently opened by
		 * SCAN_FINISHED handling, and always reports the packet as handled.
		 */
		private boolean handleScanResult(WifiPacket packet) {
			Long producer = packet.getProducer();
			ScanBuffer state = getBuffer(producer);
			synchronized(state) {
				state.batches.getLast().add(packet);
	        }
			return true;
		}
		
		@Override
		public final boolean dispatch(Packet packet) {
			return handleScanResult((WifiPacket) packet);
		}
  	}
  	
  	
  	/** Priority last received without a producer. */
  	volatile PacketFrame.Metadata.Priority priority = PacketFrame.Metadata.Priority.PRIORITY_OFF;
  	/**
  	 * Kept so releaseClaim can push the combined claim priority through this node.
  	 */
  	PriorityEventHandler priorityHandler;
  	final class PriorityEventHandler extends RoutingNode {
  		public PriorityEventHandler(final RouteListener<? super WifiMetadataPacket, WifiMetadataPacket> parent) {
  			super(parent, WifiMetadataPacket.class);
  		}

  		/**
  		 * A packet with a producer updates that producer's buffer and is forwarded only when
  		 * globally confirmed; a packet without a producer, id 0, becomes the service-wide priority
  		 * and wakes every change listener.
  		 */
  		private boolean handlePriorityEvent(WifiMetadataPacket packet) {
  			Long producer = packet.getProducer();
  	        ScanBuffer state;
		  	if((state = getBuffer(producer)) != null) {	        		
	        	synchronized(state) {
	  	            state.priority = packet.getWifiMetadata();
	  	        }
  	        	if(WifiService.this.isGloballyConfirmed(packet.getWifiMetadata())) {
  	        		new Thread() { public final void run() {  
  			        	WifiService.this.router.dispatch(new WifiMetadataPacket(packet.getWifiMetadata()));
  	        		}}.start();
  	        	}
	        } else {
	        	priority = packet.getWifiMetadata();
	        	for(ChangeListener listener : changeListeners)
		            listener.onChange();
	        }
  	        return true;
  		}
  		
  		/**
  		 * Builds a packet with no producer set and hands it to RoutingNode's propagate.
  		 */
  		public final void sendPriority(PacketFrame.Metadata.Priority priority) {
  			logger.debug("sending internal wifiservice priority {}", priority);
  			propagate(new WifiMetadataPacket(priority));
  		}
  		
  		@Override
  		public final boolean dispatch(Packet packet) {
  			return handlePriorityEvent((WifiMetadataPacket) packet);
		}
  	}
  	
  	/** Notified when the priority received without a producer changes. */
  	public List<ChangeListener> changeListeners = Lists.newCopyOnWriteArrayList();
  	
  	/**
  	 * The router must exist before the filter and every handler, since each of them is constructed
  	 * against it.
  	 */
  	private WifiService() {
  		this.router = new TypedRouter<>(null, Packet.class);
  		long id = DeviceId.INSTANCE.getId();
		this.router.getFilters().add(new PriorityAggregator(this, id));
  		new ProducerEventHandler(router);
  		new ScanResultHandler(router);
  		this.scanResultStore = new ScanResultStore(router);
  		this.deviceRegistry = new DeviceRegistry(router);
  		this.priorityHandler = new PriorityEventHandler(router);
  	}
  	
  	/** A spare buffer per thread, handed out when a producer is seen for the first time. */
  	private ThreadLocal<ScanBuffer> threadBuffer = new ThreadLocal<ScanBuffer>() {
		// Gives each thread its own spare buffer on its first get, which getBuffer then offers to
		// the map.
		@Override protected final ScanBuffer initialValue() {
			return new ScanBuffer();
		}
	};
	
	/** True if no connected producer still has a lower priority level than the given one. */
	boolean isGloballyConfirmed(PacketFrame.Metadata.Priority newPriority) {
		// A null priority is never confirmed.
		if(newPriority == null)
			return false;
		// Producers that are not connected are skipped. For example, a connected producer at
		// number 3 blocks a switch to number 1 because 3 > 1; with no buffers at all the result is
		// true.
		for(ScanBuffer buffer : buffers.values()) {
			synchronized(buffer) {
				if(!buffer.complete || buffer.priority.getNumber() <= newPriority.getNumber())
					continue;
			}
			return false;
		}
		logger.info("Globally confirmed complete switch to new Priority " + newPriority);
		return true;
	}
	
	/** @return a PRODUCER_ARRIVED event for every connected producer. */
	public final List<? extends Packet> getProducerArrivals() {
		// The arrival's producer field is filled from timestamp, which the PRODUCER_ARRIVED branch
		// set from the original packet's producer id, so these events repeat what was first
		// received.
		ArrayList<Packet> list = new ArrayList<>();
		for(ScanBuffer buffer : buffers.values()) {
			synchronized(buffer) {
				if(buffer.complete) {
					WifiMetaPacket arrival = new WifiMetaPacket(PacketFrame.Meta.EventType.PRODUCER_ARRIVED);
					arrival.setSource(buffer.deviceName);
					arrival.setProducer(buffer.timestamp);
					list.add(arrival);
				}
			}
		}
		return list;
	}
  	
	/** @param producerId the producer's id; 0 is not a valid id.
  	 * @return the buffer of the producer, created on first use, or null for id 0. */
	ScanBuffer getBuffer(final Long producerId) {
  		if(producerId == 0L)
  			return null;
  		// putIfAbsent offers the thread's spare; if a buffer already exists it is returned and the
  		// spare stays unused, so a plain lookup allocates nothing.
  		ScanBuffer current = threadBuffer.get();
  		ScanBuffer previous;
  		if((previous = buffers.putIfAbsent(producerId, current)) != null) {
  			return previous;
  		}
  		// the spare buffer was taken, so give this thread a new one
  		threadBuffer.set(new ScanBuffer());
  		return current;
  	}
  	
  	/**
  	 * Daemon threads keep this pool from holding the JVM open at shutdown.
  	 */
  	ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("WifiServiceExecutor-%d")
  			.setDaemon(true).build()));

	/**
	 * The parent is attached for all Packet types before the listener is stored and the update
	 * notifier runs.
	 */
	public final void addListener(final UpdateListener listener, final RouteListener<Packet, WifiMetadataPacket> parent) {
  		this.router.attach(parent, Packet.class);
  		this.listeners.add(listener);
  		notifyUpdates();
  	}
  	
  	/**
  	 * Reverses addListener in the same order: detach, forget the listener, then notify.
  	 */
  	public final void removeListener(final UpdateListener listener, final RouteListener<Packet, WifiMetadataPacket> parent) {
  		this.router.detach(parent);
  		this.listeners.remove(listener);
  		notifyUpdates();
  	}
  	
  	public final void notifyUpdates() {
  		// Does nothing until a notifier has been assigned.
  		if(this.notifier != null)
  			this.notifier.update();
  	}
  	
  	protected final Set<Claim> getClaims() {
		return this.claims;
	}
	
  	/** Replaces the current dispatcher, closing the previous one; creates none if create is false. */
  	public final PacketDispatcher<Packet, WifiMetadataPacket> createDispatcher(boolean create) {
  		// With create false, the previous dispatcher is still closed, none replaces it, and null
  		// is returned.
  		PacketDispatcher<Packet, WifiMetadataPacket> next = create ? new PacketDispatcher<Packet, WifiMetadataPacket>(this.router, Packet.class) : null;
  		PacketDispatcher<Packet, WifiMetadataPacket> previous;
  		// getAndSet returns the old dispatcher, which is then closed whether or not a new one
  		// replaced it.
  		if((previous = (PacketDispatcher<Packet, WifiMetadataPacket>) this.dispatcher.getAndSet(next)) != null) {
  			previous.close();
  		}
  		return next;
  	}
  	
  	public final Claim claim(int bufferMillis, PacketFrame.Metadata.Priority claimPriority) {
  		// Negative buffer times are rejected with IllegalArgumentException before any state
  		// changes.
  		Preconditions.checkArgument(bufferMillis >= 0, "WifiPool must buffer >= 0 ms.");
  		Claim claim = new Claim(bufferMillis);
  		// The claim joins the set before the store reschedules, so the rescheduled store can see
  		// it; its priority is requested only afterwards.
  		this.claims.add(claim);
  		this.scanResultStore.reschedule();
  		claim.requestPriority(claimPriority);
  		return claim;
  	}
  	
  	/**
  	 * Removes the claim and reschedules the store, then on a new thread sends the strictest
  	 * priority among the remaining claims.
  	 */
  	public final void releaseClaim(Claim claim) {
  		this.claims.remove(claim);
  		this.scanResultStore.reschedule();
  		new Thread() {
  			@Override
  			public final void run() {
  				// lowest level among the remaining claims
  				PacketFrame.Metadata.Priority highest = PacketFrame.Metadata.Priority.PRIORITY_OFF;
  				// the set is locked while it is read, as claim and releaseClaim change it meanwhile
  				synchronized (WifiService.this.claims) {
  					for(Claim remaining : WifiService.this.claims) {
  						PacketFrame.Metadata.Priority claimed;
  						// Claims without a priority are skipped; the smallest number wins, so
  						// claims at numbers 2 and 4 give 2, and with no claims left PRIORITY_OFF
  						// is sent.
  						if((claimed = remaining.priority) != null && highest.getNumber() > claimed.getNumber())
  							highest = claimed;
  					}
  				}
  				logger.info("Claims changed priority to: {} because of claims {}.", new Object[]{highest, WifiService.this.claims});
  				WifiService.this.priorityHandler.sendPriority(highest);
  			}
  		}.start();
  	}
}
