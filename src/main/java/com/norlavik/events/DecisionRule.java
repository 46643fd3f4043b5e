package com.norlavik.events;

import com.norlavik.shared.Coordinate;

import java.io.Serializable;
import java.util.List;

/**
 * Picks the position from the scored candidates, best first.
 */
public interface DecisionRule extends Serializable {

	Coordinate decide(List<Coordinate> coordinates);

}
