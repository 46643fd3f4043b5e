/*
 * Checks three pieces of coordinate handling with in-memory inputs. The first converts a floor
 * coordinate in millimetres to latitude and longitude on a rotated building. The second covers
 * copying and index checks of n-dimensional coordinates, and the third the ordering of Coordinate
 * by score and then position.
 */
package com.norlavik.coordinates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.norlavik.model.Building;
import com.norlavik.model.Floor;
import com.norlavik.shared.Coordinate;
import com.norlavik.shared.geo.GeoCoordinateUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CoordinatesTest {

	@Test
	public void geoCoordinateOnARotatedBuilding() {
		Building building = new Building();
		building.setLatOrigin(59911491);
		building.setLonOrigin(10757933);
		building.setRotation(90);
		Floor floor = new Floor();
		floor.setMmLeftOrigin(1000);
		floor.setMmTopOrigin(2000);
		building.setFloors(Collections.singletonMap(1, floor));
		// 4 m right of and 6 m below the origin; turned by 90 degrees that is 4 m north and 6 m east
		GeoCoordinate geo = GeoCoordinateUtil.toGeoCoordinate(new Coordinate(3000, 4000, 1), building);
		// The offsets come from adding the floor origin (1000, 2000) to the coordinate (3000,
		// 4000), giving 4000 and 6000. A tolerance of 1e-7 degrees is about a centimetre on the
		// ground.
		assertEquals(59.911526973, geo.getLatitude(), 1e-7);
		assertEquals(10.758040631, geo.getLongitude(), 1e-7);
		// For a coordinate at Integer.MAX_VALUE on both axes, the conversion returns null instead
		// of a position.
		assertNull(GeoCoordinateUtil.toGeoCoordinate(new Coordinate(Integer.MAX_VALUE, Integer.MAX_VALUE, 1), building));
	}

	@Test
	public void coordinateNDChecksIndicesAndCopies() {
		double[] source = { 1, 2, 3 };
		CoordinateND c = new CoordinateND(source);
		// The constructor copies the array: changing source[0] afterwards leaves c at 1. Likewise,
		// the copy made next keeps 3 after c's third component becomes 7.
		source[0] = 9;
		CoordinateND copy = new CoordinateND(c);
		c.setComponent(2, 7);
		assertArrayEquals(new double[] { 1, 2, 7 }, c.getCoordinateData(), 0);
		assertArrayEquals(new double[] { 1, 2, 3 }, copy.getCoordinateData(), 0);
		// Valid indices run from 0 to n-1, so both 3 and -1 throw for three components.
		assertThrows(IndexOutOfBoundsException.class, () -> c.getComponent(3));
		assertThrows(IndexOutOfBoundsException.class, () -> c.setComponent(-1, 0));

		Coordinate2D planar = new Coordinate2D();
		// Copying into a 2D coordinate keeps only the first two components, 1 and 2.
		planar.copyCoordinateData(c);
		assertArrayEquals(new double[] { 1, 2 }, planar.getCoordinateData(), 0);
		// GeoCoordinate takes three components. A single value throws, while the empty constructor
		// still reports three dimensions.
		assertThrows(IndexOutOfBoundsException.class, () -> new GeoCoordinate(1d));
		assertEquals(3, new GeoCoordinate().getNDimensions());
	}

	@Test
	public void coordinatesSortByScoreThenPosition() {
		List<Coordinate> coordinates = Arrays.asList(new Coordinate(1, 9, 0, 3), new Coordinate(1, 2, 1, 3),
				new Coordinate(5, 0, 0, 2), new Coordinate(1, 2, 0, 3), new Coordinate(9, 9, 9, 1));
		// Lower scores come first. The three entries tied at score 3 all have x 1, and they order
		// by y and then z.
		Collections.sort(coordinates, Coordinate.COMPARATOR_BY_SCORE);
		// Equality ignores the score: the expected entries are made without one, yet they match
		// entries scored 1, 2 and 3.
		assertEquals(Arrays.asList(new Coordinate(9, 9, 9), new Coordinate(5, 0, 0), new Coordinate(1, 2, 0),
				new Coordinate(1, 2, 1), new Coordinate(1, 9, 0)), coordinates);
		assertEquals(0, Coordinate.COMPARATOR_BY_SCORE.compare(new Coordinate(1, 2, 3, 4), new Coordinate(1, 2, 3, 4)));
	}
}
