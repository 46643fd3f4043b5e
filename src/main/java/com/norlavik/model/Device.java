/*
 * Names a measuring device and, being Serializable, can be stored or sent whole.
 */
package com.norlavik.model;

import java.io.Serializable;

/**
 * A measuring device, named like "pc:tl_wn722n". Equality and hashing use the name only.
 */
public class Device implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;

	public Device() {
	}

	public Device(String name) {
		this.name = name;
	}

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

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	/**
	 * Only the name counts here. Two devices with different ids but the same name are equal, two
	 * with null names are equal, and a subclass instance never equals a Device because getClass
	 * must match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Device other = (Device) obj;
		if (name == null) {
			return other.name == null;
		}
		return name.equals(other.name);
	}
}
