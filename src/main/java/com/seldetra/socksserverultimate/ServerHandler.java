/*
 * Wraps one configured server and routes start and stop to the controller that matches
 * settings.type. "socks1" uses a ServerController, and "dydns1" uses a DynDnsUpdater driven by a
 * repeating Timer. Any other type creates no controller, and start and stop then return false.
 */
package com.seldetra.socksserverultimate;

import android.content.Context;
import android.util.Log;

import java.util.Timer;

public final class ServerHandler {
    public Context context;
    public ServerConfig settings;
    public ServerController socksController;
    public DynDnsUpdater dynDnsController;

    public ServerHandler(Context parentContext, ServerConfig config) {
        context = parentContext;
        settings = config;

        if (settings.type.equals("socks1")) {
            socksController = new ServerController(context, settings);
        } else if (settings.type.equals("dydns1")) {
            dynDnsController = new DynDnsUpdater(context, settings);
        }
    }

    public final boolean start() {
        boolean success = true;
        Log.e("TESTT", "Starting 2: " + settings.type);

        if (settings.type.equals("socks1")) {
            success = socksController.start();
        } else if (settings.type.equals("dydns1")) {
            dynDnsController.sendUpdate("Started Dynamic DNS updates...", "");

            // Schedule periodic DNS updates via Timer
            dynDnsController.running = true;
            int updateMinutes = dynDnsController.settings.interval;
            // The interval is in minutes and is at least 1, so 0 or -5 become 1, giving 60000 ms.
            if (updateMinutes <= 0) {
                updateMinutes = 1;
            }
            // The first update fires one full interval after start, not at once; for example, 15
            // minutes gives 900000 ms for both the delay and the period.
            long intervalMillis = updateMinutes * 60 * 1000;
            // Each start creates a new Timer and stores it on the updater, replacing any earlier
            // reference.
            dynDnsController.timer = new Timer();
            dynDnsController.timer.schedule(new DynDnsUpdateTask(dynDnsController), intervalMillis, intervalMillis);
        } else {
            success = false;
        }

        return success;
    }

    public final boolean stop() {
        boolean success;
        if (settings.type.equals("socks1")) {
            success = socksController.stop();
        } else if (settings.type.equals("dydns1")) {
            success = dynDnsController.stop();
        } else {
            success = false;
        }
        return success;
    }
}
