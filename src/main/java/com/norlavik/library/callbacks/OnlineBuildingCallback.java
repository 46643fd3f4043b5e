/*
 * Receives a list of online buildings through its single method.
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.model.Building;

import java.util.ArrayList;

public interface OnlineBuildingCallback {
    void setOnlineBuildings(ArrayList<Building> buildings);
}
