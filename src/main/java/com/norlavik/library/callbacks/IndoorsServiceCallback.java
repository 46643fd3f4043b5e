package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsException;

/**
 * Told when the service has accepted the license key, or of an error that ends the connection.
 */
public interface IndoorsServiceCallback {
    void connected();

    void onError(IndoorsException error);
}
