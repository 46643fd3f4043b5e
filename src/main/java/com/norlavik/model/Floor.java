/*
 * Describes one floor of a building: its level, name, description, size and origin in millimetres,
 * an optional rotation, its default map and its walls. All fields are plain properties with
 * getters and setters and no checks.
 */
package com.norlavik.model;

import java.util.List;

/**
 * A floor of a building, identified by its level. Sizes and offsets are in millimetres. The
 * rotation is null when it is not known.
 */
public class Floor {
	private Long id;
	private String name;
	private String description;
	/**
	 * An int, so a floor always has a level, which is 0 when never set.
	 */
	private int level;
	private int mmHeight;
	private int mmWidth;
	private int mmLeftOrigin;
	private int mmTopOrigin;
	/**
	 * A boxed Float so that null can mean the rotation is unknown. Reading it into a float without
	 * a null check throws NullPointerException.
	 */
	private Float rotation;
	private DefaultMap defaultMap;
	/**
	 * Stored as given, and null until set.
	 */
	private List<Wall> walls;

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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getMmHeight() {
		return mmHeight;
	}

	public void setMmHeight(int mmHeight) {
		this.mmHeight = mmHeight;
	}

	public int getMmWidth() {
		return mmWidth;
	}

	public void setMmWidth(int mmWidth) {
		this.mmWidth = mmWidth;
	}

	public int getMmLeftOrigin() {
		return mmLeftOrigin;
	}

	public void setMmLeftOrigin(int mmLeftOrigin) {
		this.mmLeftOrigin = mmLeftOrigin;
	}

	public int getMmTopOrigin() {
		return mmTopOrigin;
	}

	public void setMmTopOrigin(int mmTopOrigin) {
		this.mmTopOrigin = mmTopOrigin;
	}

	public Float getRotation() {
		return rotation;
	}

	public void setRotation(Float rotation) {
		this.rotation = rotation;
	}

	public DefaultMap getDefaultMap() {
		return defaultMap;
	}

	public void setDefaultMap(DefaultMap defaultMap) {
		this.defaultMap = defaultMap;
	}

	public List<Wall> getWalls() {
		return walls;
	}

	public void setWalls(List<Wall> walls) {
		this.walls = walls;
	}
}
