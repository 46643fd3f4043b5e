package com.norlavik.wifi;

import com.norlavik.wifi.packet.WifiMetadataPacket;

/** Routes the priority of a scan buffer through the wifi service's router. */
final class PriorityNotifierThread extends Thread {
  private ScanBuffer state;
  private PriorityAggregator aggregator;

  PriorityNotifierThread(PriorityAggregator aggregator, ScanBuffer state) {
    this.aggregator = aggregator;
    this.state = state;
  }

  @Override
  public final void run() {
    // The buffer's priority is read when the thread runs, not when it was created.
    aggregator.wifiService.router.dispatch(new WifiMetadataPacket(state.priority));
  }
}
