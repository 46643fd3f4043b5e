/*
 * Finds the cheapest route between two waypoints by following their links' costs.
 */
package com.norlavik.graph;

import com.norlavik.model.WayPoint;
import com.norlavik.model.WaypointLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Finds routes over a waypoint graph.
 */
public class PathGraphBuilder {

	/**
	 * Dijkstra over the links' costs.
	 *
	 * @return the cheapest path from start to end, both included, or an empty list when end
	 *         cannot be reached
	 */
	public List<WayPoint> findPath(WayPoint start, WayPoint end) {
		// Identity maps, since waypoints are told apart by object, not by id or equals.
		final Map<WayPoint, Double> costs = new IdentityHashMap<WayPoint, Double>();
		Map<WayPoint, WayPoint> previous = new IdentityHashMap<WayPoint, WayPoint>();
		Map<WayPoint, Boolean> done = new IdentityHashMap<WayPoint, Boolean>();
		PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>(16, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				return Double.compare((Double) a[1], (Double) b[1]);
			}
		});
		costs.put(start, 0d);
		queue.add(new Object[] { start, 0d });
		while (!queue.isEmpty()) {
			// A node may be queued several times at falling costs; only its first poll, at its
			// lowest cost, counts, and later entries for it are skipped.
			WayPoint current = (WayPoint) queue.poll()[0];
			if (done.containsKey(current))
				continue;
			done.put(current, Boolean.TRUE);
			// Once end is polled its cost is final, so the search stops.
			if (current == end)
				break;
			for (WaypointLink link : current.getLinks()) {
				WayPoint next = link.getTo();
				if (next == null || done.containsKey(next))
					continue;
				double cost = costs.get(current) + link.getCost();
				if (!costs.containsKey(next) || cost < costs.get(next)) {
					costs.put(next, cost);
					previous.put(next, current);
					queue.add(new Object[] { next, cost });
				}
			}
		}

		List<WayPoint> path = new ArrayList<WayPoint>();
		if (!done.containsKey(end))
			return path;
		// Walks the previous entries back from end to start, which has none. Links start→A 2,
		// A→end 3 and start→end 6 give start, A, end at cost 5.
		for (WayPoint w = end; w != null; w = previous.get(w))
			path.add(w);
		Collections.reverse(path);
		return path;
	}
}
