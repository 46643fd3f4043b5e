package com.norlavik.model;

/**
 * A pushed report of a network seen in a building whose map does not know it.
 */
public class UnknownNetwork {
	private Building building;
	private long bssid;
	private Networktype networktype;

	public Building getBuilding() {
		return building;
	}

	public void setBuilding(Building building) {
		this.building = building;
	}

	public long getBssid() {
		return bssid;
	}

	public void setBssid(long bssid) {
		this.bssid = bssid;
	}

	public Networktype getNetworktype() {
		return networktype;
	}

	public void setNetworktype(Networktype networktype) {
		this.networktype = networktype;
	}
}
