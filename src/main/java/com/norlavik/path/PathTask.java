/*
 * Runs one route search as a Callable. The constructor only stores the way points and the start
 * and end positions with their floors. computePath passes them to GraphIntegrator.integrate, hands
 * the first two entries of the returned array to PathGraphBuilder.findPath, and returns that list,
 * logging how long each stage took.
 */
package com.norlavik.path;

import com.norlavik.graph.GraphIntegrator;
import com.norlavik.graph.PathGraphBuilder;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.WayPoint;

import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathTask implements Callable {

	private static final Logger log = LoggerFactory.getLogger( new Object() {
	}.getClass().getEnclosingClass() );
	
	private List<WayPoint> wayPoints;
	
	private MapPoint startPoint;
	
	private MapPoint endPoint;
	
	private Floor startFloor;
	
	private Floor endFloor;

	public PathTask(List<WayPoint> wayPoints, MapPoint startPoint, MapPoint endPoint, Floor startFloor, Floor endFloor) {
		this.wayPoints=wayPoints;
		this.startPoint=startPoint;
		this.endPoint=endPoint;
		this.startFloor=startFloor;
		this.endFloor=endFloor;
	}
	
	public List<WayPoint> computePath(){
		double time=System.currentTimeMillis();
		WayPoint[] points=GraphIntegrator.integrate(wayPoints, startPoint, startFloor, endPoint, endFloor);
		log.debug("integrate points to graph took: " + (System.currentTimeMillis()-time)/(1000.0));
		time=System.currentTimeMillis();
		List<WayPoint> finalPath = new PathGraphBuilder().findPath(points[0], points[1]);
		log.debug("pathfinder took: " + (System.currentTimeMillis()-time)/1000.0 +"s");
		return finalPath;
	}

	@Override
	public Object call() {
		return computePath();
	}
	
	
	
}
