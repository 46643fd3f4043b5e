package com.norlavik.model;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The building row of a map, with its floors keyed by level. Pushed as part of JSON bodies, where
 * only the building's own fields are written, not its floors.
 */
public class Building {
	private Long id;
	private String name;
	private String description;
	private int latOrigin;
	private int lonOrigin;
	private float rotation;
	private Map<Integer, Floor> floors;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getLatOrigin() {
		return latOrigin;
	}

	public void setLatOrigin(int latOrigin) {
		this.latOrigin = latOrigin;
	}

	public int getLonOrigin() {
		return lonOrigin;
	}

	public void setLonOrigin(int lonOrigin) {
		this.lonOrigin = lonOrigin;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	@JsonIgnore
	public Map<Integer, Floor> getFloors() {
		return floors;
	}

	public void setFloors(Map<Integer, Floor> floors) {
		this.floors = floors;
	}
}
