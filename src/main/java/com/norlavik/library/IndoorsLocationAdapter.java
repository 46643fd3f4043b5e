/*
 * Dispatches the location messages the service sends to a client onto an IndoorsLocationListener,
 * on the main thread. Each message's what selects a ClientMessage, and its Bundle holds that
 * event's values under fixed keys, which handleMessage unpacks into one listener call. The
 * listener is either this adapter, whose methods are empty for a subclass to override, or the one
 * given to the constructor.
 */
package com.norlavik.library;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norlavik.library.model.Building;
import com.norlavik.service.ClientMessage;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.util.ArrayList;

/**
 * Turns the service's location messages into {@link IndoorsLocationListener} calls on the main
 * thread. Made with no arguments it calls its own methods, which do nothing unless overridden;
 * made with a listener it calls that listener.
 */
public class IndoorsLocationAdapter implements IndoorsLocationListener {
    private final IndoorsLocationListener listener;

    /**
     * Indoors gives each registered adapter a Messenger on this handler.
     */
    final Handler locationHandler = new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            final Bundle data = msg.getData();
            // Lets the Bundle find library classes such as Building and IndoorsException when it
            // unpacks them.
            data.setClassLoader(Building.class.getClassLoader());
            // what is taken as the ordinal of ClientMessage, so sender and receiver must share its
            // order; a value past its end throws.
            switch (ClientMessage.values()[msg.what]) {
                case CLIENT_ERROR:
                    listener.onError((IndoorsException) data.getSerializable("error"));
                    break;
                case CLIENT_LOADING_BUILDING:
                    listener.loadingBuilding();
                    break;
                case CLIENT_ENTERED_BUILDING:
                    listener.buildingLoaded(data.getParcelable("building"));
                    break;
                case CLIENT_LEFT_BUILDING:
                    // The service sends the map file's path as a string, which is turned back into
                    // a File here.
                    listener.leftBuilding(new File(data.getString("indoorsMapFile")));
                    break;
                case CLIENT_POSITION_UPDATE:
                    listener.positionUpdated((Coordinate) data.getSerializable("coordinate"), data.getInt("accuracy"));
                    break;
                case CLIENT_ORIENTATION_UPDATE:
                    listener.orientationUpdated(data.getFloat("orientation"));
                    break;
                case CLIENT_CHANGED_FLOOR:
                    listener.changedFloor(data.getInt("number"), data.getString("name"));
                    break;
                case CLIENT_DEBUG:
                    // The cast is unchecked, hence the suppressed warning on this method.
                    listener.candidateSpread((ArrayList<Coordinate>) data.getSerializable("candidates"));
                    break;
                default:
                    // Other kinds go to Handler's own handleMessage, which does nothing.
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    public IndoorsLocationAdapter() {
        // Dispatching to itself lets a subclass override only the callbacks it needs.
        this.listener = this;
    }

    public IndoorsLocationAdapter(IndoorsLocationListener listener) {
        this.listener = listener;
    }

    public IndoorsLocationListener getListener() {
        return listener;
    }

    @Override
    public void onError(IndoorsException error) {
    }

    @Override
    public void loadingBuilding() {
    }

    @Override
    public void buildingLoaded(Building building) {
    }

    @Override
    public void leftBuilding(File indoorsMapFile) {
    }

    @Override
    public void positionUpdated(Coordinate coordinate, int accuracy) {
    }

    @Override
    public void orientationUpdated(float orientation) {
    }

    @Override
    public void changedFloor(int floorLevel, String name) {
    }

    @Override
    public void candidateSpread(ArrayList<Coordinate> candidates) {
    }
}
