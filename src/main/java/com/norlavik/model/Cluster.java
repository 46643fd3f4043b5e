package com.norlavik.model;

import java.util.Set;

/**
 * A group of fingerprint points, represented by its reference point, with its neighbour clusters.
 */
public class Cluster {
	private Long id;
	private Set<Cluster> neighbors;
	private FingerprintPoint reference;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Set<Cluster> getNeighbors() {
		return neighbors;
	}

	public void setNeighbors(Set<Cluster> neighbors) {
		this.neighbors = neighbors;
	}

	public FingerprintPoint getReference() {
		return reference;
	}

	public void setReference(FingerprintPoint reference) {
		this.reference = reference;
	}
}
