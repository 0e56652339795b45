/*
 * Each Timer tick calls DynDnsUpdater.start, which returns as soon as its thread is spawned, so a
 * slow provider never holds the Timer thread.
 */
package com.seldetra.socksserverultimate;

import java.util.TimerTask;

/** The task ServerHandler schedules every interval: each run does one update. */
final class DynDnsUpdateTask extends TimerTask {
    final DynDnsUpdater server;

    DynDnsUpdateTask(DynDnsUpdater dynDnsUpdater) {
        server = dynDnsUpdater;
    }

    @Override
    public final void run() {
        server.start();
    }
}
