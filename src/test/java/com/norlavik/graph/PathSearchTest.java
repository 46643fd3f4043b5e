/*
 * Builds a floor with one wall and two linked waypoints, then merges a start point and an end
 * point on opposite sides of the wall into the graph with GraphIntegrator. It checks that the path
 * search then returns an empty list rather than a route.
 */
package com.norlavik.graph;

import static org.junit.Assert.assertEquals;

import com.norlavik.model.EdgePoint;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Wall;
import com.norlavik.model.WayPoint;
import com.norlavik.model.WaypointLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PathSearchTest {

	private static WayPoint waypoint(Floor floor, int x, int y) {
		WayPoint waypoint = new WayPoint();
		waypoint.setFloor(floor);
		waypoint.setMapPoint(new MapPoint(x, y));
		return waypoint;
	}

	@Test
	public void noPathToAnEndBehindAWall() {
		Floor floor = new Floor();
		floor.setId(1L);
		List<EdgePoint> corners = new ArrayList<>();
		// The two corners form a vertical wall at x 5000 from y -10000 to 10000. sortOrder follows
		// insertion order.
		for (int y : new int[] { -10000, 10000 }) {
			EdgePoint corner = new EdgePoint();
			corner.setSortOrder(corners.size());
			corner.setMapPoint(new MapPoint(5000, y));
			corners.add(corner);
		}
		Wall wall = new Wall();
		wall.setEdgePoints(corners);
		floor.setWalls(Collections.singletonList(wall));
		WayPoint a = waypoint(floor, 1000, 1000);
		WayPoint b = waypoint(floor, 2000, 1000);
		WaypointLink link = new WaypointLink();
		link.setFrom(a);
		link.setTo(b);
		link.setCost(1000);
		// Only the link from a to b is added; b has no link back.
		a.addLink(link);

		// Start (0, 0) lies left of the wall and end (9000, 1000) right of it. graph[0] and
		// graph[1] are passed to findPath as its two ends.
		WayPoint[] graph = GraphIntegrator.integrate(Arrays.asList(a, b), new MapPoint(0, 0), floor,
				new MapPoint(9000, 1000), floor);
		assertEquals(Collections.emptyList(), new PathGraphBuilder().findPath(graph[0], graph[1]));
	}
}
