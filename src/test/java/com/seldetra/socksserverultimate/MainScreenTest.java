/*
 * Drives the main activity, viewStart, under Robolectric together with a real serviceAll. The
 * tests check the server rows and their popup menu, the options menu, the service log and its
 * filter, and the rating dialog. Each test first clears the shared DataAccess state and saves a
 * server list through Utils. It then calls bind before open, so the activity's bindService reaches
 * the created service. Helpers read rows from the list adapter and lines from the service's log
 * layout, probe ports with real sockets, and idle the main looper so updates from server threads
 * reach the UI.
 */
package com.seldetra.socksserverultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen with the bound service, its server rows, menu, log and rater. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static Application app;
	static ServiceController<serviceAll> service;

	/**
	 * DataAccess.getInstance hands every test the same object, so its service, list view and
	 * servers are cleared here; otherwise one test's rows or bound service would show up in the
	 * next. Setting mssg_settings to true keeps the information dialog closed, so it never becomes
	 * the latest dialog that the menu helper searches.
	 */
	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		DataAccess data = DataAccess.getInstance();
		data.service = null;
		data.mainListView = null;
		data.servers.clear();
		new Preferences(app).putBoolean("mssg_settings", true);
	}

	@After
	public void stopServers() {
		// Destroying the controller runs serviceAll's teardown, which the exit test shows closes
		// its servers' ports; without it a server left listening could keep a port taken into
		// later tests.
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** The host's part: builds serviceAll and lets bindService reach it. */
	static serviceAll bind() {
		Intent intent = new Intent(app, serviceAll.class);
		service = Robolectric.buildService(serviceAll.class, intent).create();
		// Robolectric does not start a service for bindService by itself; registering the binder
		// from onBind under serviceAll's component name makes the activity's bind connect to this
		// very instance, which is why bind must run before open.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceAll.class), service.get().onBind(intent));
		return service.get();
	}

	static viewStart open(Intent intent) {
		// setup takes the activity through create, start and resume; the idle that follows runs
		// work posted to the main looper, such as the service connection callback that fills
		// DataAccess.mainListView.
		viewStart activity = Robolectric.buildActivity(viewStart.class, intent).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls at most 100 times, 50 ms apart (about 5 seconds), idling the main looper each round so
	 * broadcasts from server threads are handled; the last check is an assertion, so a condition
	 * that never holds fails the test instead of returning quietly.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Every field except name and port is fixed (no SSL, no allow list, no users, no proxies, 180
	 * for each timeout); tests change fields such as startDirectly or sslEnabled on the result
	 * before saving it.
	 */
	static ServerConfig socks(String name, int port) {
		return new ServerConfig(Utils.generateServerId(), name, "socks1", false, "", port, true, false, false, false,
				false, new ArrayList<AllowIpEntry>(), new ArrayList<UserEntry>(), new ArrayList(), new ArrayList<ProxyEntry>(),
				false, false, false, true, "", 0, "", "", false, 180, 180, 180, 65535, 0);
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed before returning
		// so that the server under test can bind the same number.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/**
	 * The activity and service read this saved list when they open, so save must come before bind
	 * and open.
	 */
	static void save(ServerConfig... servers) {
		ServerList list = new ServerList();
		for (ServerConfig server : servers)
			list.servers.add(server);
		Utils.saveServerList(app, list);
	}

	static String row(int position) {
		ListView list = DataAccess.getInstance().mainListView;
		// The row is built through the adapter instead of taken from the list's children, so it
		// works even though the list is never laid out; the result reads "text1: text2", for
		// example "alpha: stopped - 0 users - port 40000".
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.text1)).getText() + ": " + ((TextView) row.findViewById(R.id.text2)).getText();
	}

	static ArrayList<String> log() {
		ArrayList<String> lines = new ArrayList<String>();
		// The log is read straight from the service's layout children, top to bottom, so only the
		// lines currently displayed count, which is what the filter test depends on.
		LinearLayout log = DataAccess.getInstance().service.logLayout;
		for (int i = 0; i < log.getChildCount(); i++)
			lines.add(((TextView) log.getChildAt(i)).getText().toString());
		return lines;
	}

	static boolean listening(int port) {
		try {
			// Any exception, a refused connection included, counts as not listening.
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void menu(viewStart activity, String item) {
		// The popup is taken to be the latest dialog; the item is then found by its visible text
		// and clicked, and idle runs whatever the click posted.
		activity.menuPopup.show(null);
		ServerEditorTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item).performClick();
		idle();
	}

	@Test
	public void opensWithTheServiceBoundAndShowsListAndLog() {
		// false lets the information dialog open on this launch, so it can be dismissed with its
		// box ticked further down.
		new Preferences(app).putBoolean("mssg_settings", false);
		bind();
		viewStart activity = open(null);
		// No list was saved, so the bound service shows no rows.
		assertEquals(0, DataAccess.getInstance().mainListView.getCount());
		assertTrue(DataAccess.getInstance().mainListView.getParent() == activity.mainLayout);
		ArrayList<String> log = log();
		assertTrue(log.get(log.size() - 1).endsWith("[system] - Service created..."));
		// The information shows until "Don't show this again" is ticked.
		activity.messageView.dontShowAgainCheckBox.setChecked(true);
		ServerEditorTest.click(ServerEditorTest.lastAlert(), ServerEditorTest.YES);
		assertTrue(new Preferences(app).getBoolean("mssg_settings", false));
	}

	@Test
	public void rowsStartStopEditAndDeleteTheirServers() throws Exception {
		int port = freePort();
		ServerConfig dyndns = new ServerConfig("d1", "beta", "dydns1", true, "", "", "http://127.0.0.1:1/", 0, "h", "", 10,
				false, false, false, false, false, false, false, false);
		save(socks("alpha", port), dyndns);
		bind();
		viewStart activity = open(null);
		assertEquals("alpha: stopped - 0 users - port " + port, row(0));
		// The second config is built with the other constructor and type "dydns1"; its row shows
		// only the state, with no user count or port.
		assertEquals("beta: stopped", row(1));

		ServerEditorTest.menu(DataAccess.getInstance().mainListView, 0, "Start");
		// The row text changes as soon as Start is chosen, before the server thread has bound its
		// port.
		assertEquals("alpha: started - 0 users - port " + port, row(0));
		// Its first two messages, both sent before the main looper runs, show as two lines in the order sent.
		String listen = "Listening for connections (port: " + port + ")...";
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The broadcast list is copied before each search because the server thread may still be
		// appending to it; the loop waits up to about 5 seconds for the listening message and
		// idles only afterwards, so both queued messages are handled in one run.
		for (int i = 0; i < 100 && new ArrayList<Intent>(sent).stream().noneMatch(it -> listen.equals(it.getStringExtra("data_message"))); i++)
			Thread.sleep(50);
		idle();
		List<String> lines = log().stream().filter(l -> l.contains("[alpha] - ")).collect(Collectors.toList());
		assertTrue(lines.get(0).endsWith("[alpha] - " + listen));
		assertTrue(lines.get(1).endsWith("[alpha] - Setting no authentication (no users/no ip)..."));
		assertTrue(listening(port));

		ServerEditorTest.menu(DataAccess.getInstance().mainListView, 0, "Stop");
		assertEquals("alpha: stopped - 0 users - port " + port, row(0));
		// Stopping is not instant on the port, so the check polls until connections are refused.
		waitFor(() -> !listening(port));
		assertTrue(DataAccess.getInstance().service.runningThreads.isEmpty());

		// Edit on the DynDNS row starts viewServerDyDNS with that server's id; Robolectric only
		// records the started Intent.
		ServerEditorTest.menu(DataAccess.getInstance().mainListView, 1, "Edit");
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(viewServerDyDNS.class.getName(), edit.getComponent().getClassName());
		assertEquals("d1", edit.getStringExtra("_server_uniqueid"));
		// Delete removes the row and also rewrites the saved list, leaving one server on disk.
		ServerEditorTest.menu(DataAccess.getInstance().mainListView, 1, "Delete");
		assertEquals(1, DataAccess.getInstance().mainListView.getCount());
		assertEquals(1, Utils.loadServerList(app).servers.size());

		menu(activity, "Add SOCKS server");
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(viewServerSOCKS.class.getName(), add.getComponent().getClassName());
		// An empty id asks the SOCKS editor for a new server.
		assertEquals("", add.getStringExtra("_server_uniqueid"));
	}

	@Test
	public void aServerThatStopsOnItsOwnShowsStopped() throws Exception {
		// With SSL on, the built-in certificate off and a keystore path that does not exist, the
		// server thread fails while opening the file and must report its own stop without anyone
		// choosing Stop.
		ServerConfig broken = socks("ssl", freePort());
		broken.sslEnabled = true;
		broken.useOwnCert = false;
		broken.keystoreFile = "/no/such/keystore";
		save(broken);
		bind();
		open(null);
		ServerEditorTest.menu(DataAccess.getInstance().mainListView, 0, "Start");
		waitFor(() -> log().get(0).contains("[ssl] - Error: java.io.FileNotFoundException"));
		assertTrue(row(0).startsWith("ssl: stopped"));
	}

	@Test
	public void filterShowsOnlyMatchingLogLines() {
		bind();
		viewStart activity = open(null);
		int all = log().size();
		// The first child of statusView is the filter field; each change of its text rebuilds the
		// visible log at once.
		EditText filter = (EditText) service.get().statusView.getChildAt(0);
		filter.setText("created");
		assertEquals(1, log().size());
		assertTrue(all > 1 && log().get(0).contains("Service created..."));
		filter.setText("");
		assertEquals(all, log().size());
	}

	@Test
	public void exitStopsTheServiceAndItsServers() throws Exception {
		int port = freePort();
		ServerConfig server = socks("exiting", port);
		// startDirectly makes the server start as soon as the service loads the list, so the port
		// comes up without any click.
		server.startDirectly = true;
		save(server);
		bind();
		viewStart activity = open(null);
		waitFor(() -> listening(port));
		menu(activity, "Exit");
		assertTrue(activity.isFinishing());
		// Exit finishes the activity and asks to stop serviceAll; Robolectric only records that
		// request, so the controller is destroyed by hand to run the service's shutdown.
		assertEquals(serviceAll.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy(); // the host's part
		service = null;
		waitFor(() -> !listening(port));
	}

	@Test
	public void raterAsksFromTheSecondLaunchTwoDaysOnUntilNoThanks() {
		android.content.SharedPreferences rater = app.getSharedPreferences("apprater", 0);
		// A first-launch date three days back is old enough; the first open still shows no dialog,
		// so one launch is too few.
		rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
		bind();
		open(null);
		assertNull(ShadowDialog.getLatestDialog());
		// Second launch, but the first-launch date is now, so the age rule is not met.
		rater.edit().putLong("date_firstlaunch", System.currentTimeMillis()).commit();
		open(null);
		assertNull(ShadowDialog.getLatestDialog());

		// Third launch with the date three days back again: both the count and the age are met and
		// the rater shows.
		rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
		open(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ServerEditorTest.find(dialog.getWindow().getDecorView(), "No, thanks").performClick();
		assertFalse(dialog.isShowing());
		// reset clears the recorded latest dialog, so the next assertNull only sees what the
		// fourth open shows.
		ShadowDialog.reset();
		open(null);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
