/*
 * Receives a computed route as a list of coordinates, or an IndoorsException on error.
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsException;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;

public interface RoutingCallback {
    void setRoute(ArrayList<Coordinate> route);

    void onError(IndoorsException error);
}
