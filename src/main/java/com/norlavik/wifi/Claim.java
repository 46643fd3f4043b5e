package com.norlavik.wifi;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.norlavik.wifi.packet.PacketFrame.Metadata.Priority;
import com.norlavik.wifi.packet.WifiPacket;

import java.io.Closeable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is our control interface for the scanner - once requested you can 
 * perform the following operations:
 * <ul>
 * <li>Set the priority of the scanner while wifi data is actually retrieved</li>
 * <li>Fetch results that have been received</li>
 * <li>Register for callbacks to get informed when the claimed priority changes</li> 
 * </ul>
 * 
 */
public class Claim implements Closeable {
	
	static final Logger log = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());
	
	@Override
	public String toString() {
		return "Claim ["
		+ "claimPriority=" + priority + ", " + "reservedAge=" + reservedAge + "]";
	}
	
	/**
	 * This method returns the results of the wifi scanning since the given age.
	 * If not enough data has been collected yet, it waits until it has.
	 * @param fetchAge the age used for fetching in milliseconds
	 * @return a {@link Set} of scanned {@link WifiPacket}s within the given fetchAge 
	 */
	public Set<WifiPacket> fetch(int fetchAge) {
		// fetchAge must fit within reservedAge, since the store keeps only as much history as the
		// largest reservation.
		Preconditions.checkArgument(reservedAge >= fetchAge, "fetchAge can't be bigger than registed reservedRange");
		Preconditions.checkArgument(fetchAge > 0, "fetchAge must be positive");
		
		Preconditions.checkState(owner.claims.contains(this),
				"This reservation has already been freed.");
		
		// first of all we check, if we can fullfill this without waiting
		long requestedTime = System.currentTimeMillis();
		
		// Example: collection window began at 10000 (nextPruneAt - maxAge), fetchAge 3000, request
		// at 11000. Then waitForAt is 13000, so it sleeps 2000 ms and reads results since 10000.
		final long waitForAt = owner.scanResultStore.nextPruneAt - owner.scanResultStore.maxAge + fetchAge;
		// check if we can already answer
		if (waitForAt > requestedTime) {
			try {
				log.debug("sleeping for " + 
						(owner.scanResultStore.nextPruneAt - owner.scanResultStore.maxAge + fetchAge - requestedTime)
						+ "ms to get sufficient data.");	
				Thread.sleep(owner.scanResultStore.nextPruneAt - owner.scanResultStore.maxAge + fetchAge - requestedTime);
			} catch (InterruptedException e) {
				throw new IllegalStateException("Interrupted before processing request", e);
			}
			// Taken again after the sleep so the window ends at the actual read time.
			requestedTime = System.currentTimeMillis();
		} 
		
		return owner.scanResultStore.getResultsSince(requestedTime - fetchAge);
	}
	
	public boolean isActive() {
		return owner.claims.contains(this);
	}
	
	/** 
	 * @param reservedAge in milliseconds
	 */
	Claim(int reservedAge) {
		assert (reservedAge >= 0);
		
		this.reservedAge = reservedAge;
		this.owner = WifiService.INSTANCE;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// A claim still active at finalization is closed here; owner may be null if construction
		// did not finish.
		if (this.owner != null && isActive()) {
			log.error("You forgot to close the claim " + this.toString() + ". This will lead to resource leaks!");
			close();
		}
	}
	
	private WifiService owner;
	
	public volatile Priority priority = Priority.PRIORITY_OFF;
	final int reservedAge;

	/**
	 * Requests a new priority of the scanner.
	 *   
	 * @param priority new priority to set
	 * @return future on the new priority you get from the system
	 */
	public ListenableFuture<Priority> requestPriority(final Priority priority) {
		// Set before the callbacks run so they see the new priority.
		this.priority = priority;
		for (ChangeListener callback : callbacks) {
			callback.onChange();
		}

		final class PriorityWaiter implements ChangeListener, Callable {
			private volatile Priority received = null;
			
			@Override
			public final void onChange() {
				synchronized (this) {
					received = WifiService.INSTANCE.priority;
					notifyAll();
				}
			}
			
			private Priority waitForPriority() throws InterruptedException {
				// A lower getNumber() means a higher priority, so this picks the smallest rank among
				// the claims.
				Priority highestRequestedPriority = Priority.PRIORITY_OFF;
				// the set is locked while it is read, as other claims are made and closed meanwhile
				synchronized (owner.claims) {
					for (Claim claim : owner.claims) {
						if (claim.priority != null && highestRequestedPriority.getNumber() > claim.priority.getNumber()) {
							highestRequestedPriority = claim.priority;
						}
					}
				}
				log.info("Claims changed priority to: {} because of claims {}.", highestRequestedPriority, owner.claims);
				final Priority requested = highestRequestedPriority;
				

				log.debug("Waiting for a priority change in PriorityCallable");
				synchronized (this) {
					// Keeps re-requesting until the granted priority ranks at least as high as the
					// requested one, or the claim is closed.
					do {
						if (received != null) {
							log.info("Rerequesting, received priority {} was too low.", received);
						}
						received = null;
						log.info("Requesting new Priority {}", requested);
						received = null;
						// request the change from a separate thread
						new Thread() {
							public final void run() {
								owner.priorityHandler.sendPriority(requested);
							}}.start();
						// Loops to ignore wakeups that arrive before onChange has set received.
						while (received == null) {
							wait();
						}
					} while (received != null && received.getNumber() > priority.getNumber() && isActive());
				}
				log.info("Successfully got new Priority {}, requested Priority was {}", received, priority);
				return received;
			}

			@Override
			public final Object call() throws InterruptedException {
				// the waiter leaves the listeners also when its wait is interrupted
				try {
					return waitForPriority();
				} finally {
					WifiService.INSTANCE.changeListeners.remove(this);
				}
			}
		}
		PriorityWaiter callable = new PriorityWaiter();
		// Registered before submission so no priority change during the request is missed.
		WifiService.INSTANCE.changeListeners.add(callable);

		return owner.executorService.submit(callable);
	}
	
	/**
	 * Frees the reservation
	 */
	@Override
	public void close() {
		// Listeners are told this claim is OFF before it is released.
		priority = Priority.PRIORITY_OFF;
		for (ChangeListener callback : callbacks) {
			callback.onChange();
		}
		
		owner.releaseClaim(this);
	}
	
	/**
	 * List of callbacks that will be activated once a new priority is set.
	 */
	public List<ChangeListener> callbacks = Lists.newCopyOnWriteArrayList();
}
