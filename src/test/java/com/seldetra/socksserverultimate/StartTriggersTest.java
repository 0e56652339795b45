/*
 * Tests the app's automatic start paths under Robolectric: a boot-completed broadcast, a clean
 * open of the start screen, and Wi-Fi connectivity broadcasts. Each test saves server configs,
 * fires the trigger through the application context, runs queued work with idle(), then checks the
 * start screen rows and the log through helpers shared with MainScreenTest. The tests rely on rows
 * following the saved order and on log().get(0) being the newest line.
 */
package com.seldetra.socksserverultimate;

import static com.seldetra.socksserverultimate.MainScreenTest.app;
import static com.seldetra.socksserverultimate.MainScreenTest.bind;
import static com.seldetra.socksserverultimate.MainScreenTest.freePort;
import static com.seldetra.socksserverultimate.MainScreenTest.idle;
import static com.seldetra.socksserverultimate.MainScreenTest.open;
import static com.seldetra.socksserverultimate.MainScreenTest.save;
import static com.seldetra.socksserverultimate.MainScreenTest.log;
import static com.seldetra.socksserverultimate.MainScreenTest.row;
import static com.seldetra.socksserverultimate.MainScreenTest.socks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Servers started on boot, on opening the app clean, and by joining or leaving Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class StartTriggersTest {
	/**
	 * Kept only to reuse MainScreenTest's per-test reset and server shutdown.
	 */
	MainScreenTest main = new MainScreenTest();

	@Before
	public void reset() {
		main.reset();
	}

	@After
	public void stopServers() {
		main.stopServers();
	}

	/**
	 * Builds a SOCKS config on a free port with a fixed id and logging off; each test sets the
	 * trigger flag it exercises before save.
	 */
	static ServerConfig server(String name, String id) throws Exception {
		ServerConfig server = socks(name, freePort());
		server.id = id;
		server.logging = false;
		return server;
	}

	@Test
	public void bootOpensTheAppOnlyWhenSetAndStartsTheBootServers() throws Exception {
		ServerConfig boot = server("boot", "b"), direct = server("direct", "d");
		boot.startOnBoot = true;
		direct.startDirectly = true;
		save(boot, direct);
		// Without the startonboot preference, the boot broadcast must open no activity, even
		// though a server is marked startOnBoot.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// With the preference set, the same broadcast opens viewStart; passing that intent to
		// open() makes it a boot start, which starts the startOnBoot server but not the
		// startDirectly one.
		new Preferences(app).putBoolean("startonboot", true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(viewStart.class.getName(), opened.getComponent().getClassName());
		bind();
		open(opened);
		assertTrue(row(0).startsWith("boot: started"));
		assertTrue(row(1).startsWith("direct: stopped"));
		assertTrue(log().get(0).endsWith("Device booted..."));
	}

	@Test
	public void openingCleanStartsTheStartDirectlyServersOnce() throws Exception {
		ServerConfig direct = server("direct", "d");
		direct.startDirectly = true;
		save(direct, server("other", "o"));
		serviceAll svc = bind();
		// open(null) is the clean open, so only startDirectly servers start.
		open(null);
		assertTrue(row(0).startsWith("direct: started"));
		assertTrue(row(1).startsWith("other: stopped"));
		// A second clean open must not start the server again: one running thread, not two.
		open(null);
		assertEquals(1, svc.runningThreads.size());
	}

	/**
	 * A null ssid publishes a disconnected TYPE_WIFI network and broadcasts it with no WifiInfo;
	 * otherwise the network is connected and SSID and BSSID are set on the WifiManager before the
	 * broadcast, so a receiver reading the connection info sees them.
	 */
	static void wifi(String ssid, String bssid) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		if (ssid == null) {
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
			idle();
			return;
		}
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID(ssid);
		shadowOf(wifiInfo).setBSSID(bssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		idle();
	}

	@Test
	public void wifiServersFollowTheNetwork() throws Exception {
		wifi("HomeNet", "00:11:22:33:44:55");
		ServerConfig home = server("home", "h");
		home.wifiAutoStart = true;
		// Reads the SSID back through WifiManager instead of using the literal, so the saved value
		// and the quoted name checked in the log match whatever form getSSID returns.
		home.wifiSsid = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
		save(home, server("plain", "p"));
		bind();
		open(null);
		// The same network is broadcast again once the screen is open, and this broadcast starts
		// the home server; the plain server has no Wi-Fi rule.
		wifi("HomeNet", "00:11:22:33:44:55");
		assertTrue(row(0).startsWith("home: started"));
		assertTrue(row(1).startsWith("plain: stopped"));
		assertTrue(log().get(0).contains("Wifi connected to network \"" + home.wifiSsid + "\""));

		// A different SSID stops the home server, and returning to HomeNet starts it again.
		wifi("Other", "66:77:88:99:aa:bb");
		assertTrue(row(0).startsWith("home: stopped"));
		wifi("HomeNet", "00:11:22:33:44:55");
		assertTrue(row(0).startsWith("home: started"));

		wifi(null, null);
		assertTrue(row(0).startsWith("home: stopped"));
		// A second loss broadcast while already disconnected must add no log line.
		int lines = log().size();
		wifi(null, null);
		assertEquals(lines, log().size());
		assertTrue(log().get(0).endsWith("Wifi connection was lost..."));
	}
}
