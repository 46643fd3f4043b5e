package com.norlavik.library;

import com.norlavik.library.model.Building;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.util.ArrayList;

/**
 * Receives what the service tells a registered location listener.
 *
 * @see Indoors#registerLocationListener(IndoorsLocationListener)
 */
public interface IndoorsLocationListener {
    void onError(IndoorsException error);

    /** The service started loading a building for locating. */
    void loadingBuilding();

    void buildingLoaded(Building building);

    void leftBuilding(File indoorsMapFile);

    /** x and y are Integer.MAX_VALUE when no position is known. */
    void positionUpdated(Coordinate coordinate, int accuracy);

    void orientationUpdated(float orientation);

    void changedFloor(int floorLevel, String name);

    void candidateSpread(ArrayList<Coordinate> candidates);
}
