package com.norlavik.events;

import java.io.Serializable;

/**
 * Per-dimension distance between a reference and a live value.
 */
public interface DistanceMetric extends Serializable {

	double distance(double reference, double value);

}
