/*
 * On any broadcast it receives, opens viewStart marked with the startonboot extra, but only when
 * the startonboot setting is on. serviceAll.startServers reads that extra to run the boot-time
 * server pass.
 */
package com.seldetra.socksserverultimate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class viewBroadcastReceiver extends BroadcastReceiver {
	Preferences settings;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		settings = new Preferences(context);
		
		if(settings.getBoolean("startonboot", false)){
			Intent dialogIntent = new Intent(context, viewStart.class);
			// A receiver's context is not an activity, so the new activity needs a new task.
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.putExtra("startonboot", true);
		    context.startActivity(dialogIntent);
		}
	}
}
