/*
 * Connects an app to the SDK's background service and talks to it only through Android Messenger
 * messages. bindToService binds an explicit intent; once the system connects,
 * LocalServiceConnection wraps the binder in serviceMessenger and sends a register request
 * carrying the license key. The service answers through the shared MainListenerHandler, which sets
 * the authenticated flag and calls connected(). Every request passes through sendMessage, which
 * enforces bound, connected and authenticated in that order. Methods that expect an answer make a
 * one-off main-looper Handler as replyTo, and each location listener gets its own Messenger kept
 * in listenerMessengers.
 */
package com.norlavik.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.common.base.Preconditions;
import com.norlavik.library.callbacks.DebugInfoCallback;
import com.norlavik.library.callbacks.ImportedBuildingCallback;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.callbacks.LoadingBuildingCallback;
import com.norlavik.library.callbacks.OnlineBuildingCallback;
import com.norlavik.library.callbacks.RoutingCallback;
import com.norlavik.library.callbacks.ZoneCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.DebugInfo;
import com.norlavik.library.model.Zone;
import com.norlavik.service.ClientMessage;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use Indoors objects to bind the Indoors SDK to the Android Activity.
 * You must not instantiate Indoors directly.
 * Use {@link IndoorsFactory} to get instances.
 *
 * @see IndoorsFactory
 * @see IndoorsLocationListener
 */
public class Indoors {
    /**
     * Key of the boolean extra that bindToService puts on the bind intent.
     */
    public static final String EXTRA_DEBUG = "debug";
    /**
     * The anonymous Object's enclosing class is Indoors, so the logger is named after this class
     * without writing the class literal.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    private final Context context;
    /**
     * The no-argument Handler constructor attaches to the looper of the constructing thread, so an
     * Indoors must be built on a thread that has a looper; the handler's assertion expects the
     * main thread.
     */
    private final MainListenerHandler handler = new MainListenerHandler();
    /**
     * This messenger is used by the service to reply.
     * base messenger for main client <-> service com
     */
    final private Messenger clientMessenger = new Messenger(handler);
    /**
     * These messengers are used to deliver the location from service to client.
     */
    final private Map<IndoorsLocationAdapter, Messenger> listenerMessengers = new HashMap<>();
    /**
     * Told by MainListenerHandler when registration succeeds (connected) or an error with an error
     * code arrives (onError).
     */
    private final IndoorsServiceCallback serviceCallback;
    /**
     * Null until onServiceConnected runs; sendMessage and getTileRequester refuse to work while it
     * is null.
     */
    private Messenger serviceMessenger;
    /**
     * Read in onServiceConnected, so only the key held when the connection arrives is sent to the
     * service.
     */
    private String licenseKey;
    /**
     * Holds the return value of bindService; cleared in unbindFromService.
     */
    private boolean bound;
    /**
     * Set to true only by the CLIENT_REGISTERED reply; until then sendMessage passes nothing but
     * register and unregister.
     */
    private boolean authenticated;
    /**
     * Kept so that unbindService receives the same connection object that was handed to
     * bindService.
     */
    private ServiceConnection serviceConnection;

    /**
     * Only stores its arguments; nothing is bound until bindToService is called.
     */
    Indoors(Context context, IndoorsServiceCallback serviceCallback) {
        this.context = context;
        this.serviceCallback = serviceCallback;
    }

