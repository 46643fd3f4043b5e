/*
 * Chooses a position as a component-wise median of the best-ranked candidates, in two passes. The
 * first pass takes the leading four candidates to fix a floor; the second takes the leading six
 * candidates on that floor. It relies on the list arriving in ranked order, as DistanceScorer
 * returns it.
 */
package com.norlavik.events;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.norlavik.shared.Coordinate;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedianDecisionRule implements DecisionRule {
	private static final long serialVersionUID = 2773863731894702321L;
	private static final Logger log = LoggerFactory
			 .getLogger(new Object(){}.getClass().getEnclosingClass());

	@Override
	public Coordinate decide(List<Coordinate> coordinates) {
		// Takes up to four entries: min(3, size - 1) + 1 gives 4 for ten coordinates
		// and 2 for two.
		final List<Coordinate> topFour = coordinates.subList(0,
				Math.min(3, coordinates.size() - 1) + 1);
		final Coordinate first = median(topFour);
		final List<Coordinate> onFloorOfFirst = Lists.newArrayList(
				Iterables.filter(coordinates, new Predicate<Coordinate>() {
					@Override
					public boolean apply(Coordinate input) {
						// Keeps the caller's order, so the subList below takes the best-ranked
						// candidates with the chosen z.
						return input.z == first.z;
					}
				}));
		// min(5, n - 1) + 1 takes up to six, for example all 4 when only 4 candidates share the
		// floor.
		final List<Coordinate> topSixOnFloorOfFirst = onFloorOfFirst.subList(0,
				Math.min(5, onFloorOfFirst.size() - 1) + 1);
		Coordinate result = median(topSixOnFloorOfFirst);
		return result;
	}

	private static Coordinate median(List<Coordinate> coordinates) {
		int size = coordinates.size();
		if(size==1)
			return coordinates.get(0);
		int[] arrayX = new int[size];
		int[] arrayY = new int[size];
		int[] arrayZ = new int[size];
		for (int i = 0; i < size; i++) {
			arrayX[i] = coordinates.get(i).x;
			arrayY[i] = coordinates.get(i).y;
			arrayZ[i] = coordinates.get(i).z;
		}
		// Each axis is sorted on its own, so the result can combine x, y and z from different
		// candidates and need not be one of them: x values 10, 40, 20 and 30 give round((20 + 30)
		// / 2) = 25.
		Arrays.sort(arrayX);
		Arrays.sort(arrayY);
		Arrays.sort(arrayZ);
		// Index of median of Coordinates
		int mediumCoordinate = size / 2;
		// Check for even case
		boolean evenNumber = false;
		// For an even size this takes the mean of the two middle values: size 4 gives indexes 1 and 2.
		if (size % 2 == 0)
			evenNumber = true;
		// New Coordinate values
		int x = evenNumber ? Math.round((arrayX[mediumCoordinate - 1] + arrayX[mediumCoordinate]) / 2f)
				: arrayX[mediumCoordinate];
		int y = evenNumber ? Math.round((arrayY[mediumCoordinate - 1] + arrayY[mediumCoordinate]) / 2f)
				: arrayY[mediumCoordinate];
		int z = evenNumber ? Math.round((arrayZ[mediumCoordinate - 1] + arrayZ[mediumCoordinate]) / 2f)
				: arrayZ[mediumCoordinate];
		return new Coordinate(x, y, z);
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
