package com.norlavik.library;

import android.content.Context;

import com.norlavik.library.callbacks.IndoorsServiceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one {@link Indoors} of the app. Make it with a {@link Builder}; once the service has
 * accepted the license key, {@link IndoorsServiceCallback#connected()} is called and
 * {@link #getInstance()} can be used.
 */
public class IndoorsFactory {
    private static Indoors instance;
    /**
     * The app's callback of the builder that made the instance.
     */
    private static IndoorsServiceCallback instanceCallback;

    private IndoorsFactory() {
    }

    public static Indoors getInstance() {
        return instance;
    }

    /**
     * Unbinds the instance from the service and drops it.
     */
    public static void releaseInstance() {
        if (instance != null) {
            instance.unbindFromService();
            instance = null;
            instanceCallback = null;
        }
    }

    /**
     * Releases the instance only if it was made with this service callback.
     */
    public static void releaseInstance(IndoorsServiceCallback serviceCallback) {
        if (instance != null && instanceCallback == serviceCallback)
            releaseInstance();
    }

    public static class Builder {
        private Context context;
        private String apiKey;
        private boolean debug;
        private IndoorsServiceCallback serviceCallback;
        private final List<IndoorsServiceCallback> passiveServiceCallbacks = new ArrayList<>();
        private IndoorsLocationListener surfaceListener;
        private IndoorsLocationListener userInteractionListener;

        /**
         * The callback the Indoors gets: it tells the passive callbacks and the app's callback.
         */
        private final IndoorsServiceCallback dispatcher = new IndoorsServiceCallback() {
            @Override
            public void connected() {
                for (IndoorsServiceCallback callback : new ArrayList<>(passiveServiceCallbacks))
                    callback.connected();
                if (serviceCallback != null)
                    serviceCallback.connected();
            }

            @Override
            public void onError(IndoorsException error) {
                for (IndoorsServiceCallback callback : new ArrayList<>(passiveServiceCallbacks))
                    callback.onError(error);
                if (serviceCallback != null)
                    serviceCallback.onError(error);
            }
        };

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setServiceCallback(IndoorsServiceCallback serviceCallback) {
            this.serviceCallback = serviceCallback;
            return this;
        }

        public IndoorsServiceCallback getServiceCallback() {
            return serviceCallback;
        }

        /**
         * Adds a callback that is told besides the app's service callback.
         */
        public Builder setPassiveServiceCallback(IndoorsServiceCallback passiveServiceCallback) {
            passiveServiceCallbacks.add(passiveServiceCallback);
            return this;
        }

        public Builder setSurfaceListener(IndoorsLocationListener surfaceListener) {
            this.surfaceListener = surfaceListener;
            return this;
        }

        public IndoorsLocationListener getSurfaceListener() {
            return surfaceListener;
        }

        public Builder setUserInteractionListener(IndoorsLocationListener userInteractionListener) {
            this.userInteractionListener = userInteractionListener;
            return this;
        }

        public IndoorsLocationListener getUserInteractionListener() {
            return userInteractionListener;
        }

        /**
         * Makes the Indoors if there is none yet and binds it to the service with the license key.
         * Must run on a thread with a Looper, such as the main thread.
         */
        public Indoors build() {
            if (instance == null) {
                // The application context keeps the binding alive across activities.
                instance = new Indoors(context.getApplicationContext(), dispatcher);
                instanceCallback = serviceCallback;
            }
            instance.bindToService(apiKey, debug);
            return instance;
        }
    }
}
