/*
 * Turns raw location results into client messages and server position reports for the building
 * that is currently loaded. The engine's listener passes each result to updateCandidates and then
 * to updatePosition. updatePosition settles floor changes by voting, blanks points that fall in
 * excluded zones, throttles broadcasts and queues one PUT per client session. loadBuilding has to
 * run first: it swaps the BuildingCache, clears the per-building state and restarts the position
 * engine, and updatePosition dereferences that cache. Every outgoing message goes through
 * broadcast to the location listeners of sessions that have the Localization feature.
 */
package com.norlavik.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.model.Building;
import com.norlavik.model.FeatureEnum;
import com.norlavik.model.Mobile;
import com.norlavik.model.Zone;
import com.norlavik.model.ZonePoint;
import com.norlavik.events.LiveInfo;
import com.norlavik.events.LocationListener;
import com.norlavik.locating.calibration.CalibrationManager;
import com.norlavik.service.rest.batch.BatchableRequest;
import com.norlavik.service.rest.batch.UnknownDataReporter;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationTracker
{
	/**
	 * The anonymous subclass's enclosing class is LocationTracker, so the logger is named after
	 * this class.
	 */
	private static Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	
	/**
	 * Starts true and is only ever cleared, by the calibration check that loadBuilding registers;
	 * nothing in this class sets it back to true.
	 */
	private volatile boolean calibrated = true;

	private volatile BuildingCache buildingCache;

	private volatile Coordinate lastCoordinate;

	/**
	 * The last collection seen by updateCandidates, kept by reference; null makes the next call
	 * broadcast regardless of content.
	 */
	private volatile Collection<Coordinate> candidates;

	private volatile int accuracy;

	/**
	 * Time of the last broadcast pass whose coordinate was fully known; unknown coordinates leave
	 * it alone, so they do not restart the update throttle.
	 */
	private long lastLocatedTime;

	/**
	 * False until the first updatePosition call, which is swallowed so that it can arm the request
	 * timer; loadBuilding does not reset it.
	 */
	private boolean started;

	/**
	 * Floor currently accepted by the voting in updatePosition; Integer.MIN_VALUE means none yet,
	 * so the next reading is taken as it is.
	 */
	private int lastFloor = Integer.MIN_VALUE;

	/**
	 * Net count of readings that disagree with lastFloor, kept at zero or above.
	 */
	private int floorVotes = 0;

	/**
	 * Votes needed to switch floors; half of this, 5, is the count at which positions start being
	 * blanked.
	 */
	private final int maxFloorVotes = 10;

	/**
	 * Shared by all instances: once a fully known coordinate has been broadcast, no further
	 * broadcast pass runs until this many milliseconds have passed.
	 */
	public static int minUpdateIntervalMs = 5000;

	/**
	 * Minimum gap between two server position pushes, also shared by all instances.
	 */
	public static int minRequestIntervalMs = 5000;

	/**
	 * Time of the last server push, or of the first updatePosition call, so the first push waits
	 * at least minRequestIntervalMs.
	 */
	private long lastRequestTime;

	/**
	 * For each result, the debug candidates message goes out before that result's floor or
	 * position messages; the return value is always null.
	 */
	public LocationListener listener = new LocationListener()
	{

		@Override
		public LiveInfo onLocationUpdate( LiveInfo info )
		{
			LocationTracker.this.updateCandidates( info.getCoordinates() );

			LocationTracker.this.updatePosition( info.getPosition(), info.getAccuracy() );

			return null;
		}

	};

	public int getAccuracy()
	{
		return this.accuracy;
	}

	/**
	 * Could return null
	 */
	public BuildingCache getBuildingCache()
	{
		return this.buildingCache;
	}

	public Coordinate getLastCoordinate()
	{
		return this.lastCoordinate;
	}

	public boolean isCalibrated()
	{
		return this.calibrated;
	}

	/**
	 * Synchronized like updatePosition, so no position is processed against a half-swapped cache.
	 * If open() fails, the new cache is kept anyway, no entered-building message is sent and the
	 * engine stays stopped. Each call registers one more callback on Worker.calibrationFuture.
	 */
	public synchronized void loadBuilding( File mapFile )
	{
		Worker.positionEngine.stop();
		if( this.buildingCache != null )
		{
			this.buildingCache.close();

			Bundle b = new Bundle();
			b.putString( "indoorsMapFile", this.buildingCache.getMapFile().getAbsolutePath() );
			Message message = Message.obtain( null, ClientMessage.CLIENT_LEFT_BUILDING.ordinal() );
			message.setData( b );

			this.broadcast( message );
		}
		// With these cleared, the first update in the new building broadcasts both floor and
		// position regardless of the throttle, and takes its floor without voting.
		this.lastCoordinate = null;
		this.candidates = null;
		this.lastFloor = Integer.MIN_VALUE;
		this.floorVotes = 0;
		// Clients hear loading before the new cache is opened, and hear entered only if opening
		// succeeds.
		this.broadcast( LocationTracker.createLoadingBuildingMessage() );
		this.buildingCache = new BuildingCache( mapFile );
		if( buildingCache.open() )
		{
			UnknownDataReporter.instance.setBuilding( this.buildingCache.getBuilding() );
			Message message = LocationTracker.createEnteredBuildingMessage( this.buildingCache );
			this.broadcast( message );
			Worker.positionEngine.start();
		}

		if( Worker.calibrationFuture != null ) com.google.common.util.concurrent.Futures.addCallback( Worker.calibrationFuture, new com.google.common.util.concurrent.FutureCallback<Void>()
		{

			@Override
			public void onSuccess( Void result )
			{
				// A null lookup for this device name and the fixed map-device key triggers the
				// calibration error; a found entry does nothing.
				if( CalibrationManager.INSTANCE.lookupCached( ServiceEnvironment.getDeviceName(), "pc:tl_wn722n" ) == null )
				{
					logger.warn( "no calibration for map device: pc:tl_wn722n" );
					// The callback may run on another thread, so it takes the tracker's lock, as
					// the update methods do, before broadcasting and clearing calibrated.
					synchronized( LocationTracker.this )
					{
						Message message = LocationTracker.createCalibrationErrorMessage();
						LocationTracker.this.broadcast( message );
						LocationTracker.this.calibrated = false;
					}
				}
			}

			// A failed retrieval is only logged; calibrated keeps its value.
			@Override
			public void onFailure( Throwable t )
			{
				logger.warn( "Could no retrieve calibration data: " + t.getMessage(), t );
			}
		} );
	}

	/**
	 * The first call only starts the request timer and returns. Later calls vote on the floor,
	 * filter the point by zones, then broadcast the result when the throttle allows and it differs
	 * from the previous coordinate. Integer.MAX_VALUE in x and y means an unknown position on a
	 * known floor; in all three fields it means the floor is not settled.
	 */
	public synchronized void updatePosition( final Coordinate p, int accuracy )
	{
		if( this.started == false )
		{
			this.started = true;
			this.lastRequestTime = System.currentTimeMillis();
			return;
		}
		Coordinate c;
		int newFloor = p.z;
		if( this.lastFloor == Integer.MIN_VALUE )
		{
			lastFloor = newFloor;
		}
		else
		{
			// Worked example with lastFloor 2 while floor 3 keeps arriving: at votes 1 to 4 the
			// call returns silently, at 5 to 9 an all-unknown coordinate is produced, and at 10
			// lastFloor becomes 3 and votes reset to 5. Later floor-3 readings count down through
			// 4, 3, 2 and 1, returning each time, and are reported normally from 0 on.
			if( lastFloor != newFloor )
			{
				floorVotes++;
			}
			else
			{
				floorVotes--;
			}
			// An agreeing reading at zero would reach -1; this puts it back to 0, so agreement
			// cannot build up credit against later changes.
			if( floorVotes < 0 )
				floorVotes++;
			// After a switch, newFloor keeps p.z, which now equals lastFloor, so the position is
			// reported at once.
			if( floorVotes == maxFloorVotes )
			{
				this.lastFloor = newFloor;
				floorVotes = maxFloorVotes / 2;
			}
			else if( floorVotes >= maxFloorVotes / 2 )
			{
				newFloor = Integer.MAX_VALUE;
			}
			else if( floorVotes == 0 )
			{
				newFloor = p.z;
			}
			else
			{
				// Votes 1 to 4 leave lastCoordinate and all broadcasts untouched.
				return;
			}
		}
		if( newFloor != Integer.MAX_VALUE )
		{
			int newX = p.x;
			int newY = p.y;
			// p.z is passed as it is to getFloors().get(), both to set the current floor and to
			// read the id that the zone checks compare against.
			this.buildingCache.setCurrentFloor( this.buildingCache.getBuilding().getFloors().get( newFloor ) );
			long newFloorId = this.buildingCache.getBuilding().getFloors().get( newFloor ).getId();
			// the position is discarded inside a primary zone or outside a secondary zone of this floor
			boolean discarded = false;
			// Only zones on the accepted floor count; their map points, in stored order, form the
			// polygon that is tested.
			for( Zone z : buildingCache.getZones() )
			{
				if( !z.getFloor().getId().equals( newFloorId ) )
					continue;
				int[] zx = new int[z.getZonePoints().size()];
				int[] zy = new int[z.getZonePoints().size()];
				int j = 0;
				for( ZonePoint zp : z.getZonePoints() )
				{
					zx[j] = zp.getMapPoint().getX();
					zy[j] = zp.getMapPoint().getY();
					j++;
				}
				PolygonTester pt = new PolygonTester( zx, zy, zx.length );
				if( pt.contains( p.x, p.y ) )
				{
					discarded = true;
					break;
				}
			}
			// Checked only if no primary zone matched. A point is kept only if it lies inside
			// every secondary zone of the floor, so a floor with no secondary zones keeps every
			// point that is outside its primary zones.
			if( !discarded )
				for( Zone z : buildingCache.getSecondaryZones() )
				{
					if( !z.getFloor().getId().equals( newFloorId ) )
						continue;
					int[] zx = new int[z.getZonePoints().size()];
					int[] zy = new int[z.getZonePoints().size()];
					int j = 0;
					for( ZonePoint zp : z.getZonePoints() )
					{
						zx[j] = zp.getMapPoint().getX();
						zy[j] = zp.getMapPoint().getY();
						j++;
					}
					PolygonTester pt = new PolygonTester( zx, zy, zx.length );
					if( !pt.contains( p.x, p.y ) )
					{
						discarded = true;
						break;
					}
				}

			// A discarded point keeps its floor, so a floor change can still be broadcast with an
			// unknown position.
			if( discarded )
			{
				newX = Integer.MAX_VALUE;
				newY = Integer.MAX_VALUE;
			}
			c = new Coordinate( newX, newY, newFloor );
		}
		else
		{
			c = new Coordinate( Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE );
		}

		// Throttled calls skip all broadcasts and server pushes but still replace lastCoordinate
		// below.
		if( this.lastCoordinate == null || this.lastLocatedTime + LocationTracker.minUpdateIntervalMs < System.currentTimeMillis() )
		{
			if( c.x != Integer.MAX_VALUE && c.y != Integer.MAX_VALUE && c.z != Integer.MAX_VALUE )
			{
				this.lastLocatedTime = System.currentTimeMillis();
			}

			// An unsettled floor is sent as Integer.MAX_VALUE in the floor-changed message.
			if( this.lastCoordinate == null || this.lastCoordinate.z != c.z )
			{
				Message message = LocationTracker.createFloorChangedMessage( c );
				this.broadcast( message );
			}
			if( this.lastCoordinate == null || this.lastCoordinate.x != c.x || this.lastCoordinate.y != c.y )
			{
				Message message = LocationTracker.createPositionMessage( c, accuracy );
				this.broadcast( message );

				if( c.x != Integer.MAX_VALUE && c.y != Integer.MAX_VALUE && c.z != Integer.MAX_VALUE )
				{
					// No server push is made for a building whose id is 1.
					if( this.buildingCache.getBuilding().getId() != 1 )
					{
						// Example with the default 5000 ms: after a push at t=10000, the next one
						// waits until t passes 15000, even if several position broadcasts happen
						// in between.
						if( this.lastRequestTime < System.currentTimeMillis() - minRequestIntervalMs )
						{
							this.lastRequestTime = System.currentTimeMillis();
							// One request per connected session, each carrying that session's auth
							// headers and all carrying the same coordinate.
							for( final ClientSession session : Worker.clients.values() )
							{
								Mobile mobile = new Mobile();
								mobile.setX( c.x );
								mobile.setY( c.y );
								mobile.setLevel( c.z );
								mobile.setBuilding( this.buildingCache.getBuilding() );
								mobile.setAccuracy( accuracy );
								// Worker.userName is used unless it is null or empty, in which
								// case the device name is used.
								mobile.setName( com.google.common.base.Strings.isNullOrEmpty( Worker.userName ) ? ServiceEnvironment.getDeviceName() : Worker.userName );
								mobile.setLastUpdated( new Date() );

								BatchableRequest request = new BatchableRequest();
								request.setWrappable( true );
								request.setEndpoint( "mobiles/positions" );
								request.setMethod( BatchableRequest.RequestMethod.PUT );
								request.setData( mobile );
								request.addHeader( "Character-Encoding", "UTF-8" );
								request.addHeader( "Content-Type", "application/x-com.norlavik.mobile+json" );

								Worker.batchPusher.addAuthHeaders( session, request );

								Worker.batchPusher.enqueueAsync( request );
							}

						}
					}
				}
			}
		}

		// Replaced on every call that gets past the voting, throttled or not, so the change checks
		// above compare against the last computed coordinate, not the last broadcast one.
		this.lastCoordinate = c;
	}

	/**
	 * Sends a copied list only when the new collection differs by equals from the stored one; the
	 * first call after a building load always sends. The caller's own collection is stored, so if
	 * the caller changes it later, the next comparison sees those changes.
	 */
	public synchronized void updateCandidates( Collection<Coordinate> results )
	{
		if( this.candidates == null || !this.candidates.equals( results ) )
		{
			Bundle b = new Bundle();
			b.putSerializable( "candidates", new ArrayList<Coordinate>( results ) );
			Message message = Message.obtain( null, ClientMessage.CLIENT_DEBUG.ordinal() );
			message.setData( b );
			this.broadcast( message );
		}
		this.candidates = results;
	}

	private volatile float orientation;

	/**
	 * Unlike positions, every orientation reading is broadcast, with no throttling and no change
	 * check.
	 */
	public synchronized void updateOrientation( float degrees )
	{
		this.orientation = degrees;
		{
			Bundle b = new Bundle();
			b.putFloat( "orientation", this.orientation );
			Message message = Message.obtain( null, ClientMessage.CLIENT_ORIENTATION_UPDATE.ordinal() );
			message.setData( b );

			this.broadcast( message );
		}
	}

	/**
	 * Message codes are ClientMessage ordinals, so reordering that enum changes the codes that
	 * clients receive; the bundle keys built here must match what clients read.
	 */
	static Message createPositionMessage( Coordinate c, int accuracy )
	{
		Message message = Message.obtain( null, ClientMessage.CLIENT_POSITION_UPDATE.ordinal() );
		Bundle b = new Bundle();
		b.putSerializable( "coordinate", c );
		b.putInt( "accuracy", accuracy );
		message.setData( b );
		return message;
	}

	static Message createFloorChangedMessage( Coordinate c )
	{
		Message message = Message.obtain( null, ClientMessage.CLIENT_CHANGED_FLOOR.ordinal() );
		Bundle b = new Bundle();
		// The name is always the literal text floor; only the number varies.
		b.putInt( "number", c.z );
		b.putString( "name", "floor" );
		message.setData( b );
		return message;
	}

	static Message createEnteredBuildingMessage( BuildingCache cache )
	{
		Message message = Message.obtain( null, ClientMessage.CLIENT_ENTERED_BUILDING.ordinal() );
		Bundle b = new Bundle();

		// Clients get the building model together with its map file and cache folder as one
		// Parcelable.
		b.putParcelable( "building", new Building( cache.getBuilding(), cache.getMapFile(), cache.getCacheDir() ) );

		message.setData( b );

		return message;
	}

	static Message createLoadingBuildingMessage()
	{
		Message message = Message.obtain( null, ClientMessage.CLIENT_LOADING_BUILDING.ordinal() );
		return message;
	}

	static Message createCalibrationErrorMessage()
	{
		IndoorsException exception = new IndoorsException( ErrorCode.LOCATING_DEVICE_NOT_CALIBRATED );
		Message message = Message.obtain( null, ClientMessage.CLIENT_ERROR.ordinal() );
		Bundle bundle = new Bundle();
		bundle.putSerializable( "error", exception );
		message.setData( bundle );
		return message;
	}

	/**
	 * Only sessions with the Localization feature are reached, and each of their listeners gets a
	 * copy of the message.
	 */
	private void broadcast( Message message )
	{
		for( Messenger clientMessenger : Worker.clients.keySet() )
		{
			ClientSession session = Worker.clients.get( clientMessenger );
			if( !session.getFeatures().contains( FeatureEnum.Localization ) )
				continue;
			for( Messenger m : session.locationListeners )
			{
				this.sendOrDrop( m, message );
			}
		}
	}

	/**
	 * Package-private. A failed send removes that messenger from both listener lists of every
	 * session, not only from the session being broadcast to.
	 */
	void sendOrDrop( Messenger messenger, Message message )
	{
		try
		{
			// each listener gets a copy: a Message can be queued only once in this process
			messenger.send( Message.obtain( message ) );
		}
		catch( RemoteException e )
		{
			// if RemoteException occurs, the client is dead!
			logger.warn( "dead messenger " + messenger );
			for( ClientSession session : Worker.clients.values() )
			{
				if( session.locationListeners.contains( messenger ) )
					session.locationListeners.remove( messenger );
				if( session.dummyListeners.contains( messenger ) )
					session.dummyListeners.remove( messenger );
			}
		}
	}

}
