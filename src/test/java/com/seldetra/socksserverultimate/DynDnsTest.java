/*
 * Exercises the DynDNS side end to end under Robolectric. It covers viewServerDyDNS loading
 * presets from VendorWebApi on port 80, its Test and Save buttons, a ServerHandler running a saved
 * updater inside serviceAll, and DynDnsUpdater's error messages. Each test starts only what it
 * needs: the web API, and a loopback HTTP server playing the DynDNS provider whose request URIs
 * collect in requests. tearDown stops whichever of the two is up, so the next test can bind port
 * 80 again. Background work is awaited with waitFor, which keeps the main looper draining.
 */
package com.seldetra.socksserverultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.seldetra.socksserverultimate.webapi.VendorWebApi;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The DynDNS editor with the web API stand-in, its test run, and the timed updater. */
@RunWith(RobolectricTestRunner.class)
public class DynDnsTest {
	Application app = RuntimeEnvironment.getApplication();
	VendorWebApi api = new VendorWebApi();
	boolean apiUp;
	HttpServer provider;
	/**
	 * Written from the HTTP server's threads while the test thread reads it, hence a copy-on-write
	 * list.
	 */
	List<String> requests = new CopyOnWriteArrayList<String>();

	@After
	public void tearDown() {
		// api.stop runs only after a successful startApi, so tests that never start the web API
		// don't stop it.
		if (apiUp)
			api.stop();
		if (provider != null)
			provider.stop(0);
	}

	private void startApi() throws Exception {
		api.start(80);
		apiUp = true;
	}

	/** A DynDNS provider on 127.0.0.1 that records each request URI and answers with the status. */
	private String startProvider(int status) throws Exception {
		// Port 0 lets the system pick a free port; the returned URL uses it, with placeholders in
		// percent signs that the app fills in.
		provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		provider.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = "good 127.0.0.1".getBytes();
			// The body says good even under an error status, which lets a test check that an error
			// answer is not logged as success.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		provider.start();
		return "http://127.0.0.1:" + provider.getAddress().getPort()
				+ "/nic/update?hostname=%hostname%&user=%username%&pw=%password%&myip=%ip%";
	}

	private static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
		// Example: 20 seconds sets the deadline 20000 ms ahead; the loop checks every 50 ms and
		// fails once past it.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Idling first runs callbacks posted to the main thread, which is where the editor and
			// receivers update.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}

	private viewServerDyDNS open() {
		Intent intent = new Intent(app, viewServerDyDNS.class).putExtra("_server_uniqueid", "");
		return Robolectric.buildActivity(viewServerDyDNS.class, intent).setup().get();
	}

	private static boolean presetsShown(viewServerDyDNS editor) {
		return editor.presetSpinner.getVisibility() == View.VISIBLE;
	}

