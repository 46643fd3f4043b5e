/*
 * Receives a list of imported buildings through its single method.
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.model.Building;

import java.util.ArrayList;

public interface ImportedBuildingCallback {
    void setImportedBuildings(ArrayList<Building> buildings);
}
