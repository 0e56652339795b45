/*
 * Runs Dynamic DNS updates and reports each outcome as a broadcast. start clears publicIp and runs
 * PublicIpTask on a new thread, which then calls finish. finish fills the URL template, makes one
 * HTTP(S) request and sends an error or update intent. The intents carry the server's id, name and
 * type under the action set in the constructor. The logging flags and runOnce decide which intents
 * are sent.
 */
package com.seldetra.socksserverultimate;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A Dynamic DNS updater ("dydns1"). One update: PublicIpTask asks the vendor's web API for the
 * public IP, then finish() calls the update URL of the provider. ServerHandler repeats it with a
 * Timer (DynDnsUpdateTask); the test button of viewServerDyDNS runs it once (settings.runOnce).
 */
public final class DynDnsUpdater {
	public Context context;
	public ServerConfig settings;
	boolean running = false;
	Timer timer;
	/**
	 * An empty value means no IP is known. start clears it before every run, so an IP from an
	 * earlier run is never sent.
	 */
	String publicIp = "";

	/**
	 * The constructor overwrites this with the package_name string plus "update", and receivers
	 * must listen for that action.
	 */
	String updateAction = "com.seldetra.serverthreadupdate";

	public DynDnsUpdater(Context parentContext, ServerConfig config) {
		context = parentContext;
		settings = config;

		updateAction = context.getResources().getString(R.string.package_name) + "update";
	}

	/** Runs one update: gets the public IP on a new thread, which then calls finish(). */
	public final void start() {
		publicIp = "";
		new Thread(new PublicIpTask(this)).start();
	}

	/** Calls the update URL with the variables filled in and logs the provider's answer. */
	public final void finish() {
		// An empty IP means the lookup failed or never set it. This error carries an empty
		// connection_ip.
		if (publicIp.equals("")) {
			sendError("Dynamic DNS update skipped: the public IP could not be retrieved.", "");
			return;
		}

		try {
			// Each value is URL-encoded as UTF-8, and replace swaps every occurrence of a
			// placeholder. For example, the hostname "my host" becomes "my+host". A null setting
			// makes encode throw, which the catch reports.
			String url = settings.url
					.replace("%hostname%", encode(settings.hostname))
					.replace("%username%", encode(settings.username))
					.replace("%password%", encode(settings.password))
					.replace("%name%", encode(settings.name))
					.replace("%ip%", encode(publicIp))
					.replace("%devicemodel%", encode(Build.MODEL))
					.replace("%device%", encode(Build.DEVICE));

			// openConnection does no network I/O, so the request goes out at getResponseCode.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Without "check SSL certificate" the connection uses the updater's own trust manager
			// and hostname verifier.
			if (connection instanceof HttpsURLConnection && !settings.sslEnabled) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new TrustAllManager(this) }, new SecureRandom());
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier(new AllowAllHostnameVerifier(this));
			}

			int code = connection.getResponseCode();
			// Codes from 400 up are failures. Any lower code, such as 200, has its body read and
			// reported as an update.
			if (code >= 400) {
				sendError("Dynamic DNS update failed: the provider answered HTTP " + code + ".", publicIp);
				connection.disconnect();
				return;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Reads the whole body in 1024-byte chunks until read returns -1.
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			connection.disconnect();

			// The body is decoded as UTF-8 and trimmed, so an answer of "good\n" is logged as
			// "good".
			sendUpdate("Dynamic DNS updated, provider answered: " + body.toString("UTF-8").trim(), publicIp);
		} catch (Exception e) {
			sendError("Dynamic DNS update failed, the provider could not be reached: " + e.getMessage(), publicIp);
		}
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Always returns true. Timer.cancel stops future runs but lets a run already in progress
	 * finish.
	 */
	public final boolean stop() {
		running = false;
		if (timer != null) {
			timer.cancel();
		}
		return true;
	}

	private Intent createIntent(String type, String message, String consoleIp) {
		// time is the epoch milliseconds at which the intent is built. from and server_type let
		// receivers tell the sender and server kind apart.
		Intent broadcastIntent = new Intent(updateAction);
		broadcastIntent.putExtra("time", new Date().getTime());
		broadcastIntent.putExtra("from", "ClassThreadDYDNS");
		broadcastIntent.putExtra("server_uniqueid", settings.id);
		broadcastIntent.putExtra("server_name", settings.name);
		broadcastIntent.putExtra("server_type", settings.type);
		broadcastIntent.putExtra("connection_ip", consoleIp);
		broadcastIntent.putExtra("data_type", type);
		broadcastIntent.putExtra("data_message", message);
		return broadcastIntent;
	}

	/** Errors are sent when logging is on; a test run (runOnce) always sends them to its dialog. */
	public final void sendError(String message, String consoleIp) {
		if (settings.logging || settings.runOnce) {
			context.sendBroadcast(createIntent("error", message, consoleIp));
		}
	}

	/** Updates are sent when logging is on and not only errors are logged, or in a test run. */
	public final void sendUpdate(String printString, String consoleIp) {
		// For example, with logging on and errors only, errors are sent and updates are not. With
		// logging off, neither is sent unless runOnce is set.
		if (settings.runOnce || (settings.logging && !settings.logErrorsOnly)) {
			context.sendBroadcast(createIntent("update", printString, consoleIp));
		}
	}
}
