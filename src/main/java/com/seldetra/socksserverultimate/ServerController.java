/*
 * Owns one SOCKS server's lifecycle and its status reporting. start launches a ServerStarter on a
 * new thread, and that thread builds socksServer and accepts clients while running stays true.
 * stop clears running and closes socksServer. sendUpdate and sendError publish log events as
 * broadcasts built on one shared Intent, and they synchronize on that Intent while filling it.
 * buildClientRules turns the allow list and user names into ClientRules for the IP-based
 * authentication modes.
 */
package com.seldetra.socksserverultimate;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import com.seldetra.socksserverultimate.socks.AllowList;
import com.seldetra.socksserverultimate.socks.SocksServer;
import com.seldetra.socksserverultimate.socks.socksauth.ClientRules;

public final class ServerController {
    /**
     * This is a template reused for every event. Each send broadcasts a copy, so later putExtra
     * calls don't change an event that has already gone out.
     */
    Intent broadcastIntent;
    Thread serverThread;
    public Context context;
    public ServerConfig settings;
    /**
     * Set by start and cleared by stop; the ServerStarter accept loop keeps going only while it is
     * true.
     */
    boolean running = false;
    boolean respawn = false;
    String serviceName = "BroadcastService";

    String updateAction = "com.seldetra.serverthreadupdate";
    SocksServer socksServer;

    public ServerController(Context parentContext, ServerConfig config) {
        context = parentContext;
        settings = config;

        // The action is the package_name resource with "update" appended, and it always replaces
        // the field's initial value.
        updateAction = context.getResources().getString(R.string.package_name) + "update";
        broadcastIntent = new Intent(updateAction);
    }

    /**
     * Parse a semicolon-separated IP list into an AllowList.
     */
    private static AllowList parseIpList(String ipList) {
        AllowList list = new AllowList();
        // StringTokenizer merges consecutive separators, so "a;;b" gives two entries and an empty
        // string gives an empty list.
        StringTokenizer st = new StringTokenizer(ipList, ";");
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        return list;
    }

    /**
     * Build a ClientRules from the current settings (IP allow list + users).
     */
    public final ClientRules buildClientRules() {
        // A lone "." is kept when the allow list is off or empty; parseIpList turns it into a
        // one-entry AllowList.
        String allowIpCSV = ".";
        if (settings.onlyAllowIps && settings.allowIps.size() > 0) {
            allowIpCSV = "";
            Iterator<AllowIpEntry> it = settings.allowIps.iterator();
            while (it.hasNext()) {
                AllowIpEntry entry = it.next();
                allowIpCSV = allowIpCSV + entry.ip + ";";
            }
            // Example: entries a and b build "a;b;", and the trailing ';' is cut to give "a;b".
            if (allowIpCSV.length() > 1) {
                allowIpCSV = allowIpCSV.substring(0, allowIpCSV.length() - 1);
            }
        }
        Hashtable users = null;
        if (settings.users.size() > 0) {
            users = new Hashtable();
            Iterator<UserEntry> it = settings.users.iterator();
            while (it.hasNext()) {
                UserEntry entry = it.next();
                // Only names are stored, each mapped to an empty string, so no passwords reach
                // ClientRules. users stays null when the user list is empty.
                users.put(entry.username, "");
                Log.i("SOCKSTESTUSER", entry.username);
            }
        }
        ClientRules rules = new ClientRules();
        AllowList allowList = parseIpList(allowIpCSV);
        rules.configure(allowList, users);
        return rules;
    }

    public final void sendError(String message, String consoleIp) {
        // When logging is off, nothing is sent and there is no pause.
        if (settings.logging) {
            synchronized (broadcastIntent) {
                broadcastIntent.putExtra("time", new Date().getTime());
                broadcastIntent.putExtra("from", "ClassThreadSOCKS");
                broadcastIntent.putExtra("server_uniqueid", settings.id);
                broadcastIntent.putExtra("server_name", settings.name);
                broadcastIntent.putExtra("server_type", settings.type);
                broadcastIntent.putExtra("connection_ip", consoleIp);
                broadcastIntent.putExtra("data_type", "error");
                broadcastIntent.putExtra("data_message", message);
                context.sendBroadcast(new Intent(broadcastIntent));
            }
            try {
                // Pauses the calling thread for 100 ms after each error broadcast.
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
    }

    public final boolean stop() {
        running = false;
        try {
            // Exceptions are ignored, including a NullPointerException when stop runs before the
            // server thread has created socksServer.
            socksServer.stop();
        } catch (Exception e) {
        }

        return true;
    }

    public final void sendUpdate(String printString, String consoleIp) {
        if (settings.logging) {
            synchronized (broadcastIntent) {
                broadcastIntent.putExtra("time", new Date().getTime());
                broadcastIntent.putExtra("from", "ClassThreadSOCKS");
                broadcastIntent.putExtra("server_uniqueid", settings.id);
                broadcastIntent.putExtra("server_name", settings.name);
                broadcastIntent.putExtra("server_type", settings.type);
                broadcastIntent.putExtra("connection_ip", consoleIp);
                broadcastIntent.putExtra("data_type", "update");
                broadcastIntent.putExtra("data_message", printString);
                // The extras are still written when only errors are logged, but the broadcast is
                // then skipped.
                if (settings.logErrorsOnly == false) {
                    context.sendBroadcast(new Intent(broadcastIntent));
                }
            }
        }
    }

    public final boolean start() {
        // respawn is reset so a request from an earlier run doesn't carry into this one.
        running = true;
        respawn = false;

        // Each call starts a new thread and returns true at once. Later setup failures are
        // reported only by broadcast from that thread.
        serverThread = new Thread(new ServerStarter(this));
        serverThread.start();

        return true;
    }
}
