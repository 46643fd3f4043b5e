package com.norlavik.wifi;

import com.norlavik.wifi.packet.PacketFrame.Metadata.Priority;
import com.norlavik.wifi.packet.WifiPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * In this data structure running information of 
 * a producer is stored, like its priority, a timestamp and the most recent buffers of results.
 */
public class ScanBuffer {
	public long timestamp;
	public Priority priority = Priority.PRIORITY_OFF;
	public ArrayDeque<List<WifiPacket>> batches;
	public boolean expired;
	public boolean complete;
	public String deviceName;
	
	/**
	 * Starts with one empty batch, so batches is not empty after construction.
	 */
	public ScanBuffer() {
		batches = new ArrayDeque<List<WifiPacket>>();
		batches.add(new ArrayList<WifiPacket>());
		complete = false;
	}
}
