/*
 * Links the start screen to the bound background service. On connect, it stores the service in
 * DataAccess and runs its setup before adding service.statusView to the main layout. On
 * disconnect, it clears the stored reference.
 */
package com.seldetra.socksserverultimate;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

final class ServiceConnectionListener implements ServiceConnection {
    final viewStart activity;
    ServiceConnectionListener(viewStart activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
    	// The binder is cast to LocalBinder, so this connection only works with a binder of that
    	// type.
    	DataAccess.getInstance().service = ((LocalBinder)service).getService();

    	DataAccess.getInstance().service.onBound();
    	
        Toast.makeText(activity, "Connected to service", Toast.LENGTH_SHORT).show();
        DataAccess.getInstance().initialize(activity);
        DataAccess.getInstance().service.setActivity(activity);
        DataAccess.getInstance().service.prepareView();
        
        activity.mainLayout.addView(DataAccess.getInstance().service.statusView);
        
        // startOnConnect is a one-shot request. It is cleared before the servers start, so a later
        // reconnect only refreshes them.
        if(activity.startOnConnect==true) {
        	activity.startOnConnect=false;
        	DataAccess.getInstance().service.startServers();
        	activity.updateService();
        } else {
        	DataAccess.getInstance().service.refreshServers();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    	DataAccess.getInstance().service=null;
        Toast.makeText(activity, "Disconnected from service", Toast.LENGTH_SHORT).show();
        // If the service drops with a start still pending, the flag is cleared and updateService
        // is called, so the request does not carry over to the next connection.
        if(activity.startOnConnect==true) {
        	activity.startOnConnect=false;
        	activity.updateService();
        }
    }
}