	/**
	 * Searches the view tree depth-first by button text and returns the first match, or null when
	 * no button in the tree has that text.
	 */
	private static Button button(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && ((Button) child).getText().toString().equals(text))
				return (Button) child;
			if (child instanceof ViewGroup && button((ViewGroup) child, text) != null)
				return button((ViewGroup) child, text);
		}
		return null;
	}

	private viewServerDyDNS fill(String url) throws Exception {
		viewServerDyDNS editor = open();
		// Waiting for the presets means loading is over before the fields are set.
		waitFor(() -> presetsShown(editor), 20);
		editor.urlField.setText(url);
		editor.hostnameField.setText("home.example.org");
		editor.usernameField.setText("alice");
		editor.passwordField.setText("s3cret");
		return editor;
	}

	@Test
	public void presetsLoadFromTheWebApiAndPickingOneFillsTheUrl() throws Exception {
		startApi();
		viewServerDyDNS editor = open();
		waitFor(() -> presetsShown(editor), 20);
		assertEquals(View.GONE, editor.progressBar.getVisibility());
		assertEquals("Custom", editor.presetSpinner.getItemAtPosition(0));
		assertEquals(4, editor.presetSpinner.getCount());

		// The real spinner lays out the picked row and then tells its listener.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			editor.presetSpinner.setSelection(1);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		// Picking row 1 copies that preset's URL template into the URL field.
		assertEquals(editor.presetUrls[1], editor.urlField.getText().toString());
		assertTrue(editor.presetUrls[1].contains("%hostname%"));
	}

	@Test
	public void withTheWebApiDownTheEditorSaysSoAndRetryLoads() throws Exception {
		viewServerDyDNS editor = open();
		// Nothing listens on port 80 yet, so the load fails and the editor shows its error dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("could not be loaded"));
		assertFalse(presetsShown(editor));

		// An answer that starts with err_ ends the loading with the same message.
		provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		provider.createContext("/", exchange -> {
			byte[] body = "err_app!()()()()!".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		provider.start();
		// The dialog's positive button retries; waiting for a different dialog instance proves a
		// new error was shown.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 20);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().contains("could not be loaded"));
		// Port 80 is freed here so startApi can bind it for the final retry.
		provider.stop(0);
		provider = null;

		startApi();
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> presetsShown(editor), 20);
		assertEquals(4, editor.presetSpinner.getCount());
	}

	@Test
	public void testButtonRunsOneUpdateAndShowsTheAnswer() throws Exception {
		startApi();
		viewServerDyDNS editor = fill(startProvider(200));

		button(editor.settingsLayout, "Test").performClick();
		waitFor(() -> editor.testStatusView.getText().toString().contains("good 127.0.0.1"), 20);
		// Every placeholder in the template is replaced: hostname, user and password from the
		// form, and myip with 127.0.0.1.
		assertEquals("/nic/update?hostname=home.example.org&user=alice&pw=s3cret&myip=127.0.0.1", requests.get(0));
	}

	@Test
	public void savedUpdaterUpdatesEveryIntervalAndLogsUntilStopped() throws Exception {
		startApi();
		viewServerDyDNS editor = fill(startProvider(200));
		editor.nameField.setText("homeddns");
		editor.intervalField.setText("1");
		button(editor.settingsLayout, "Save").performClick();
		// Save finishes the editor and stores the updater as the first entry of DataAccess's
		// server list.
		assertTrue(editor.isFinishing());

		ServerConfig config = DataAccess.getInstance().servers.get(0);
		assertEquals("dydns1", config.type);
		assertEquals(1, config.interval);
		serviceAll svc = Robolectric.buildService(serviceAll.class).create().get();
		// What binding the main screen does: the service keeps the log from now on.
		svc.onBound();
		ServerHandler handler = new ServerHandler(svc, config);
		assertTrue(handler.start());
		// Up to 70 seconds are allowed for the first update, and exactly one provider request must
		// have been made by then.
		waitFor(() -> svc.logItems.stream().anyMatch(
				item -> item.get("data_message").contains("good 127.0.0.1")), 70);
		assertEquals(1, requests.size());

		assertTrue(handler.stop());
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so this shows stop
		// cancelled the updater's timer.
		assertFalse(handler.dynDnsController.running);
		try {
			handler.dynDnsController.timer.schedule(new TimerTask() {
				public void run() {}
			}, 1);
			fail("timer still scheduling");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void updateErrorsAreLoggedEvenWhenOnlyErrorsAreLogged() throws Exception {
		List<String> log = new ArrayList<String>();
		// Collects the message of each broadcast on the app's update action, which is where the
		// updater reports.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				log.add(intent.getStringExtra("data_message"));
			}
		}, new IntentFilter(app.getString(R.string.package_name) + "update"));
		ServerConfig config = new ServerConfig("d1", "home", "dydns1", true, "", "alice", startProvider(401), 0,
				"home.example.org", "s3cret", 10, true, true, false, false, false, false, false, false);

		// No public IP: the web API is down.
		new DynDnsUpdater(app, config).start();
		// With the web API down no public IP can be obtained, so the provider is never called.
		waitFor(() -> log.stream().anyMatch(m -> m.contains("public IP could not be retrieved")), 20);
		assertTrue(requests.isEmpty());

		// The provider answers with an HTTP error.
		startApi();
		new DynDnsUpdater(app, config).start();
		// The provider answers 401 with a body containing good, and the logged message reports the
		// status instead.
		waitFor(() -> log.stream().anyMatch(m -> m.contains("HTTP 401")), 20);
		assertEquals(1, requests.size());

		// The provider can't be reached.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		config.url = "http://127.0.0.1:" + closed.getLocalPort() + "/nic/update";
		new DynDnsUpdater(app, config).start();
		waitFor(() -> log.stream().anyMatch(m -> m.contains("could not be reached")), 20);
		// None of the three runs logged success, although the 401 answers carried good in their
		// body.
		assertFalse(log.stream().anyMatch(m -> m.contains("good")));
	}
}
