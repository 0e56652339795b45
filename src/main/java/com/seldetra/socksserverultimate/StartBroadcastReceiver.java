/*
 * Broadcast receiver that passes every received intent to the start activity's handleIntent. The
 * given context is unused; the activity from construction handles it.
 */
package com.seldetra.socksserverultimate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StartBroadcastReceiver extends BroadcastReceiver {
    final viewStart activity;
    StartBroadcastReceiver(viewStart activity) {
    	super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.handleIntent(intent);
    }
}
