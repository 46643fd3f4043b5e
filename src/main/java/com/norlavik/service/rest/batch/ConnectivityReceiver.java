/*
 * Starts RestBatchService on every broadcast it receives, and lets callers switch the receiver on
 * or off in the package manager, so broadcasts reach it only while it is enabled.
 */
package com.norlavik.service.rest.batch;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Enabled while batched requests wait for a connection: a connectivity change starts
 * RestBatchService, which sends them.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any intent delivered here starts the service; nothing checks whether a connection is now
        // up.
        context.startService(new Intent(context, RestBatchService.class));
    }

    public static void setEnabled(Context context, boolean enabled) {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP keeps the app's process running while the component's state changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectivityReceiver.class), state,
                PackageManager.DONT_KILL_APP);
    }
}
