/*
 * Receives loading progress as a percentage, the loaded building, or an error, each through its
 * own method.
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.model.Building;

public interface LoadingBuildingCallback {
    /** @param progress percent, 0 to 100 */
    void loadingBuilding(int progress);

    void buildingLoaded(Building building);

    void onError(IndoorsException error);
}
