package com.norlavik.shared.geo;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.model.Building;
import com.norlavik.model.Floor;
import com.norlavik.shared.Coordinate;

/**
 * Turns map positions into latitude and longitude.
 */
public final class GeoCoordinateUtil {

	/** Mean earth radius in millimetres. */
	private static final double EARTH_RADIUS_MM = 6371008800d;

	private GeoCoordinateUtil() {
	}

	/**
	 * The position of a point given in mm on the floor of level c.z. The floor's offsets place it
	 * in the building's frame (x to the right, y down), whose origin lies at the building's E6
	 * origin; the frame is turned by the building's rotation, taken as the compass code does: a
	 * heading on the map is the compass heading plus the rotation. Returns null for a coordinate
	 * with no fix (Integer.MAX_VALUE) or on a floor that the building lacks.
	 */
	public static GeoCoordinate toGeoCoordinate(Coordinate c, Building building) {
		if (c == null || c.x == Integer.MAX_VALUE || c.y == Integer.MAX_VALUE || c.z == Integer.MAX_VALUE)
			return null;
		Floor floor = building.getFloors() != null ? building.getFloors().get(c.z) : null;
		if (floor == null)
			return null;
		double right = c.x + floor.getMmLeftOrigin();
		double up = -(c.y + floor.getMmTopOrigin());
		double r = Math.toRadians(building.getRotation());
		double east = right * Math.cos(r) - up * Math.sin(r);
		double north = right * Math.sin(r) + up * Math.cos(r);
		GeoCoordinate origin = new GeoCoordinate(building.getLatOrigin(), building.getLonOrigin(), 0d);
		double lat0 = origin.getLatitude();
		double lng0 = origin.getLongitude();
		double lat = lat0 + Math.toDegrees(north / EARTH_RADIUS_MM);
		double lng = lng0 + Math.toDegrees(east / (EARTH_RADIUS_MM * Math.cos(Math.toRadians(lat0))));
		return new GeoCoordinate(lat, lng, 0d);
	}
}
