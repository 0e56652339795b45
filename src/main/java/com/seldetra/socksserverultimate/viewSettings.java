/*
 * Lets the user change five boolean settings stored through Preferences. onCreate reads the stored
 * values into the fields and builds the check boxes from them, so the fields stay the loaded copy
 * while the boxes hold the edits. Back compares the two and either leaves or asks whether to save.
 * The Save button and the dialog both end in save or discardChanges, and each of those finishes
 * the activity. save also moves the server list when its storage place changes and asks the bound
 * service to retake its locks.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The app settings: keep-alive and Wi-Fi locks, start on boot, and where the server list is kept.
 */
public class viewSettings extends Activity {
	
	LinearLayout rootLayout;
	LinearLayout settingsLayout;
	CheckBox keepAliveCheck;
	CheckBox fullKeepAliveCheck;
	CheckBox wifiLockCheck;
	CheckBox startOnBootCheck;
	CheckBox sdcardCheck;
	
	Preferences settings;
	
	/**
	 * The values loaded in onCreate; onBackPressed compares the form against them.
	 */
	boolean keepDeviceAlive = true;
	boolean keepDeviceAliveFull = false;
	boolean keepWifiLock = true;
	boolean startOnBoot = false;
	boolean sdcard = false;
	
	/**
	 * Stores the settings and leaves. When the sdcard choice changes, the server list is read from
	 * the old place and written to the new one. The bound service then takes the locks the new
	 * settings ask for.
	 */
	public final void save() {
		// The list is read before "sdcard" is overwritten below, so it still comes from the old
		// place; loading it after the putBoolean calls would read from the new place instead, and
		// nothing would be carried over.
		ServerList serverList = null;
		if(settings.getBoolean("sdcard", false) != sdcardCheck.isChecked())
			serverList = Utils.loadServerList(this);
		
		settings.putBoolean("keepdevicealive", keepAliveCheck.isChecked());
		settings.putBoolean("keepdevicealivefull", fullKeepAliveCheck.isChecked());
		settings.putBoolean("keepwifilock", wifiLockCheck.isChecked());
		settings.putBoolean("startonboot", startOnBootCheck.isChecked());
		settings.putBoolean("sdcard", sdcardCheck.isChecked());
		
		if(serverList != null)
			Utils.saveServerList(this, serverList);
		
		// Without a bound service only the stored values change and no locks are retaken here.
		if(DataAccess.getInstance().service != null)
			DataAccess.getInstance().service.acquireLocks();
		
		finish();
	}
	
	/**
	 * Leaves without saving.
	 */
	public final void discardChanges() {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// An unchanged form, including one toggled back to its loaded state, leaves like a plain
		// back press with nothing stored.
		if(
			keepDeviceAlive==keepAliveCheck.isChecked() &&
			keepDeviceAliveFull==fullKeepAliveCheck.isChecked() &&
			keepWifiLock==wifiLockCheck.isChecked() &&
			startOnBoot==startOnBootCheck.isChecked() &&
			sdcard==sdcardCheck.isChecked()
		) {
			super.onBackPressed();
		} else {
			// The dialog is cancelable; cancelling it only closes the dialog, so the screen stays
			// open with the edits still in the boxes.
			new AlertDialog.Builder(this).setTitle("Choice").setMessage(
					"Do you want to save the settings?"
				).setPositiveButton("Yes", new SettingsDialogOkListener(this)).setNegativeButton("No", new SettingsDialogDiscardListener(this)).setCancelable(true).create().show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		settings = new Preferences(this);
		// The getBoolean defaults match the field initializers, so a key that was never stored
		// shows the same state as a fresh field.
		keepDeviceAlive = settings.getBoolean("keepdevicealive", true);
		keepDeviceAliveFull = settings.getBoolean("keepdevicealivefull", false);
		keepWifiLock = settings.getBoolean("keepwifilock", true);
		startOnBoot = settings.getBoolean("startonboot", false);
		sdcard = settings.getBoolean("sdcard", false);
		
		rootLayout = UiFactory.createVerticalLayout(this);
		rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
		settingsLayout = UiFactory.createVerticalLayout(this);
		ScrollView sv = UiFactory.createScrollView(this);
		sv.addView(settingsLayout);
		rootLayout.addView(sv);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Settings"));
		
		// The listeners are set after the boxes get their loaded state, so opening the screen
		// raises no message.
		keepAliveCheck = UiFactory.createCheckBox(this, "Keep the device alive", keepDeviceAlive);
		keepAliveCheck.setOnCheckedChangeListener(new SettingsCheckedListener(this));
		settingsLayout.addView(keepAliveCheck);
		
		fullKeepAliveCheck = UiFactory.createCheckBox(this, "Full keep alive (keep the screen on)", keepDeviceAliveFull);
		// Full keep alive starts disabled whenever keep-alive was loaded as off; only the
		// keep-alive box gets a change listener, so later toggles of it go through
		// SettingsCheckedListener.
		fullKeepAliveCheck.setEnabled(keepDeviceAlive);
		settingsLayout.addView(fullKeepAliveCheck);
		
		wifiLockCheck = UiFactory.createCheckBox(this, "Keep the Wi-Fi lock", keepWifiLock);
		settingsLayout.addView(wifiLockCheck);
		
		startOnBootCheck = UiFactory.createCheckBox(this, "Start the app on boot", startOnBoot);
		settingsLayout.addView(startOnBootCheck);
		
		sdcardCheck = UiFactory.createCheckBox(this, "Keep the servers on the sdcard", sdcard);
		sdcardCheck.setOnCheckedChangeListener(new SdcardCheckedListener(this));
		settingsLayout.addView(sdcardCheck);
		
		LinearLayout buttonLayout = UiFactory.createHorizontalLayout(this);
		Button saveButton = UiFactory.createButton(this);
		saveButton.setText("Save");
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		buttonLayout.addView(saveButton);
		buttonLayout.addView(UiFactory.createHiddenButton(this));
		settingsLayout.addView(buttonLayout);
		
		setContentView(rootLayout);
	}
}
