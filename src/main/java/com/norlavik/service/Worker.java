/*
 * Runs a bound Android service that hands indoor building maps, map tiles, zones, routes and debug
 * data to client apps, and drives one shared locating pipeline for them. Every client request
 * arrives as a Message on one messenger and is handled serially by IncomingHandler on a dedicated
 * handler thread. Slow work, such as REST calls, calibration fetches and path finding, goes to the
 * shared executor or the REST client, and their callbacks reply to the request's replyTo
 * messenger. Client sessions, buildings already read from disk, the locator and the batch pusher
 * are static, so every bound client shares them. onCreate sets up this shared state, and onDestroy
 * stops it and closes whatever sessions are still registered.
 */
package com.norlavik.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bugsense.trace.BugSenseHandler;
import com.norlavik.directnet.DirectNet;
import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.model.DebugInfo;
import com.norlavik.library.model.TileKey;
import com.norlavik.events.LocatingController;
import com.norlavik.locating.calibration.CalibrationDiskStore;
import com.norlavik.locating.calibration.CalibrationManager;
import com.norlavik.locating.calibration.RestCalibrationFetcher;
import com.norlavik.model.Building;
import com.norlavik.model.FeatureEnum;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.WayPoint;
import com.norlavik.model.Zone;
import com.norlavik.path.PathTask;
import com.norlavik.wifi.WifiSource;
import com.norlavik.service.rest.DownloadedMap;
import com.norlavik.service.rest.MapDownloadRequest;
import com.norlavik.service.rest.OnlineBuildingsRequest;
import com.norlavik.service.rest.RestCallback;
import com.norlavik.service.rest.RestClient;
import com.norlavik.service.rest.batch.BatchCalibrationFetcher;
import com.norlavik.service.rest.batch.HttpBatchManager;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Worker extends Service {
    /**
     * The anonymous subclass's enclosing class is Worker, so the logger is named after Worker
     * without writing the class literal.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    public static final String tag = ServiceConstants.TAG;
    /**
     * Cached pool of daemon threads shared by calibration fetching and route calculation; daemon
     * threads do not keep the process alive, and the listening decorator returns ListenableFutures
     * so callbacks can be attached.
     */
    public static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("WorkerExecutor").setDaemon(true).build()));
    /**
     * Root on external storage under which downloaded maps are kept; online_maps below it holds
     * maps named by building id with the .idp extension.
     */
    public static final File dataDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norlavik.library");
    public static final File onlineMapsDir = new File(dataDir, "online_maps/");
    /**
     * Volatile so that executor threads and callbacks see the application context written in
     * onCreate; it stays null until the first onCreate.
     */
    private static volatile Context appContext;
    static final HandlerThread ipcThread;
    /**
     * Built in the static initializer, so IPC handling exists as soon as the class loads; onBind
     * hands out this messenger's binder, which routes every client message to IncomingHandler on
     * ipcThread.
     */
    static final Messenger incomingMessenger;
    static LocatingController positionEngine;
    /**
     * The shared locator; loading a building into it switches the building being located, and its
     * building cache is what routing uses when a client is not in dummy mode, and what debug zones
     * are read from.
     */
    public static LocationTracker locatorHandle;
    static ClientMessageHandler clientMessageHandler;
    /**
     * Registered client sessions keyed by the messenger the client gave as replyTo when it
     * registered; a session leaves this map on unregister, when a send to it fails, or in
     * onDestroy.
     */
    public static final ConcurrentHashMap<Messenger, ClientSession> clients = new ConcurrentHashMap<Messenger, ClientSession>();
    /**
     * Buildings parsed from map files in onlineMapsDir, keyed by file; filled at startup by
     * loadOfflineMaps and after each successful download, and used to decide whether a requested
     * map is already on disk.
     */
    static final HashMap<File, Building> loadedBuildings = new HashMap();
    public static RestClient restClient = new RestClient();
    /**
     * Created and started in onCreate and stopped in onDestroy; its push interval is reset
     * whenever a client sends localization parameters.
     */
    public static HttpBatchManager batchPusher;
    public static ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Written by the first client that gets authenticated and never reset here, so the calibration
     * fetch is submitted at most once per service process, apart from a race between two threads
     * that both see null.
     */
    public static volatile ListenableFuture<Void> calibrationFuture;
    public static PreferenceStore licenseStore;
    public static String userName;
    private WifiSource wifiSource;

    /**
     * Order matters: appContext and licenseStore must exist before the calibration disk store and
     * WifiSource, which take the store and getContext(), are created.
     */
    public void onCreate() {
        logger.debug("create " + this);
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        appContext = this.getApplicationContext();
        RestClient.setContext(this);
        // Licence expiry and features per key are cached in the private shared preferences file
        // "indoors.library" (mode 0), which lets a client register while offline if its cached
        // licence has not expired.
        licenseStore = new PreferenceStore(this.getSharedPreferences("indoors.library", 0));
        positionEngine = new LocatingController();
        locatorHandle = new LocationTracker();
        clientMessageHandler = new ClientMessageHandler();

        try {
            // Queues the offline-map scan on the IPC thread instead of running it here, so the
            // scan does not block onCreate on the main thread; clients can only send after
            // binding, so their messages are queued behind it.
            incomingMessenger.send(Message.obtain(null, ClientMessage.SERVICE_LOAD_OFFLINE_BUILDINGS.ordinal()));
        } catch (RemoteException e) {
            logger.error("something's fishy!", e);
            throw new RuntimeException(e);
        }

        // The calibration manager is a shared singleton, and it gets its REST fetcher, its disk
        // cache and its batch fetcher before any client can trigger fetchCalibrations through
        // authenticateClient.
        CalibrationManager.INSTANCE.setCalibrationFetcher(new RestCalibrationFetcher());
        CalibrationManager.INSTANCE.setDiskCache(new CalibrationDiskStore(licenseStore));
        CalibrationManager.INSTANCE.setBatchFetcher(new BatchCalibrationFetcher());
        batchPusher = new HttpBatchManager(this, restClient);
        batchPusher.start();
        wifiSource = new WifiSource(getContext());
        wifiSource.start();
    }

    /**
     * The "debug" extra of the binding intent switches logging detail; every binding returns the
     * same static messenger, so all clients talk to the one IncomingHandler.
     */
    public IBinder onBind(Intent intent) {
        logger.debug("bound");
        LogConfigurator.configureLogging(intent.getBooleanExtra("debug", false));
        return incomingMessenger.getBinder();
    }

    /**
     * Called once a client's licence is accepted, either from the cached expiry during
     * registration or from the auth callback; only the first call starts the background
     * calibration fetch for this device's name.
     */
    static void authenticateClient(ClientSession session) {
        logger.debug("AUTH: client registered " + session + ", num clients: " + clients.size());
        if (calibrationFuture == null) {
            calibrationFuture = executor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    CalibrationManager.INSTANCE.fetchCalibrations(ServiceEnvironment.getDeviceName(), null);
                    return null;
                }
            });
        }

    }

    /**
     * Progress replies reuse the CLIENT_GET_BUILDING code; the client gets values 0 to 100, and
     * only the final 100 message carries the parcelable building. A failed send is only printed,
     * and the session is kept.
     */
    private static void sendProgress(Messenger messenger, int progress, com.norlavik.library.model.Building building) {
        Message message = Message.obtain(null, ClientMessage.CLIENT_GET_BUILDING.ordinal());
        Bundle bundle = new Bundle();
        bundle.putInt("progress", progress);
        if (building != null) {
            bundle.putParcelable("building", building);
        }

        message.setData(bundle);

        try {
            messenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Brings the building to the client from a map archive already on disk, sending progress 81,
     * 85, 95 and then 100 with the building. The archive is unpacked into its cache directory only
     * when that directory does not exist yet, so later requests reuse the unpacked files.
     */
    private static void sendCachedBuilding(Messenger messenger, File mapFile) {
        SQLiteDatabase database = null;
        sendProgress(messenger, 81, null);
        File cacheDir = BuildingCache.cacheDirFor(mapFile);
        sendProgress(messenger, 85, null);
        // An existing cache directory is taken as already unpacked; if the directory cannot be
        // created, the method returns at 85 percent without any further reply.
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                return;
            }

            ZipUtils.unzip(mapFile, cacheDir);
        }

        sendProgress(messenger, 95, null);
        File databaseFile = new File(cacheDir, "indoors.db");

        try {
            // Opened read-only and without localized collators; the loader only reads from it.
            database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            Building building = IndoorDatabaseLoader.loadBuilding(database);
            // A database that opens but yields no building gets the same client error as an
            // SQLException, so the client sees one failure message either way.
            if (building == null) {
                sendError(messenger, new IndoorsException("can't open indoors.db"));
                return;
            }
            com.norlavik.library.model.Building clientBuilding = new com.norlavik.library.model.Building(building, mapFile, cacheDir);
            sendProgress(messenger, 100, clientBuilding);
        } catch (SQLException e) {
            logger.error("buildIdmCache: " + e.getMessage(), e);
            sendError(messenger, new IndoorsException("can't open indoors.db"));
        } finally {
            // Closed in finally so the handle is released on success, on a null building and on an
            // SQL failure alike.
            if(database != null) {
                database.close();
            }
        }
    }

    /**
     * Runs on the IPC thread at startup; each map file in onlineMapsDir that can be parsed is
     * added to loadedBuildings, files that give null are skipped, and a missing directory leaves
     * the map empty.
     */
    private static void loadOfflineMaps() {
        long startTime = System.currentTimeMillis();
        if (onlineMapsDir.exists()) {
            File[] mapFiles = IndoorDatabaseLoader.listMapFiles(onlineMapsDir);

            for (int index = 0; index < mapFiles.length; ++index) {
                File mapFile = mapFiles[index];
                Building building = IndoorDatabaseLoader.readBuildingFromArchive(mapFile);
                if (building != null) {
                    loadedBuildings.put(mapFile, building);
                }
            }
        }

        logger.debug("load cached online maps took: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Copies .idm and .idp files from the app's assets/maps folder into the session's assets
     * directory, then parses each copy into session.assetBuildings. Files are copied only when
     * missing or of a different size, so registering again reuses copies from before.
     */
    private static void loadAssetMaps(ClientSession session) {
        if (getContext() == null) {
            logger.warn("no context set to load assets maps");
        }

        long startTime = System.currentTimeMillis();

        String[] assetNames;
        try {
            assetNames = getContext().getAssets().list("maps");
        } catch (IOException e) {
            logger.debug("can't open assets/maps folder");
            return;
        }

        if (assetNames != null) {
            // Each session gets its own copy of the asset maps under its sessionDir, so the
            // map-file keys in assetBuildings differ between sessions.
            File assetsDir = new File(session.sessionDir, "assets/");
            if (!assetsDir.exists()) {
                assetsDir.mkdirs();
            }

            for (int index = 0; index < assetNames.length; ++index) {
                String assetName = assetNames[index];
                if (assetName.endsWith(".idm") || assetName.endsWith(".idp")) {
                    long size = 0L;
                    // One 10240-byte buffer per asset serves both the byte-counting fallback and
                    // the copy.
                    int bufferSize = 10240;
                    byte[] buffer = new byte[bufferSize];

                    try {
                        // The fast path takes the length from the asset's file descriptor; only
                        // when that throws does the code read the whole stream to count its bytes.
                        AssetFileDescriptor descriptor = getContext().getAssets().openFd("maps/" + assetName);
                        size = descriptor.getLength();
                        descriptor.close();
                    } catch (IOException fdException) {
                        logger.debug("ASSETS_MAPS can't get file size via fd for " + assetName + "(" + fdException.getMessage() + ")");

                        // compressed assets have no file descriptor, so count the bytes instead
                        try (InputStream sizeStream = getContext().getAssets().open("maps/" + assetName)) {
                            int read;
                            while ((read = sizeStream.read(buffer, 0, bufferSize)) != -1) {
                                size += read;
                            }
                        } catch (IOException readException) {
                            logger.debug("ASSETS_MAPS can't get file size at all, skipping " + assetName + " " + readException.getMessage());
                            continue;
                        }

                        // An asset that counts to zero bytes is skipped; a size from a descriptor
                        // is not checked this way.
                        if (size <= 0L) {
                            logger.debug("ASSETS_MAPS read " + size + " bytes from file " + assetName);
                            continue;
                        }
                    }

                    logger.debug("ASSETS_MAPS idm: " + assetName + " " + size);
                    File targetFile = new File(assetsDir, assetName);
                    // Size is the only freshness test: an existing copy of exactly the asset's
                    // length is reused, and any other length causes a full overwrite. For example,
                    // a 20480-byte asset with an older 10240-byte copy gets copied again.
                    if (targetFile.exists() && targetFile.length() == size) {
                        logger.debug("ASSETS_MAPS " + assetName + " already existing.");
                    } else {
                        try (InputStream input = getContext().getAssets().open("maps/" + assetName);
                                FileOutputStream output = new FileOutputStream(targetFile)) {
                            int read;
                            while ((read = input.read(buffer, 0, bufferSize)) != -1) {
                                output.write(buffer, 0, read);
                            }

                            output.flush();
                        } catch (IOException e) {
                            logger.debug("ASSETS_MAPS can't read file " + assetName);
                            continue;
                        }
                    }

                    // A copy that the loader cannot read as a building stays on disk but is not
                    // registered in the session.
                    Building building = IndoorDatabaseLoader.readBuildingFromArchive(targetFile);
                    if (building != null) {
                        session.assetBuildings.put(targetFile, building);
                    }
                }
            }
        }

        logger.debug("load asset maps took: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Wraps the exception as a serializable under "error" in a CLIENT_ERROR message; a failed send
     * is only printed and does not remove the session.
     */
    public static void sendError(Messenger messenger, IndoorsException error) {
        Message message = Message.obtain(null, ClientMessage.CLIENT_ERROR.ordinal());
        Bundle bundle = new Bundle();
        bundle.putSerializable("error", error);
        message.setData(bundle);

        try {
            messenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike sendError and sendProgress, a RemoteException here means the client's process is
     * gone, so its session is dropped from clients; a null messenger is ignored.
     */
    public static void sendToClient(Messenger messenger, int what, Bundle data) {
        if (messenger != null) {
            try {
                Message message = Message.obtain(null, what);
                message.setData(data);
                messenger.send(message);
            } catch (RemoteException e) {
                logger.warn("client dead " + messenger);
                if (clients.containsKey(messenger)) {
                    clients.remove(messenger);
                }
            }

        }
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Tells whether file lies strictly below directory after both are made canonical, so ".."
     * segments and symbolic links are resolved before the comparison; any IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so that a sibling sharing a prefix does not pass: with
            // base /x/cache, the file /x/cache2/a.png fails, while /x/cache/a.png passes.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stops the shared engines and all four DirectNet parts, then treats each session still
     * registered as a client that never unregistered: its evaluation provider is stopped and its
     * building cache closed.
     */
    public void onDestroy() {
        positionEngine.stop();
        wifiSource.stop();
        DirectNet.INSTANCE.stopReceiver();
        DirectNet.INSTANCE.stopSender();
        DirectNet.INSTANCE.stopScanner();
        DirectNet.INSTANCE.stopServer();
        // Iterating the ConcurrentHashMap's values view does not throw while the IPC thread
        // changes the map, though sessions added meanwhile may or may not be seen.
        Iterator sessions = clients.values().iterator();

        while (sessions.hasNext()) {
            ClientSession session = (ClientSession) sessions.next();
            logger.warn("client not properly unregistered: " + session + " - killing");
            session.evaluationProvider.stop();
            if (session.evaluationProvider.getBuildingCache() != null) {
                session.evaluationProvider.getBuildingCache().close();
            }
        }

        // Cleared only after every session's provider and cache are shut down, then the shared
        // locator's cache is closed before the batch pusher stops.
        clients.clear();
        if (locatorHandle.getBuildingCache() != null) {
            locatorHandle.getBuildingCache().close();
        }

        batchPusher.stop();
        logger.debug("onDestroy " + this);
    }

    static {
        // Runs once when the class loads, before any Worker instance exists: logging starts in
        // non-debug mode, and the IPC thread is started before its looper is taken for the
        // handler.
        LogConfigurator.configureLogging(false);
        ipcThread = new HandlerThread("IncomingHandlerThread");
        ipcThread.start();
        incomingMessenger = new Messenger(new Worker.IncomingHandler(ipcThread.getLooper()));
    }

    /**
     * Handles every client request on ipcThread, one at a time. Most requests identify the session
     * through a "mainListener" messenger in the data and reply to replyTo; a few use replyTo for
     * both. A request whose session is missing returns without any reply.
     */
    private static class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            final Messenger replyTo = message.replyTo;
            // message.what is taken as an ordinal of ClientMessage, so clients and service must
            // share the same constant order.
            switch (ClientMessage.values()[message.what]) {
                // Registering an already registered messenger only repeats CLIENT_REGISTERED and
                // leaves its session unchanged.
                case SERVICE_REGISTER_CLIENT: {
                    if (Worker.clients.containsKey(replyTo)) {
                        Worker.sendToClient(replyTo, ClientMessage.CLIENT_REGISTERED.ordinal(), null);
                    } else {
                        String licenseKey = message.getData().getString("licenseKey");
                        ClientSession session = new ClientSession(replyTo, licenseKey);
                        // This key registers at once, with no licence check, no features set, no
                        // calibration fetch and no asset maps.
                        if (licenseKey.equals("calibration_bridge")) {
                            Worker.clients.put(replyTo, session);
                            Worker.sendToClient(replyTo, ClientMessage.CLIENT_REGISTERED.ordinal(), null);
                            break;
                        }

                        boolean licenseStillValid = false;
                        // A cached expiry later than now accepts the client before the network
                        // check, using the cached features; an expiry of now or earlier leaves
                        // acceptance to the REST callback.
                        if (Worker.licenseStore.getExpiry(licenseKey) > System.currentTimeMillis()) {
                            Worker.logger.debug("AUTH: authenticated with still valid license");
                            session.setFeatures(Worker.licenseStore.getFeatures(licenseKey));
                            Worker.clients.put(session.clientMessenger, session);
                            Worker.sendToClient(session.clientMessenger, ClientMessage.CLIENT_REGISTERED.ordinal(), null);
                            Worker.authenticateClient(session);
                            licenseStillValid = true;
                        }

                        // The REST licence check runs even for a client accepted from the cache,
                        // and the callback is told whether the client was already accepted so it
                        // does not register it a second time.
                        AuthCallback authCallback = new AuthCallback(licenseKey, session, licenseStillValid);
                        Worker.restClient.execute(session, new RestCallback(authCallback));
                        // Asset maps load on the IPC thread right after the auth request is handed
                        // to the REST client, whatever the auth outcome, so the assets are in
                        // place by the time later requests are handled.
                        Worker.loadAssetMaps(session);
                    }
                    break;
                }
                // The session's evaluation provider is stopped before the session is dropped; its
                // building cache is not closed here, unlike in onDestroy.
                case SERVICE_UNREGISTER_CLIENT: {
                    if (Worker.clients.containsKey(replyTo)) {
                        ClientSession session = Worker.clients.get(replyTo);
                        if (session != null && session.evaluationProvider != null) {
                            session.evaluationProvider.stop();
                        }

                        Worker.clients.remove(replyTo);
                        Worker.logger.debug(" client removed " + session + ", num clients: " + Worker.clients.size());
                    } else {
                        Worker.logger.warn("cant remove client, unkown: " + replyTo);
                    }
                    break;
                }
                // Location listeners and dummy evaluation mode are handled by the shared
                // ClientMessageHandler, which gets the whole message.
                case SERVICE_REGISTER_LOCATION_LISTENER:
                    Worker.clientMessageHandler.addListener(message);
                    break;
                case SERVICE_UNREGISTER_LOCATION_LISTENER:
                    Worker.clientMessageHandler.removeListener(message);
                    break;
                case SERVICE_EVALUATION_ON:
                    Worker.clientMessageHandler.setDummyParameters(message);
                    break;
                case SERVICE_EVALUATION_OFF:
                    Worker.clientMessageHandler.stopDummyMode(message);
                    break;
                // One user name for the whole service, overwritten by whichever client sends it
                // last.
                case SERVICE_USER_NAME:
                    Worker.userName = message.getData().getString("username");
                    break;
                // Sends a building to the client, downloading its map first when no session map,
                // asset map or loaded online map is keyed by the requested map file.
                case SERVICE_GET_BUILDING: {
                    Bundle data = message.getData();
                    data.setClassLoader(com.norlavik.library.model.Building.class.getClassLoader());
                    // The class loader is set on the bundle so that library model parcelables in
                    // it can be unmarshalled inside the service.
                    ClientSession session = Worker.clients.get(message.getData().getParcelable("mainListener"));
                    if (session == null) {
                        return;
                    }

                    com.norlavik.library.model.Building requested = data.getParcelable("building");
                    File mapFile = requested.getIndoorsMapFile();
                    // A map is known when the session's directories, the shared online maps or the
                    // session's assets have it under this file; then it goes straight to
                    // sendCachedBuilding.
                    if (!session.buildings.containsKey(mapFile) && !Worker.loadedBuildings.containsKey(mapFile) && !session.assetBuildings.containsKey(mapFile)) {
                        if (!Worker.onlineMapsDir.exists()) {
                            Worker.onlineMapsDir.mkdirs();
                        }

                        // Downloads go to online_maps/<id>.idp, and that file, not the requested
                        // map file, becomes the loadedBuildings key.
                        final File downloadFile = new File(Worker.onlineMapsDir, requested.getId() + ".idp");
                        // Download percent is scaled by 0.8 and truncated, so 50 percent
                        // downloaded shows as 40, and sendCachedBuilding carries on from 81.
                        Worker.restClient.execute(session, new MapDownloadRequest(requested.getId(), downloadFile, new MapDownloadRequest.ProgressListener() {
                            @Override
                            public void onProgress(int percent) {
                                // the download covers the first 80% of the overall progress
                                Worker.sendProgress(replyTo, (int) (percent * 0.8D), null);
                            }
                        }, new RestClient.Request.Callback<DownloadedMap>() {
                            @Override
                            public void onSuccess(DownloadedMap downloadedMap) {
                                // The downloaded archive is parsed before it is used; an archive
                                // that yields no building is deleted, so a later request downloads
                                // it again instead of unpacking a bad file.
                                Building building = IndoorDatabaseLoader.readBuildingFromArchive(downloadedMap.file);
                                if (building != null) {
                                    Worker.loadedBuildings.put(downloadFile, building);
                                    Worker.sendCachedBuilding(replyTo, downloadFile);
                                } else {
                                    downloadFile.delete();
                                    Worker.logger.error("corrupt map file: " + downloadFile.getAbsolutePath());
                                    Worker.sendError(replyTo, new IndoorsException("Corrupt map file"));
                                }

                            }

                            @Override
                            public void onFailure(Exception e) {
                                // The partial file is deleted so it is never picked up later as an
                                // existing map.
                                downloadFile.delete();
                                Worker.sendError(replyTo, new IndoorsException("Could not download map: " + e.getMessage()));
                            }
                        }));
                    } else {
                        Worker.sendCachedBuilding(replyTo, mapFile);
                    }
                    break;
                }
                // Starts locating in a building given by id. A copy already on disk is loaded at
                // once, and a download is always requested so that a newer map can replace it.
                case SERVICE_LOCATE_CLOUD_BUILDING: {
                    Bundle data = message.getData();
                    data.setClassLoader(LocalizationParameters.class.getClassLoader());
                    ClientSession session = Worker.clients.get((Messenger) data.getParcelable("mainListener"));
                    if(session == null) {
                        return;
                    }

                    final long buildingId = data.getLong("buildingId");
                    // Parameters are applied before the building is looked up and affect every
                    // client, since they set shared intervals.
                    this.applyLocalizationParameters(data.getParcelable("localizationParams"));
                    com.norlavik.library.model.Building building = null;
                    File mapFile = new File(Worker.onlineMapsDir, buildingId + ".idp");
                    // Loaded online maps are searched first and the session's asset maps only when
                    // no online map has the id, so an online copy wins when both exist.
                    Iterator<Building> loaded = Worker.loadedBuildings.values().iterator();
                    while(loaded.hasNext()) {
                        Building candidate = loaded.next();
                        if (candidate.getId().longValue() == buildingId) {
                            building = new com.norlavik.library.model.Building(candidate, mapFile, Worker.dataDir);
                            break;
                        }
                    }
                    if (building == null) {
                        Iterator<Map.Entry<File, Building>> entries = session.assetBuildings.entrySet().iterator();

                        while (entries.hasNext()) {
                            Map.Entry<File, Building> entry = entries.next();
                            if (entry.getValue().getId().longValue() == buildingId) {
                                mapFile = entry.getKey();
                                building = new com.norlavik.library.model.Building(entry.getValue(), mapFile, Worker.dataDir);
                                break;
                            }
                        }
                    }

                    // Captured in a final local so the download callback can tell whether locating
                    // already started from a map on disk.
                    final boolean alreadyLoaded = building != null;
                    if (building != null) {
                        Worker.locatorHandle.loadBuilding(building.getIndoorsMapFile());
                    }

                    if (!Worker.onlineMapsDir.exists()) {
                        Worker.onlineMapsDir.mkdirs();
                    }

                    // With no match, mapFile stays online_maps/<id>.idp, the target of the
                    // download; with an asset match, the download targets the asset's copy.
                    Worker.restClient.execute(session, new MapDownloadRequest(buildingId, mapFile, null, new RestClient.Request.Callback<DownloadedMap>() {
                        @Override
                        public void onSuccess(DownloadedMap downloadedMap) {
                            // A freshly downloaded file is always loaded, replacing the building
                            // started earlier; with no new download the file is loaded only when
                            // nothing was loaded before.
                            if (downloadedMap.downloaded) {
                                Worker.locatorHandle.loadBuilding(downloadedMap.file);
                            } else if (!alreadyLoaded) {
                                Worker.locatorHandle.loadBuilding(downloadedMap.file);
                            }

                        }

                        @Override
                        public void onFailure(Exception e) {
                            Worker.logger.error("couldn't download building with id " + buildingId, e);
                        }
                    }));
                    break;
                }
                // Answers with the path of a tile image in the building's unpacked cache, not with
                // the bitmap bytes, so the client reads the file itself.
                case SERVICE_GET_TILEBITMAP: {
                    Bundle data = message.getData();
                    data.setClassLoader(TileKey.class.getClassLoader());
                    TileKey tile = data.getParcelable("tile");
                    File tileCacheDir = BuildingCache.cacheDirFor(tile.getIndoorsMapFile());
                    // For example floor level 2, tile size 256, row 3 and column 5 give
                    // images/2/default-map/256/3_5.png below the cache directory.
                    File tileFile = new File(tileCacheDir.getAbsolutePath() + "/images/" + tile.getFloorLevel() + "/default-map/" + tile.getTileSize() + "/" + tile.getRow() + "_" + tile.getCol() + ".png");
                    // A path built from client fields that resolves outside the cache directory is
                    // answered like a missing tile, and the error carries the tile so the client
                    // can match it to its request.
                    if (!Worker.isInsideDirectory(tileCacheDir, tileFile) || !tileFile.exists()) {
                        Message errorMessage = Message.obtain(null, ClientMessage.CLIENT_ERROR.ordinal());
                        Bundle errorBundle = new Bundle();
                        errorBundle.putSerializable("error", new IndoorsException("No tile for: floorLevel: " + tile.getFloorLevel() + " tileSize: " + tile.getTileSize() + " x: " + tile.getRow() + " y: " + tile.getCol()));
                        errorBundle.putParcelable("tile", tile);
                        errorMessage.setData(errorBundle);

                        try {
                            replyTo.send(errorMessage);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Bundle tileBundle = new Bundle();
                        tileBundle.putParcelable("tile", tile);
                        tileBundle.putString("bitmapLocation", tileFile.getAbsolutePath());
                        Message tileMessage = Message.obtain(null, ClientMessage.CLIENT_GET_TILEBITMAP.ordinal());
                        tileMessage.setData(tileBundle);

                        try {
                            replyTo.send(tileMessage);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                // Only sets the bundle's class loader; no reply is sent.
                case SERVICE_CANCEL_TILEBITMAP:
                    message.getData().setClassLoader(TileKey.class.getClassLoader());
                    break;
                // Asks the server for the buildings available online and replies with all of them
                // in one list.
                case SERVICE_GET_ONLINE_BUILDINGS: {
                    ClientSession session = Worker.clients.get((Messenger) message.getData().getParcelable("mainListener"));
                    if(session == null) {
                        return;
                    }

                    Worker.restClient.execute(session, new OnlineBuildingsRequest(new RestClient.Request.Callback<ArrayList<Building>>() {
                        @Override
                        public void onSuccess(ArrayList<Building> onlineBuildings) {
                            ArrayList buildings = new ArrayList();
                            Iterator iterator = onlineBuildings.iterator();

                            while (iterator.hasNext()) {
                                Building building = (Building) iterator.next();
                                File mapFile = new File(Worker.onlineMapsDir, building.getId() + ".idp");
                                // A building's map file is filled in only when
                                // online_maps/<id>.idp is already in loadedBuildings and left null
                                // otherwise, which tells the client which buildings are already
                                // downloaded.
                                buildings.add(new com.norlavik.library.model.Building(building, Worker.loadedBuildings.containsKey(mapFile) ? mapFile : null, null));
                            }

                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("buildings", buildings);
                            Message reply = Message.obtain(null, ClientMessage.CLIENT_GET_ONLINE_BUILDINGS.ordinal());
                            reply.setData(bundle);

                            try {
                                replyTo.send(reply);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(Exception e) {
                            Worker.sendError(replyTo, new IndoorsException("error getting online buildings: " + e.getMessage()));
                        }
                    }));
                    break;
                }
                case SERVICE_LOAD_OFFLINE_BUILDINGS:
                    Worker.loadOfflineMaps();
                    break;
                // Without the LocalMaps feature the client still gets a reply, with an empty list.
                case SERVICE_GET_IMPORTED_BUILDINGS: {
                    ClientSession session = Worker.clients.get((Messenger) message.getData().getParcelable("mainListener"));
                    if(session == null) {
                        return;
                    }

                    ArrayList buildings = new ArrayList();
                    // Asset buildings come first in the list, then buildings from added map
                    // directories; each map file is also passed as the building's file.
                    if (!session.getFeatures().contains(FeatureEnum.LocalMaps)) {
                        Worker.logger.debug("AUTH: client does not have feature LocalMaps");
                    } else {
                        Iterator files = session.assetBuildings.keySet().iterator();

                        File mapFile;
                        while (files.hasNext()) {
                            mapFile = (File) files.next();
                            buildings.add(new com.norlavik.library.model.Building(session.assetBuildings.get(mapFile), mapFile, null));
                        }

                        files = session.buildings.keySet().iterator();

                        while (files.hasNext()) {
                            mapFile = (File) files.next();
                            buildings.add(new com.norlavik.library.model.Building(session.buildings.get(mapFile), mapFile, null));
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("buildings", buildings);
                    Message reply = Message.obtain(null, ClientMessage.CLIENT_GET_IMPORTED_BUILDINGS.ordinal());
                    reply.setData(bundle);

                    try {
                        replyTo.send(reply);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Reports the cached calibration for this device and one fixed key;
                // Arrays.toString renders for example [1.0, 2.5], and a missing entry becomes
                // null.
                case SERVICE_GET_DEBUGINFO: {
                    ClientSession session = Worker.clients.get((Messenger) message.getData().getParcelable("mainListener"));
                    if(session == null) {
                        return;
                    }

                    DebugInfo info = new DebugInfo();
                    double[] calibration = CalibrationManager.INSTANCE.lookupCached(ServiceEnvironment.getDeviceName(), "pc:tl_wn722n");
                    info.setCalibrationData(calibration != null ? Arrays.toString(calibration) : null);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("debugInfo", info);
                    Message reply = Message.obtain(null, ClientMessage.CLIENT_GET_DEBUGINFO.ordinal());
                    reply.setData(bundle);

                    try {
                        replyTo.send(reply);
                    } catch (RemoteException e) {
                        Worker.logger.error("could not send debuginfo", e);
                    }
                    break;
                }
                // The map file comes as a path string under "idmFile" and must be known to the
                // session or to the shared online maps; otherwise the client gets
                // GENERAL_BUILDING_NOT_FOUND.
                case SERVICE_GET_ZONES: {
                    Bundle data = message.getData();
                    data.setClassLoader(com.norlavik.library.model.Building.class.getClassLoader());
                    ClientSession session = Worker.clients.get(message.getData().getParcelable("mainListener"));
                    if(session == null) {
                        return;
                    }

                    File mapFile = new File(data.getString("idmFile"));
                    if (!session.buildings.containsKey(mapFile) && !Worker.loadedBuildings.containsKey(mapFile) && !session.assetBuildings.containsKey(mapFile)) {
                        Worker.logger.error("ZONES " + ErrorCode.GENERAL_BUILDING_NOT_FOUND.getErrorMessage());
                        Worker.sendError(replyTo, new IndoorsException(ErrorCode.GENERAL_BUILDING_NOT_FOUND));
                    } else {
                        // POI zones are read from the map file itself, so this works for any known
                        // building, not only the one being located.
                        List zones = IndoorDatabaseLoader.loadPoiZones(mapFile);
                        ArrayList clientZones = new ArrayList();
                        Iterator iterator = zones.iterator();

                        while (iterator.hasNext()) {
                            Zone zone = (Zone) iterator.next();
                            clientZones.add(new com.norlavik.library.model.Zone(zone));
                        }

                        Message reply = Message.obtain(null, ClientMessage.CLIENT_GET_ZONES.ordinal());
                        Bundle bundle = new Bundle();
                        reply.setData(bundle);
                        bundle.putParcelableArrayList("zones", clientZones);

                        try {
                            replyTo.send(reply);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                // Unlike SERVICE_GET_ZONES, this answers only for the building whose cache the
                // shared locator currently holds, and it sends primary zones followed by secondary
                // zones.
                case SERVICE_GET_DEBUG_ZONES: {
                    Bundle data = message.getData();
                    data.setClassLoader(com.norlavik.library.model.Building.class.getClassLoader());
                    ClientSession session = Worker.clients.get(message.getData().getParcelable("mainListener"));
                    if(session == null) {
                        return;
                    }

                    File mapFile = new File(data.getString("idmFile"));
                    // Map files are compared with File.equals, which compares paths, so the client
                    // must send the same path string the locator loaded.
                    if (Worker.locatorHandle.getBuildingCache() != null && Worker.locatorHandle.getBuildingCache().getMapFile().equals(mapFile)) {
                        ArrayList clientZones = new ArrayList();
                        Iterator iterator = Worker.locatorHandle.getBuildingCache().getZones().iterator();

                        Zone zone;
                        while (iterator.hasNext()) {
                            zone = (Zone) iterator.next();
                            clientZones.add(new com.norlavik.library.model.Zone(zone));
                        }

                        iterator = Worker.locatorHandle.getBuildingCache().getSecondaryZones().iterator();

                        while (iterator.hasNext()) {
                            zone = (Zone) iterator.next();
                            clientZones.add(new com.norlavik.library.model.Zone(zone));
                        }

                        Message reply = Message.obtain(null, ClientMessage.CLIENT_GET_DEBUG_ZONES.ordinal());
                        Bundle bundle = new Bundle();
                        reply.setData(bundle);
                        bundle.putParcelableArrayList("zones", clientZones);

                        try {
                            replyTo.send(reply);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Worker.logger.warn("DEBUG_ZONES only for buildings currently located");
                        Worker.sendError(replyTo, new IndoorsException(ErrorCode.GENERAL_BUILDING_NOT_FOUND));
                    }
                    break;
                }
                // Adds a directory of map files to the session; the request needs the LocalMaps
                // feature, and without it nothing happens and no reply is sent.
                case SERVICE_ADD_MAP_DIRECTORY: {
                    ClientSession session = Worker.clients.get(replyTo);
                    if(session == null) {
                        return;
                    }

                    if (!session.getFeatures().contains(FeatureEnum.LocalMaps)) {
                        Worker.logger.debug("AUTH: client does not have feature LocalMaps");
                    } else {
                        Bundle data = message.getData();
                        File directory = (File) data.getSerializable("directory");
                        // A null, missing or non-directory path is ignored without a reply.
                        if (directory != null && directory.exists() && directory.isDirectory()) {
                            // The default flag is applied even when the directory was added
                            // earlier, so a client can make a known directory the default.
                            if (data.getBoolean("default")) {
                                session.defaultMapDirectory = directory;
                            }

                            // Files are scanned only the first time a directory is added; map
                            // files added later are not picked up by sending it again.
                            if (!session.mapDirectories.contains(directory)) {
                                session.mapDirectories.add(directory);
                                File[] mapFiles = IndoorDatabaseLoader.listMapFiles(directory);
                                int index = 0;

                                while (true) {
                                    if (index >= mapFiles.length) {
                                        break;
                                    }

                                    File mapFile = mapFiles[index];
                                    Building building = IndoorDatabaseLoader.readBuildingFromArchive(mapFile);
                                    // Files the loader cannot parse are skipped, so one bad
                                    // archive does not stop the rest.
                                    if (building != null) {
                                        session.buildings.put(mapFile, building);
                                    }

                                    ++index;
                                }
                            }
                        }
                    }
                    break;
                }
                // Switches the shared locator to a map file the session already knows; parameters
                // are applied first, even if the path then turns out to be missing or unknown.
                case SERVICE_SET_LOCATED_MAP: {
                    Bundle data = message.getData();
                    data.setClassLoader(LocalizationParameters.class.getClassLoader());
                    String mapPath = data.getString("indoorsMapFile");
                    this.applyLocalizationParameters(data.getParcelable("localizationParams"));
                    if (mapPath == null || mapPath.length() < 1) {
                        Worker.logger.error("SERVICE_HINT_MAP: wrong parameters, include indoorsMapFile");
                        break;
                    }

                    File mapFile = new File(mapPath);
                    ClientSession session = Worker.clients.get(message.replyTo);
                    if(session == null) {
                        return;
                    }

                    // The same three sources as SERVICE_GET_BUILDING are checked; an unknown file
                    // is only logged and the client gets no reply.
                    if (session.buildings.containsKey(mapFile) || Worker.loadedBuildings.containsKey(mapFile) || session.assetBuildings.containsKey(mapFile)) {
                        Worker.locatorHandle.loadBuilding(mapFile);
                        Worker.logger.debug("SERVICE_HINT_MAP: started locating with new building");
                    } else {
                        Worker.logger.error("SERVICE_HINT_MAP: Could not find indoorsMapFile");
                    }
                    break;
                }
                // Marks the session as a DirectNet user and starts the receiver, sender, scanner
                // and server; a second start from another client starts them again.
                case SERVICE_START_DIRECTNET: {
                    ClientSession session = Worker.clients.get(replyTo);
                    if(session == null) {
                        return;
                    }

                    session.usesDirectNet = true;
                    DirectNet.INSTANCE.startReceiver();
                    DirectNet.INSTANCE.startSender();
                    DirectNet.INSTANCE.startScanner();
                    DirectNet.INSTANCE.startServer();
                    Worker.logger.debug("directnet enabled");
                    break;
                }
                case SERVICE_STOP_DIRECTNET: {
                    ClientSession session = Worker.clients.get(replyTo);
                    if(session == null) {
                        return;
                    }

                    // directnet stays on while any other client still uses it
                    session.usesDirectNet = false;
                    // The caller's flag is cleared before the scan, so only other sessions can
                    // keep DirectNet running; with no other users all four parts stop.
                    boolean stillInUse = false;
                    Iterator sessions = Worker.clients.values().iterator();

                    while (sessions.hasNext()) {
                        ClientSession other = (ClientSession) sessions.next();
                        if (other.usesDirectNet) {
                            stillInUse = true;
                            break;
                        }
                    }

                    if (!stillInUse) {
                        DirectNet.INSTANCE.stopReceiver();
                        DirectNet.INSTANCE.stopSender();
                        DirectNet.INSTANCE.stopScanner();
                        DirectNet.INSTANCE.stopServer();
                        Worker.logger.debug("directnet disabled");
                    }
                    break;
                }
                // Calculates a route between two points on given floors and replies with the
                // waypoints as three parallel arrays; it needs the Routing feature, a loaded
                // building with walls on both floors and finished waypoints.
                case SERVICE_ROUTING_A_TO_B: {
                    ClientSession session = Worker.clients.get((Messenger) message.getData().getParcelable("mainListener"));
                    if(session == null) {
                        return;
                    }

                    if (!session.getFeatures().contains(FeatureEnum.Routing)) {
                        Worker.logger.debug("client does not have feature Routing");
                        Worker.sendError(replyTo, new IndoorsException("Routing: client does not have feature Routing"));
                        return;
                    }

                    Bundle data = message.getData();
                    MapPoint start = new MapPoint(data.getInt("startX"), data.getInt("startY"));
                    MapPoint end = new MapPoint(data.getInt("endX"), data.getInt("endY"));
                    BuildingCache buildingCache;
                    // A session in dummy mode routes on its evaluation provider's building, every
                    // other session on the building the shared locator holds.
                    if (!session.dummyMode) {
                        buildingCache = Worker.locatorHandle.getBuildingCache();
                    } else {
                        buildingCache = session.evaluationProvider.getBuildingCache();
                    }

                    if (buildingCache == null) {
                        Worker.sendError(replyTo, new IndoorsException("Routing: no building loaded"));
                        return;
                    }

                    Building building = buildingCache.getBuilding();
                    // Floors are fetched with the startZ and endZ values; a null for either ends
                    // in a floor-not-found error naming both values.
                    Floor startFloor = building.getFloors().get(data.getInt("startZ"));
                    Floor endFloor = building.getFloors().get(data.getInt("endZ"));
                    if (startFloor != null && endFloor != null) {
                        if (startFloor.getWalls() != null && endFloor.getWalls() != null) {
                            // The waypoint future is only read once done, so the IPC thread never
                            // blocks on waypoint loading and the client is told to retry instead.
                            if (buildingCache.getWaypointsFuture().isDone()) {
                                List waypoints;
                                try {
                                    waypoints = buildingCache.getWaypointsFuture().get();
                                } catch (InterruptedException e) {
                                    // The interrupt flag is set again so the handler thread can
                                    // see it, and no reply is sent.
                                    Thread.currentThread().interrupt();
                                    return;
                                } catch (ExecutionException e) {
                                    Worker.logger.debug(e.getMessage());
                                    Worker.sendError(replyTo, new IndoorsException(e.getMessage()));
                                    return;
                                }

                                PathTask pathTask = new PathTask(waypoints, start, end, startFloor, endFloor);
                                // Path finding runs on the shared executor and the reply is sent
                                // from its callback, so the IPC thread is free at once for the
                                // next request.
                                Futures.addCallback(Worker.executor.submit(pathTask), new FutureCallback<List<WayPoint>>() {
                                    @Override
                                    public void onSuccess(List<WayPoint> route) {
                                        if (route != null && route.size() != 0) {
                                            // Element i of xs, ys and zs belongs to the i-th
                                            // waypoint, with zs holding its floor level; a route
                                            // of three waypoints gives three arrays of length 3.
                                            int[] xs = new int[route.size()];
                                            int[] ys = new int[route.size()];
                                            int[] zs = new int[route.size()];
                                            int index = 0;

                                            for (Iterator iterator = route.iterator(); iterator.hasNext(); ++index) {
                                                WayPoint wayPoint = (WayPoint) iterator.next();
                                                xs[index] = wayPoint.getMapPoint().getX();
                                                ys[index] = wayPoint.getMapPoint().getY();
                                                zs[index] = wayPoint.getFloor().getLevel();
                                            }

                                            Message reply = Message.obtain(null, ClientMessage.CLIENT_ROUTING_SOLUTION.ordinal());
                                            Bundle bundle = new Bundle();
                                            reply.setData(bundle);
                                            bundle.putIntArray("xs", xs);
                                            bundle.putIntArray("ys", ys);
                                            bundle.putIntArray("zs", zs);

                                            try {
                                                replyTo.send(reply);
                                            } catch (RemoteException e) {
                                                Worker.logger.error("could not send routing reply message", e);
                                            }
                                        } else {
                                            Worker.logger.debug("no route found");
                                            // Both a null route and an empty route reach the
                                            // client as "No route found".
                                            Worker.sendError(replyTo, new IndoorsException("No route found"));
                                        }

                                    }

                                    @Override
                                    public void onFailure(Throwable e) {
                                        Worker.logger.debug("error calculating route", e);
                                        Worker.sendError(replyTo, new IndoorsException(e.getMessage()));
                                    }
                                });
                            } else {
                                Worker.logger.debug("waypoints still loading");
                                Worker.sendError(replyTo, new IndoorsException("Service is loading waypoints. Try again later."));
                            }
                        } else {
                            Worker.sendError(replyTo, new IndoorsException("Routing: floor does not contain walls"));
                        }
                    } else {
                        Worker.sendError(replyTo, new IndoorsException("Routing: could not find floor level " + data.getInt("startZ") + " or " + data.getInt("endZ")));
                    }
                    break;
                }
                // Message codes with no case here go to the default Handler, which does nothing
                // with them.
                default:
                    super.handleMessage(message);
            }

        }

        /**
         * Sets the update and request intervals on the LocationTracker statics, the batch push
         * interval and the engine's scan interval, so one client's parameters hold for every
         * client.
         */
        private void applyLocalizationParameters(LocalizationParameters parameters) {
            // A missing parameters object is replaced by a default-constructed one, so sending no
            // parameters resets all four intervals to their defaults.
            if (parameters == null) {
                parameters = new LocalizationParameters();
            }

            LocationTracker.minUpdateIntervalMs = parameters.getPositionUpdateInterval();
            LocationTracker.minRequestIntervalMs = parameters.getTrackingInterval();
            Worker.batchPusher.setInterval(parameters.getBatchPushInterval());
            Worker.positionEngine.setScanInterval(parameters.getPositionCalculationInterval());
        }
    }
}
