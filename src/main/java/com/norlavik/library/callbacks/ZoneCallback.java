/*
 * Receives a list of zones through its single method, setZones.
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.model.Zone;

import java.util.ArrayList;

public interface ZoneCallback {
    void setZones(ArrayList<Zone> zones);
}
