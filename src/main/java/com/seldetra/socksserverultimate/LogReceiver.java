/*
 * Lets serviceAll receive log broadcasts as intents and pass them to addLogItem. Broadcasts that
 * arrive while started is false are dropped, not kept.
 */
package com.seldetra.socksserverultimate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Passes received broadcasts to the service while it is started
final class LogReceiver extends BroadcastReceiver {
    final serviceAll service;

    LogReceiver(serviceAll owner) {
        service = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (service.started) {
            service.addLogItem(intent);
        }
    }
}
