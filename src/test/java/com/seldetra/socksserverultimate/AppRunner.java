/*
 * Runs the whole app inside one Robolectric test method and never returns. It starts the web API
 * on port 80 if it can, creates the service and wires it into bind calls, then sets up viewStart.
 * An endless loop renders the screen as text from DataAccess's list view and the service's log
 * layout, either of which may still be null early on.
 */
package com.seldetra.socksserverultimate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldetra.socksserverultimate.webapi.VendorWebApi;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android would, with Robolectric as the host: builds serviceAll, lets
 * bindService reach it, opens viewStart, then keeps the main looper running and prints the main
 * screen (server rows and the log) whenever it changes, until interrupted. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
	public static void main(String[] args) {
		// Robolectric needs its JUnit runner, so main runs this class through JUnitCore instead of
		// calling run directly.
		JUnitCore.runClasses(AppRunner.class);
	}

	@Test
	public void run() throws Exception {
		try {
			new VendorWebApi().start(80);
		} catch (Exception e) {
			System.out.println("Web API stand-in not started: " + e);
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, serviceAll.class);
		serviceAll service = Robolectric.buildService(serviceAll.class, intent).create().get();
		// Without this, viewStart's bindService would not deliver this service's binder to its
		// connection listener.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceAll.class), service.onBind(intent));
		Robolectric.buildActivity(viewStart.class).setup();
		String shown = "";
		while (true) {
			// Runs the tasks other threads posted to the main looper, so screen changes land
			// before each snapshot.
			shadowOf(Looper.getMainLooper()).idle();
			StringBuilder screen = new StringBuilder("== Servers\n");
			ListView list = DataAccess.getInstance().mainListView;
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				android.view.View row = list.getAdapter().getView(i, null, list);
				screen.append(((TextView) row.findViewById(R.id.text1)).getText()).append(" - ")
						.append(((TextView) row.findViewById(R.id.text2)).getText()).append('\n');
			}
			screen.append("== Log\n");
			LinearLayout log = service.logLayout;
			for (int i = 0; log != null && i < log.getChildCount(); i++)
				screen.append(((TextView) log.getChildAt(i)).getText()).append('\n');
			// Only a snapshot that differs from the last one is printed, so the output stays quiet
			// between events.
			if (!screen.toString().equals(shown)) {
				shown = screen.toString();
				System.out.println(shown);
			}
			Thread.sleep(200);
		}
	}
}
