package com.norlavik.wifi;

/**
 * Resolves a name to a readable one for the {@link DeviceRegistry}.
 */
public interface NameResolver {
	/**
	 * @return the resolved name, or null if this resolver does not know it
	 */
	String resolve(String name);
}
