package com.norlavik.graph;

import com.norlavik.model.EdgePoint;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Wall;
import com.norlavik.model.WayPoint;
import com.norlavik.model.WaypointLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins a start and an end point to a waypoint graph.
 */
public final class GraphIntegrator {

	private GraphIntegrator() {
	}

	/**
	 * Works on a copy of the graph, so the map's waypoints stay untouched. The start links to
	 * every waypoint of its floor that it reaches without crossing a wall, and every waypoint of
	 * the end's floor that reaches the end links to it; links cost their length.
	 *
	 * @return the start node, the end node, then the copied waypoints
	 */
	public static WayPoint[] integrate(List<WayPoint> wayPoints, MapPoint start, Floor startFloor, MapPoint end,
			Floor endFloor) {
		Map<WayPoint, WayPoint> copies = new IdentityHashMap<WayPoint, WayPoint>();
		for (WayPoint w : wayPoints) {
			WayPoint copy = new WayPoint();
			copy.setId(w.getId());
			copy.setMapPoint(w.getMapPoint());
			copy.setFloor(w.getFloor());
			copies.put(w, copy);
		}
		for (WayPoint w : wayPoints) {
			for (WaypointLink l : w.getLinks()) {
				if (copies.containsKey(l.getTo()))
					link(copies.get(w), copies.get(l.getTo()), l.getCost());
			}
		}

		WayPoint startNode = node(start, startFloor);
		WayPoint endNode = node(end, endFloor);
		List<int[]> startWalls = wallSegments(startFloor);
		List<int[]> endWalls = wallSegments(endFloor);
		for (WayPoint w : copies.values()) {
			if (sameFloor(w.getFloor(), startFloor) && visible(start, w.getMapPoint(), startWalls))
				link(startNode, w, length(start, w.getMapPoint()));
			if (sameFloor(w.getFloor(), endFloor) && visible(w.getMapPoint(), end, endWalls))
				link(w, endNode, length(w.getMapPoint(), end));
		}

		List<WayPoint> result = new ArrayList<WayPoint>();
		result.add(startNode);
		result.add(endNode);
		result.addAll(copies.values());
		return result.toArray(new WayPoint[result.size()]);
	}

	private static WayPoint node(MapPoint point, Floor floor) {
		WayPoint node = new WayPoint();
		node.setMapPoint(point);
		node.setFloor(floor);
		return node;
	}

	private static void link(WayPoint from, WayPoint to, double cost) {
		WaypointLink link = new WaypointLink();
		link.setFrom(from);
		link.setTo(to);
		link.setCost(cost);
		from.addLink(link);
	}

	private static boolean sameFloor(Floor a, Floor b) {
		return a != null && b != null && (a == b || (a.getId() != null && a.getId().equals(b.getId())));
	}

	private static double length(MapPoint a, MapPoint b) {
		return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
	}

	/**
	 * Each wall's points, in their sort order, as segments {x1, y1, x2, y2}.
	 */
	private static List<int[]> wallSegments(Floor floor) {
		List<int[]> segments = new ArrayList<int[]>();
		if (floor.getWalls() == null)
			return segments;
		for (Wall wall : floor.getWalls()) {
			if (wall.getEdgePoints() == null)
				continue;
			List<EdgePoint> points = new ArrayList<EdgePoint>(wall.getEdgePoints());
			Collections.sort(points, new Comparator<EdgePoint>() {
				@Override
				public int compare(EdgePoint a, EdgePoint b) {
					return a.getSortOrder() < b.getSortOrder() ? -1 : (a.getSortOrder() == b.getSortOrder() ? 0 : 1);
				}
			});
			for (int i = 1; i < points.size(); i++) {
				MapPoint a = points.get(i - 1).getMapPoint();
				MapPoint b = points.get(i).getMapPoint();
				segments.add(new int[] { a.getX(), a.getY(), b.getX(), b.getY() });
			}
		}
		return segments;
	}

	private static boolean visible(MapPoint a, MapPoint b, List<int[]> walls) {
		for (int[] s : walls) {
			if (intersects(a.getX(), a.getY(), b.getX(), b.getY(), s[0], s[1], s[2], s[3]))
				return false;
		}
		return true;
	}

	/**
	 * Whether segment p1-p2 and segment p3-p4 meet, touching included.
	 */
	private static boolean intersects(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4) {
		long d1 = cross(x3, y3, x4, y4, x1, y1);
		long d2 = cross(x3, y3, x4, y4, x2, y2);
		long d3 = cross(x1, y1, x2, y2, x3, y3);
		long d4 = cross(x1, y1, x2, y2, x4, y4);
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))
			return true;
		return (d1 == 0 && onSegment(x3, y3, x4, y4, x1, y1)) || (d2 == 0 && onSegment(x3, y3, x4, y4, x2, y2))
				|| (d3 == 0 && onSegment(x1, y1, x2, y2, x3, y3)) || (d4 == 0 && onSegment(x1, y1, x2, y2, x4, y4));
	}

	private static long cross(long ax, long ay, long bx, long by, long px, long py) {
		return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
	}

	private static boolean onSegment(long ax, long ay, long bx, long by, long px, long py) {
		return Math.min(ax, bx) <= px && px <= Math.max(ax, bx) && Math.min(ay, by) <= py && py <= Math.max(ay, by);
	}
}
