package com.norlavik.model;

/**
 * A radio network. Equality and hashing use bssid and type only, so a scanned network equals the
 * map's network of the same bssid whatever its id.
 */
public class Network {
	private Long id;
	private long bssid;
	private Networktype networktype;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (bssid ^ (bssid >>> 32));
		result = prime * result + ((networktype == null) ? 0 : networktype.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Network other = (Network) obj;
		if (bssid != other.bssid) return false;
		if (networktype != other.networktype) return false;
		return true;
	}
}
