package com.norlavik.events;

import java.io.Serializable;

/**
 * Marks option objects.
 */
public interface Configurable extends Serializable {
}
