package com.norlavik.wifi;

import com.google.common.collect.Multimap;
import com.norlavik.routing.ChildKey;
import com.norlavik.routing.Packet;
import com.norlavik.wifi.packet.PacketFrame;
import com.norlavik.wifi.packet.WifiMetadataPacket;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Filter installed on the router, which aggregates the priorities reported by its children
 * into the hub priority.
 */
final class PriorityAggregator implements PriorityCallback {

  /**
   * Stamped as the producer of every hub priority update.
   */
  private long hubId;
  /** Current hub priority, used to detect changes. */
  private PacketFrame.Metadata.Priority currentPriority;
  /** Last priority reported by each child. */
  private ConcurrentHashMap<ChildKey<? extends Packet, WifiMetadataPacket>, PacketFrame.Metadata.Priority> priorityByChild;
  final WifiService wifiService;

  PriorityAggregator(final WifiService wifiService, final long hubId) {
    this.wifiService = wifiService;
    this.hubId = hubId;
    this.priorityByChild = new ConcurrentHashMap<ChildKey<? extends Packet, WifiMetadataPacket>, PacketFrame.Metadata.Priority>();
    this.currentPriority = PacketFrame.Metadata.Priority.PRIORITY_OFF;
  }

  /** Records the child's priority and recomputes the hub priority from all attached children.
   * Returns an update if the hub priority changed. Otherwise it resends the hub priority to the
   * child and returns null.
   */
  private WifiMetadataPacket computeHubPriority(WifiMetadataPacket packet, ChildKey<? extends Packet, WifiMetadataPacket> child) {
    // Stored for any child, but only children currently in the router's handlers count below.
    this.priorityByChild.put(child, packet.getWifiMetadata());
    /** Take strictest requirement yet. */
    PacketFrame.Metadata.Priority strictest = PacketFrame.Metadata.Priority.PRIORITY_OFF;

    final Multimap handlers = wifiService.router.getHandlers();
    // The handler map is locked so that its children do not change while being read.
    synchronized (handlers) {
      Collection<?> children = handlers.values();
      for (Object attached : children) {
        PacketFrame.Metadata.Priority childPriority;
        // The lowest level wins, and children with no recorded priority are skipped. For example,
        // children at levels 2 and 4 give level 2 if PRIORITY_OFF's level is higher.
        if ((childPriority = this.priorityByChild.get(attached)) != null && strictest.getNumber() > childPriority.getNumber())
          strictest = childPriority;
      }
    }

    if (this.currentPriority != strictest) {
      WifiService.logger.info("Hub changing priority now from {} to: {} because of child {}.", this.currentPriority,
          strictest, child);
      this.currentPriority = strictest;
      WifiMetadataPacket up = new WifiMetadataPacket(this.currentPriority);
      up.setProducer(this.hubId);
      return up;
    } else {
      WifiService.logger.debug("New priority {} from child {} had no effect on hub priority {}.", strictest, child, this.currentPriority);
      final PacketFrame.Metadata.Priority snap = strictest;
      final ChildKey target = child;
      // When the hub priority is unchanged, only this child is told the hub's priority, on a
      // separate thread.
      new Thread() {
        @Override
        public final void run() {
          // only resend to that child
          target.dispatch(new WifiMetadataPacket(snap));
        }
      }.start();
      return null;
    }
  }

  @Override
  public final void afterReceive(Packet packet, ChildKey child) {
    ScanBuffer state;
    // Only the first buffer the map yields is checked, and ConcurrentHashMap fixes no iteration
    // order.
    if(!wifiService.buffers.values().isEmpty() && (state = wifiService.buffers.values().iterator().next()) != null  && wifiService.isGloballyConfirmed(state.priority))
      new PriorityNotifierThread(this, state).start();
  }

  @Override
  public final Packet beforeReceive(Packet packet, ChildKey child) {
    return computeHubPriority((WifiMetadataPacket) packet, child);
  }
}
