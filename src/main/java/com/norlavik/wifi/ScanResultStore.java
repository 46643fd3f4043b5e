/*
 * Keeps routed WifiPacket results in a synchronized sorted set, and a daemon timer trims them so
 * only those within maxAge of now remain. maxAge is the largest reservedAge among WifiService's
 * claims. reschedule recomputes maxAge, replaces the pruning task and moves nextPruneAt.
 * Claim.fetch reads nextPruneAt and maxAge to decide how long to wait, then reads through
 * getResultsSince.
 */
package com.norlavik.wifi;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;
import com.norlavik.routing.RouteListener;
import com.norlavik.routing.RoutingNode;
import com.norlavik.wifi.packet.WifiMetadataPacket;
import com.norlavik.wifi.packet.WifiPacket;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScanResultStore extends RoutingNode<WifiPacket,
WifiMetadataPacket> {
	private static final Logger log = LoggerFactory.getLogger(new Object() {}
	.getClass().getEnclosingClass());

	private final SortedSet<WifiPacket> results =
			Collections.synchronizedSortedSet(new TreeSet<WifiPacket>());

	private final Timer timer = new Timer(true);

	private volatile TimerTask pruneTask;

	volatile int maxAge;

	volatile long nextPruneAt = 0;

	public ScanResultStore(RouteListener<? super WifiPacket, WifiMetadataPacket> owner) {
		super(owner, WifiPacket.class);
		reschedule();
	}

	@Override
	public final boolean dispatch(WifiPacket packet) {
		results.add(packet);
		return true;
	}



	final class PruneTask extends TimerTask {
		@Override
		public final void run() {
			long now = System.currentTimeMillis();
			results.retainAll(getResultsSince(now - maxAge));
		}
	}

	final Set<WifiPacket> getResultsSince(long ts) {
		final WifiPacket fakeBase =
				new WifiPacket(0, null, ts, 0, 0, 0);
		synchronized(results) {
			// Iterating a view of a synchronized set needs the set's lock, so the tail is copied
			// while holding it. Callers get an unmodifiable snapshot.
			return  Collections.unmodifiableSet(new HashSet<WifiPacket> (results.tailSet(fakeBase)));
		}
	}

	final void reschedule() {
		final long oldMaxAge = maxAge;
		// Without the service or its claims, maxAge drops to 0 and no pruning task is scheduled.
		if (WifiService.INSTANCE == null || WifiService.INSTANCE.getClaims() == null) {
			maxAge = 0;
			return;
		}
		synchronized (WifiService.INSTANCE.getClaims()) {
			if (WifiService.INSTANCE.getClaims().isEmpty()) {
				maxAge = 0;
			} else {
				// Claims of 3000 and 10000 ms give maxAge 10000 and a prune period of 11000 ms.
				Claim maxClaim =
						new Ordering<Claim>() {
					@Override
					public final int compare(Claim left, Claim right) {
						return Ints.compare(left.reservedAge, right.reservedAge);
					}}.max(WifiService.INSTANCE.getClaims());
						maxAge = maxClaim.reservedAge;
			}
		}
		if(pruneTask != null) {
			pruneTask.cancel();
			timer.purge();
		}
		synchronized (WifiService.INSTANCE.getClaims()) {
			log.debug("Reservations: {}", WifiService.INSTANCE.getClaims());
			pruneTask = new PruneTask();
			timer.scheduleAtFixedRate(pruneTask, maxAge + 1000, maxAge + 1000);
			pruneTask.run();
			// the task replaced below is cancelled, as nothing could cancel it later
			pruneTask.cancel();
			pruneTask = new PruneTask();
			timer.scheduleAtFixedRate(pruneTask, maxAge + 1000, maxAge + 1000);
		}
		long now = System.currentTimeMillis();
		// Shifts a pending prune time by the change in maxAge. For example, maxAge going from 0 to
		// 5000 moves a prune due in two seconds to seven.
		if (nextPruneAt > now) {
			nextPruneAt += maxAge - oldMaxAge;
		} else {
			nextPruneAt = now + maxAge - oldMaxAge;
		}
	}
}
