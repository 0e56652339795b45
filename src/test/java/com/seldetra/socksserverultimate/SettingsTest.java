/*
 * Covers the settings screen, viewSettings, and the locks serviceAll takes. acquireLocks takes a
 * wake lock and a Wi-Fi lock, and destroying the service releases both. Saving the full keep-alive
 * option makes the service hold a full wake lock. Back with changes asks whether to save; Yes
 * writes the boolean preferences and, with the sdcard box ticked, moves the server list to
 * external storage. tearDown clears the service one test puts into DataAccess, so later tests
 * don't reach it.
 */
package com.seldetra.socksserverultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen and the wake and Wi-Fi locks it asks the service for. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		DataAccess.getInstance().service = null;
	}

	private static int level(PowerManager.WakeLock lock) {
		// The level is kept in the lock's mFlags; masking with WAKE_LOCK_LEVEL_MASK drops extra
		// flag bits and leaves the level, partial or full.
		return (Integer) ReflectionHelpers.getField(lock, "mFlags") & PowerManager.WAKE_LOCK_LEVEL_MASK;
	}

	@Test
	public void keepAliveHoldsLocksWhileTheServiceRuns() {
		ServiceController<serviceAll> controller = Robolectric.buildService(serviceAll.class).create();
		controller.get().acquireLocks();
		// The wake lock is taken from Robolectric's record of the latest one created, while the
		// Wi-Fi lock is read from the service's own field.
		PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
		WifiManager.WifiLock wifi = controller.get().wifiLock;
		assertTrue(wake.isHeld() && wifi.isHeld());
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, level(wake));
		controller.destroy();
		// Destroying the service must release both locks.
		assertFalse(wake.isHeld() || wifi.isHeld());
	}

	@Test
	public void savedFullKeepAliveGivesTheServiceAFullWakeLock() {
		serviceAll svc = Robolectric.buildService(serviceAll.class).create().get();
		// The settings screen reaches the running service through DataAccess, which is how a save
		// can change the service's wake lock.
		DataAccess.getInstance().service = svc;
		viewSettings activity = Robolectric.buildActivity(viewSettings.class).setup().get();
		activity.fullKeepAliveCheck.setChecked(true);
		// The Save button.
		((ViewGroup) activity.settingsLayout.getChildAt(activity.settingsLayout.getChildCount() - 1)).getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
		PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
		// The latest wake lock is the one the save made the service take; it must be held at the
		// full level.
		assertTrue(wake.isHeld());
		assertEquals(PowerManager.FULL_WAKE_LOCK, level(wake));
	}

	@Test
	public void backWithChangesAsksAndYesSaves() {
		ServerList list = new ServerList();
		// Only the list's size is checked after the move, so a single plain entry is enough.
		list.servers.add("server");
		Utils.saveServerList(app, list);
		viewSettings activity = Robolectric.buildActivity(viewSettings.class).setup().get();

		// The keep-alive box governs the full keep-alive box.
		activity.keepAliveCheck.setChecked(false);
		// Unticking keep-alive disables the full keep-alive box, and ticking it enables the box
		// again.
		assertFalse(activity.fullKeepAliveCheck.isEnabled());
		activity.keepAliveCheck.setChecked(true);
		assertTrue(activity.fullKeepAliveCheck.isEnabled());
		activity.wifiLockCheck.setChecked(false);
		activity.startOnBootCheck.setChecked(true);
		activity.sdcardCheck.setChecked(true);

		// Several boxes changed, so back asks instead of closing.
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to save the settings?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		Preferences p = new Preferences(app);
		assertTrue(p.getBoolean("startonboot", false) && p.getBoolean("sdcard", false) && p.getBoolean("keepdevicealive", false));
		assertFalse(p.getBoolean("keepwifilock", true));
		// The server list moved with the sdcard choice.
		assertTrue(Utils.serverFile(app).getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
		assertEquals(1, Utils.loadServerList(app).servers.size());
	}
}
