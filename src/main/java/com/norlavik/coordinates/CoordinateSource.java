package com.norlavik.coordinates;

import java.io.Serializable;

/**
 * Anything that holds coordinate components.
 */
public interface CoordinateSource extends Serializable {

	double[] getCoordinateData();

}