    /**
     * Sends a message to the SDK's service.
     *
     * @param msg message for the service
     */
    private void sendMessage(Message msg) {
        // Checks run from coarse to fine. Example: right after bindToService, bound is true but
        // serviceMessenger is still null, so the second exception is thrown until
        // onServiceConnected runs.
        if (!bound)
            throw new IllegalStateException("not bound to service, call doBindService first");
        if (serviceMessenger == null)
            throw new IllegalStateException("no connected to service, wait for onServiceConnected");
        // Register and unregister are exempt because register is the request that leads to
        // authentication, and unregister must work whatever the auth state.
        if (!authenticated && msg.what != ClientMessage.SERVICE_REGISTER_CLIENT.ordinal() && msg.what != ClientMessage.SERVICE_UNREGISTER_CLIENT.ordinal())
            throw new IllegalStateException("not authenticated"+msg.what+" "+ClientMessage.SERVICE_REGISTER_CLIENT.ordinal());

        // Message.getData creates an empty Bundle when none is set, so every message carries the
        // main messenger. The service can therefore reach the main handler even when replyTo
        // points at a one-off handler.
        msg.getData().putParcelable("mainListener", clientMessenger);
        // Per-request handlers set replyTo before calling here; only messages without one get
        // replies routed to the main handler.
        if (msg.replyTo == null)
            msg.replyTo = clientMessenger;
        // A RemoteException is only logged: the caller gets no exception, and a callback waiting
        // on a reply is never called.
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            logger.error("Could not send Command " + msg.what + ". Indoors connection broken.");
        }
    }

    /**
     * Binds the SDK to the current Activity.
     *
     * @param licenseKey license key sent to the service when registering the client
     * @param debug      passed to the service as {@link #EXTRA_DEBUG}
     */
    void bindToService(String licenseKey, boolean debug) {
        // Stored before the bound check, so a repeated call replaces the key, but the key only
        // takes effect at the next onServiceConnected.
        this.licenseKey = licenseKey;
        // A second call neither binds again nor applies the new debug flag.
        if (bound) {
            logger.debug("already bound to indoors service");
            return;
        }
        // Explicit intent aimed at the Worker service class; the debug flag travels as an intent
        // extra.
        final Intent i = new Intent(context, Worker.class);
        i.putExtra(EXTRA_DEBUG, debug);
        serviceConnection = new LocalServiceConnection();
        // With BIND_AUTO_CREATE the service is created if it is not running. bindService returns
        // false when the service cannot be bound, for example when it is not declared in the
        // manifest; bound then stays false and the exception lists the manifest entries used.
        bound = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound)
            throw new IllegalStateException("Could not bind to Service. Please check if your AndroidManifest.xml is missing the following entries: " +
                    "<service" +
                    "android:name=\"com.norlavik.service.Worker\"" +
                    "android:process=\":remote\" >" +
                    "</service>" +
                    "<service" +
                    "android:name=\"com.norlavik.service.rest.batch.RestBatchService\">" +
                    "</service>" +
                    "<receiver" +
                    "android:name=\"com.norlavik.service.rest.batch.ConnectivityReceiver\"" +
                    "android:enabled=\"false\" >" +
                    "<intent-filter>" +
                    "<action android:name=\"android.net.conn.CONNECTIVITY_CHANGE\" />" +
                    "</intent-filter>" +
                    "</receiver>");
    }

    /**
     * Unbinds the SDK from the current Activity.
     */
    void unbindFromService() {
        // Only a bind made through bindToService leaves a connection to release.
        if (context != null && serviceConnection != null) {
            // The unregister message is sent before bound and authenticated are cleared, because
            // sendMessage rejects every message once bound is false.
            if (serviceMessenger != null) {
                sendMessage(Message.obtain(null, ClientMessage.SERVICE_UNREGISTER_CLIENT.ordinal()));
                logger.debug("unregister client");
            }
            context.unbindService(serviceConnection);
        }
        // Both flags are reset even when nothing was bound, so a later bindToService starts from a
        // clean state.
        authenticated = false;
        bound = false;
    }

    boolean isBound() {
        return bound;
    }

    /**
     * Registers a new {@link IndoorsLocationListener} which will be notified with location updates.
     *
     * @param l listener to register
     */
    public void registerLocationListener(IndoorsLocationListener l) {
        IndoorsLocationAdapter ila;
        // An adapter passed in directly is itself the map key. A plain listener gets a new wrapper
        // unless an existing adapter already wraps the same object (identity comparison).
        if (l instanceof IndoorsLocationAdapter) {
            ila = (IndoorsLocationAdapter) l;
        } else {
            ila = new IndoorsLocationAdapter(l);
            // a plain listener registered before is found through the adapter that wraps it
            for (IndoorsLocationAdapter cur : listenerMessengers.keySet()) {
                if (cur.getListener() == l) {
                    ila = cur;
                    break;
                }
            }
        }

        // The Messenger around the adapter's locationHandler is what the service uses to push
        // locations straight to this listener. It is put into the map only after sendMessage
        // returns, so if sendMessage throws (for example before authentication) the listener is
        // not recorded.
        if (!listenerMessengers.containsKey(ila)) {
            Messenger messenger = new Messenger(ila.locationHandler);

            Bundle data = new Bundle();
            data.putParcelable("listener", messenger);
            Message m = Message.obtain(null, ClientMessage.SERVICE_REGISTER_LOCATION_LISTENER.ordinal());
            m.setData(data);
            sendMessage(m);

            listenerMessengers.put(ila, messenger);
            logger.debug("location listener registered: " + ila + " num: " + listenerMessengers.size() + " ");
        } else {
            // A duplicate registration is only logged; the service is not asked again.
            logger.debug("location listener already registered " + ila);
        }
    }

    /**
     * Unregisters a {@link IndoorsLocationListener}.
     *
     * @param l listener to remove
     */
    public void removeLocationListener(IndoorsLocationListener l) {
        // An unknown plain listener leaves ila null. The map never holds a null key (register
        // always stores an adapter), so in that case the method does nothing.
        IndoorsLocationAdapter ila = null;
        if (l instanceof IndoorsLocationAdapter) {
            ila = (IndoorsLocationAdapter) l;
        } else {
            // Same identity lookup as in registerLocationListener, so the adapter created there is
            // found from the plain listener.
            Iterator<IndoorsLocationAdapter> it = listenerMessengers.keySet().iterator();
            while (it.hasNext()) {
                IndoorsLocationAdapter cur = it.next();
                if (cur.getListener() == l) {
                    ila = cur;
                    break;
                }
            }
        }
        if (listenerMessengers.containsKey(ila)) {
            final Messenger messenger = listenerMessengers.get(ila);
            // The entry is removed before sending, so the client stops tracking the listener even
            // if sendMessage throws. The service receives the same Messenger object that was
            // registered.
            listenerMessengers.remove(ila);

            final Bundle data = new Bundle();
            data.putParcelable("listener", messenger);
            final Message m = Message.obtain(null, ClientMessage.SERVICE_UNREGISTER_LOCATION_LISTENER.ordinal());
            m.setData(data);
            sendMessage(m);
            logger.debug("location listener removed: " + l + " num: " + listenerMessengers.size());
        }
    }

    /**
     * Adds a directory that contains map data to the SDK's database.
     *
     * @param dir directory containing map data
     */
    public void addMapDirectory(File dir) {
        Bundle data = new Bundle();
        // File is Serializable, so the directory object itself goes into the Bundle; the "default"
        // flag is always true.
        data.putSerializable("directory", dir);
        data.putBoolean("default", true);
        final Message m = Message.obtain(null, ClientMessage.SERVICE_ADD_MAP_DIRECTORY.ordinal());
        m.setData(data);
        sendMessage(m);
    }

    public void sendRandomValues(Bundle data) {
        final Message m = Message.obtain(null, ClientMessage.SERVICE_SEND_RANDOM_VALUE.ordinal());
        // The caller's Bundle becomes the message data, so sendMessage adds the "mainListener"
        // entry to that same Bundle.
        m.setData(data);
        sendMessage(m);
    }

    /**
     * Sets a username.
     *
     * @param userName user name
     */
    public void setUsername(String userName) {
        Bundle data = new Bundle();
        data.putString("username", userName);
        Message m = Message.obtain(null, ClientMessage.SERVICE_USER_NAME.ordinal());
        m.setData(data);
        sendMessage(m);
    }

    /**
     * Provides a locally known building as a hint for the SDK's localization.
     *
     * @param building            The building in which the user should be located.
     * @param localizationParams parameter object to give the localization some hints
     */
    public void setLocatedBuilding(Building building, LocalizationParameters localizationParams) {
        // Guava's checkNotNull throws NullPointerException with the given text. The building must
        // already carry a local map file, because only its absolute path is sent, not the building
        // object.
        Preconditions.checkNotNull(building, "building must not be null");
        Preconditions.checkNotNull(building.getIndoorsMapFile(), "map file must not be null, user #getImportedBuildings or #getBuilding");

        final Bundle bundle = new Bundle();
        bundle.putString("indoorsMapFile", building.getIndoorsMapFile().getAbsolutePath());
        // localizationParams is not null-checked here; null is simply stored in the Bundle.
        bundle.putParcelable("localizationParams", localizationParams);
        final Message m = Message.obtain(null, ClientMessage.SERVICE_SET_LOCATED_MAP.ordinal());
        m.setData(bundle);
        sendMessage(m);
        logger.debug("hint map " + building.getIndoorsMapFile().getAbsolutePath());
    }

    /**
     * Switches the localization to evaluation mode.
     *
     * @param evaluationParameter parameters for the evaluation mode
     */
    public void enableEvaluationMode(EvaluationParameters evaluationParameter) {
        Preconditions.checkNotNull(evaluationParameter, "evaluationParameters must not be null");

        final Bundle data = new Bundle();
        // The service reads these parameters under the key "dummyParameters".
        data.putParcelable("dummyParameters", evaluationParameter);
        final Message m = Message.obtain(null, ClientMessage.SERVICE_EVALUATION_ON.ordinal());
        m.setData(data);
        sendMessage(m);
    }

    /**
     * Switches the evaluation mode off.
     */
    public void disableEvaluationMode() {
        sendMessage(Message.obtain(null, ClientMessage.SERVICE_EVALUATION_OFF.ordinal()));
    }

    /**
     * Requests debug information from the service.
     *
     * @param callback receives the debug information
     */
    public void getDebugInfo(final DebugInfoCallback callback) {
        // Answers come to this one-off handler on the main looper, not to the main handler,
        // because replyTo is set before sendMessage. Only CLIENT_GET_DEBUGINFO is accepted; any
        // other code, CLIENT_ERROR included, throws IndoorsException on the main thread.
        Handler.Callback hCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_GET_DEBUGINFO) {
                    final Bundle data = msg.getData();
                    // The Bundle needs the class loader of the Parcelable type before
                    // getParcelable can rebuild a DebugInfo sent from the service.
                    data.setClassLoader(DebugInfo.class.getClassLoader());
                    DebugInfo debugInfo = data.getParcelable("debugInfo");
                    callback.setDebugInfo(debugInfo);
                    return true;
                } else {
                    throw new IndoorsException("getDebugInfo: unknown msg code");
                }
            }
        };
        Handler h = new Handler(Looper.getMainLooper(), hCallback);
        Message m = Message.obtain(null, ClientMessage.SERVICE_GET_DEBUGINFO.ordinal());
        m.replyTo = new Messenger(h);
        m.setData(new Bundle());
        sendMessage(m);
    }

    public void startDirectNet() {
        sendMessage(Message.obtain(null, ClientMessage.SERVICE_START_DIRECTNET.ordinal()));
    }

    public void stopDirectNet() {
        sendMessage(Message.obtain(null, ClientMessage.SERVICE_STOP_DIRECTNET.ordinal()));
    }

    /**
     * Use a {@link TileRequester} to download map tiles in batches.
     *
     * @param callback receives the tile request results
     * @return tile requester for downloading map tiles
     */
    public TileRequester getTileRequester(TileRequester.TileRequestCallback callback) {
        // Only the connection is checked here, not bound or authenticated. Both messengers go to
        // TileRequester through a static setter before the requester is built, so tile traffic
        // goes straight to the service.
        if (serviceMessenger != null) {
            TileRequester.setMessengers(serviceMessenger, clientMessenger);
            return new TileRequester(callback);
        } else {
            throw new IllegalStateException("you have to wait until connected to service");
        }
    }

    /**
     * Use this method to load a Building (ie. indoor map).
     *
     * @param building building to load
     * @param callback receives the loading progress, the loaded building or an error
     */
    public void getBuilding(final Building building, final LoadingBuildingCallback callback) {
        Handler.Callback hCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Each CLIENT_GET_BUILDING reply reports its progress (getInt gives 0 when the key
                // is absent). Only a reply that also carries a "building" parcel calls
                // buildingLoaded, so a reply may report progress alone.
                if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_GET_BUILDING) {
                    final Bundle data = msg.getData();
                    data.setClassLoader(Building.class.getClassLoader());
                    int progress = data.getInt("progress");
                    callback.loadingBuilding(progress);
                    Building building = data.getParcelable("building");
                    if (building != null)
                        callback.buildingLoaded(building);
                } else if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_ERROR) {
                    // The service sends errors as a serialized IndoorsException under "error"; the
                    // cast assumes that type.
                    callback.onError((IndoorsException) msg.getData().getSerializable("error"));
                } else {
                    throw new IndoorsException("getBuilding: unknown msg code");
                }
                return true;
            }
        };
        Handler h = new Handler(Looper.getMainLooper(), hCallback);
        Message m = Message.obtain(null, ClientMessage.SERVICE_GET_BUILDING.ordinal());
        m.replyTo = new Messenger(h);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("building", building);
        m.setData(bundle);
        sendMessage(m);
    }

    /**
     * Returns a list of all known online buildings.
     *
     * @param callback receives the buildings, or an empty list on error
     */
    public void getOnlineBuildings(final OnlineBuildingCallback callback) {
        Handler.Callback hCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_GET_ONLINE_BUILDINGS) {
                    final Bundle data = msg.getData();
                    data.setClassLoader(Building.class.getClassLoader());
                    ArrayList<Building> onlineBuildings = data.getParcelableArrayList("buildings");
                    callback.setOnlineBuildings(onlineBuildings);
                } else if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_ERROR) {
                    // On error the callback gets an empty list, so it cannot tell a failure from
                    // having no online buildings.
                    ArrayList<Building> emptyList = new ArrayList<>();
                    callback.setOnlineBuildings(emptyList);
                } else {
                    throw new IndoorsException("getOnlineBuildings: unknown msg code");
                }
                return true;
            }
        };

        Handler h = new Handler(Looper.getMainLooper(), hCallback);
        Message m = Message.obtain(null, ClientMessage.SERVICE_GET_ONLINE_BUILDINGS.ordinal());
        m.replyTo = new Messenger(h);
        sendMessage(m);
    }

    /**
     * Returns a list of all buildings which are currently available through local files.
     *
     * @param callback receives the imported buildings
     */
    public void getImportedBuildings(final ImportedBuildingCallback callback) {
        Handler.Callback hCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only the success code is accepted; a CLIENT_ERROR reply reaches the else branch
                // and throws.
                if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_GET_IMPORTED_BUILDINGS) {
                    final Bundle data = msg.getData();
                    data.setClassLoader(Building.class.getClassLoader());
                    ArrayList<Building> importedBuildings = data.getParcelableArrayList("buildings");
                    callback.setImportedBuildings(importedBuildings);
                    return true;
                } else {
                    throw new IndoorsException("getImportedBuildings: unknown msg code");
                }
            }
        };
        Handler h = new Handler(Looper.getMainLooper(), hCallback);
        Message m = Message.obtain(null, ClientMessage.SERVICE_GET_IMPORTED_BUILDINGS.ordinal());
        m.replyTo = new Messenger(h);
        sendMessage(m);
    }

    /**
     * Calculates a route between two {@link Coordinate}s inside a building.
     *
     * @param start       start of the route
     * @param destination end of the route
     * @param callback    receives the route or an error
     */
    public void getRouteAToB(Coordinate start, Coordinate destination, final RoutingCallback callback) {
        Handler.Callback hCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_ROUTING_SOLUTION) {
                    final Bundle bundle = msg.getData();
                    ArrayList<Coordinate> route = new ArrayList<>();
                    // The route is rebuilt from three parallel int arrays, element i of each
                    // forming point i, with the length taken from xs. Example: xs {1,4}, ys {2,5},
                    // zs {0,0} gives the route (1,2,0) then (4,5,0).
                    for (int i = 0; i < bundle.getIntArray("xs").length; i++) {
                        route.add(new Coordinate(bundle.getIntArray("xs")[i], bundle.getIntArray("ys")[i], bundle.getIntArray("zs")[i]));
                    }
                    callback.setRoute(route);
                } else if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_ERROR) {
                    callback.onError((IndoorsException) msg.getData().getSerializable("error"));
                } else {
                    throw new IndoorsException("getRouteAToB: unknown msg code");
                }
                return true;
            }
        };

        Handler h = new Handler(Looper.getMainLooper(), hCallback);
        Message m = Message.obtain(null, ClientMessage.SERVICE_ROUTING_A_TO_B.ordinal());
        m.replyTo = new Messenger(h);
        final Bundle bundle = new Bundle();
        // Coordinates are flattened into six int entries rather than sent as objects; the service
        // reads them back under these keys.
        bundle.putInt("startX", start.x);
        bundle.putInt("startY", start.y);
        bundle.putInt("startZ", start.z);
        bundle.putInt("endX", destination.x);
        bundle.putInt("endY", destination.y);
        bundle.putInt("endZ", destination.z);
        m.setData(bundle);
        sendMessage(m);
    }


    /**
     * Returns a list of all {@link Zone}s in the given building.
     *
     * @param building building whose zones are requested
     * @param callback receives the zones, or an empty list on error
     */
    public void getZones(Building building, final ZoneCallback callback) {
        Handler.Callback hCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_GET_ZONES) {
                    final Bundle data = msg.getData();
                    data.setClassLoader(Zone.class.getClassLoader());
                    ArrayList<Zone> zones = data.getParcelableArrayList("zones");
                    callback.setZones(zones);
                } else if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_ERROR) {
                    // As with online buildings, an error is turned into an empty zone list instead
                    // of being passed on.
                    ArrayList<Zone> emptyList = new ArrayList<>();
                    callback.setZones(emptyList);
                } else {
                    throw new IndoorsException("getZones: unknown msg code");
                }
                return true;
            }
        };

        Handler h = new Handler(Looper.getMainLooper(), hCallback);
        Message m = Message.obtain(null, ClientMessage.SERVICE_GET_ZONES.ordinal());
        m.replyTo = new Messenger(h);
        final Bundle bundle = new Bundle();
        // The building is not null-checked here; a building without a map file throws
        // NullPointerException before anything is sent. The path goes under the key "idmFile".
        bundle.putString("idmFile", building.getIndoorsMapFile().getAbsolutePath());
        m.setData(bundle);
        sendMessage(m);
    }

    /**
     * Returns a list of the debug {@link Zone}s in the given building.
     *
     * @param building building whose debug zones are requested
     * @param callback receives the zones, or an empty list on error
     */
    public void getDebugZones(Building building, final ZoneCallback callback) {
        Handler.Callback hCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Same flow as getZones, but for the debug-zone request and reply codes; the
                // result still goes to setZones.
                if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_GET_DEBUG_ZONES) {
                    final Bundle data = msg.getData();
                    data.setClassLoader(Zone.class.getClassLoader());
                    ArrayList<Zone> zones = data.getParcelableArrayList("zones");
                    callback.setZones(zones);
                } else if (ClientMessage.values()[msg.what] == ClientMessage.CLIENT_ERROR) {
                    ArrayList<Zone> emptyList = new ArrayList<>();
                    callback.setZones(emptyList);
                } else {
                    throw new IndoorsException("getZones: unknown msg code");
                }
                return true;
            }
        };

        Handler h = new Handler(Looper.getMainLooper(), hCallback);
        Message m = Message.obtain(null, ClientMessage.SERVICE_GET_DEBUG_ZONES.ordinal());
        m.replyTo = new Messenger(h);
        final Bundle bundle = new Bundle();
        bundle.putString("idmFile", building.getIndoorsMapFile().getAbsolutePath());
        m.setData(bundle);
        sendMessage(m);
    }

    /**
     * Locates a Cloud map.
     *
     * @param buildingId           The id of the building
     * @param localizationParams The location parameters
     */
    public void setLocatedCloudBuilding(long buildingId, LocalizationParameters localizationParams) {
        // The building is identified by its id rather than a local map file path, so no map file
        // is needed; localizationParams is not null-checked.
        Message m = Message.obtain(null, ClientMessage.SERVICE_LOCATE_CLOUD_BUILDING.ordinal());
        Bundle bundle = new Bundle();
        bundle.putLong("buildingId", buildingId);
        bundle.putParcelable("localizationParams", localizationParams);
        m.setData(bundle);
        sendMessage(m);
    }

    /**
     * Static, so it holds no reference to an Indoors; it acts on whatever instance
     * IndoorsFactory.getInstance() returns when a message arrives.
     */
    private static class MainListenerHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // Java assert statements run only when assertions are enabled, so this thread check
            // may not run at all.
            assert Thread.currentThread() == Looper.getMainLooper().getThread() : "service callback must be called from main thread";
            final Bundle data = msg.getData();
            // Message codes are enum ordinals, so client and service must share the same
            // ClientMessage order; a what outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            switch (ClientMessage.values()[msg.what]) {
                case CLIENT_REGISTERED:
                    logger.debug("mainListener: CLIENT_REGISTERED");
                    // Setting the flag before connected() means the app may send any command from
                    // inside that callback.
                    IndoorsFactory.getInstance().authenticated = true;
                    IndoorsFactory.getInstance().serviceCallback.connected();
                    break;
                case CLIENT_ERROR:
                    final IndoorsException exception = (IndoorsException) data.getSerializable("error");
                    // An error with an error code is reported to the app and the factory instance
                    // is released. An error without one throws AssertionError, since this handler
                    // is meant only for errors that carry a code.
                    if (exception != null && exception.getErrorCode() != null) {
                        logger.debug("mainListener: CLIENT_ERROR " + exception.getErrorCode().getErrorMessage());
                        IndoorsFactory.getInstance().serviceCallback.onError(exception);
                        IndoorsFactory.releaseInstance();
                    } else {
                        if (exception != null)
                            exception.printStackTrace();
                        throw new AssertionError("do not use main listener for non auth errors");
                    }
                    break;
                default:
                    // Any other code goes to the base Handler, whose handleMessage does nothing.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * An inner class, so it writes serviceMessenger and reads licenseKey of the Indoors that bound
     * it.
     */
    private class LocalServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceMessenger must be set before sendMessage, which rejects messages while it is
            // null; the register request is exempt from the authentication check.
            serviceMessenger = new Messenger(service);
            logger.debug("onServiceConnected " + className.getClassName());

            Bundle data = new Bundle();
            data.putString("licenseKey", licenseKey);
            // No replyTo is set, so sendMessage uses clientMessenger and the CLIENT_REGISTERED
            // answer reaches MainListenerHandler.
            Message m = Message.obtain(null, ClientMessage.SERVICE_REGISTER_CLIENT.ordinal());
            m.setData(data);
            sendMessage(m);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only logged; serviceMessenger, bound and authenticated keep their values.
            logger.debug("onServiceDisconnected " + className.getClassName());
        }
    }
}
