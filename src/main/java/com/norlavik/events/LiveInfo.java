/*
 * Immutable result of one locating cycle: the filtered and unfiltered positions, the scored
 * candidates and an accuracy estimate, with the score range worked out once in the constructor.
 */
package com.norlavik.events;

import com.norlavik.shared.Coordinate;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;

public final class LiveInfo {

	@Override
	public final String toString() {
		return "LiveInfo [position=" + position + ", positionUnfiltered="
				+ unfilteredPosition + ", scoreByCoordinate="
				+ scoreByCoordinate + "]";
	}

	private final Coordinate position;
	private final Coordinate unfilteredPosition;
	private final double minScore;
	private final double maxScore;
	private final Map<Coordinate, Double> scoreByCoordinate;
	private final Collection<Coordinate> coordinates;
	private final int accuracy;
	private final SortedMap<Double, Coordinate> coordinatesByScore;

	public LiveInfo(Coordinate position, Coordinate unfilteredPosition,
			Map<Coordinate, Double> scoreByCoordinate,
			Collection<Coordinate> coordinates, int accuracy,
			SortedMap<Double, Coordinate> coordinatesByScore) {
		this.position = position;
		this.unfilteredPosition = unfilteredPosition;
		this.coordinatesByScore = coordinatesByScore;
		// Coordinates and the score map are wrapped read-only, while coordinatesByScore is stored
		// as passed.
		this.coordinates = Collections.unmodifiableCollection(coordinates);
		this.scoreByCoordinate = Collections
				.unmodifiableMap(scoreByCoordinate);
		this.accuracy = accuracy;
		// Max starts at 0 and min at Double.MAX_VALUE, so an empty score map leaves exactly those
		// values, and if no score is above 0 the max stays at 0.
		double tempMaxScore = 0d;
		double tempMinScore = Double.MAX_VALUE;

		final Collection<Double> values = scoreByCoordinate.values();
		for (Double v : values) {
			if (v > tempMaxScore) {
				tempMaxScore = v;
			}
			if (v < tempMinScore) {
				tempMinScore = v;
			}
		}
		this.maxScore = tempMaxScore;
		this.minScore = tempMinScore;
	}

	public final Collection<Coordinate> getCoordinates() {
		return coordinates;
	}

	public final Coordinate getPosition() {
		return position;
	}

	public final int getAccuracy() {
		return accuracy;
	}
}
