/*
 * Builds in code the form that creates or edits one dynamic DNS updater, prefilled from the
 * ServerConfig in DataAccess whose id the intent carries. onCreate lays out the views, then starts
 * DataLocationsLoader on its own thread. finishLoading hands the outcome to showPresets on the UI
 * thread, which fills the preset spinner or offers a retry. saveSettings checks the name and URL,
 * swaps the entry into the list read by Utils.loadServerList, stores that list and reloads
 * DataAccess. onBackPressed compares the form with the loaded values and asks about saving only
 * when they differ.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Iterator;

/**
 * The editor of a Dynamic DNS updater ("dydns1"). The preset list of update URLs is loaded from
 * the vendor's web API by DataLocationsLoader; Test runs one update and shows its status lines.
 */
public class viewServerDyDNS extends Activity {

	LinearLayout rootLayout;
	LinearLayout settingsLayout;
	Spinner presetSpinner;
	ProgressBar progressBar;
	EditText urlField;
	EditText hostnameField;
	EditText usernameField;
	EditText passwordField;
	EditText nameField;
	EditText intervalField;
	CheckBox sslCheckBox;
	CheckBox loggingCheckBox;
	CheckBox logErrorsCheckBox;
	CheckBox startOnBootCheckBox;
	CheckBox startDirectlyCheckBox;
	CheckBox respawnCheckBox;
	CheckBox wifiAutoStartCheckBox;
	EditText wifiSsidField;
	Button getSsidButton;
	Button getBssidButton;
	CheckBox onlyAllowIpsCheckBox;
	CheckBox vibrateCheckBox;
	CheckBox useProxiesCheckBox;

	/** Filled by DataLocationsLoader; null until a preset list was loaded. */
	String[] presetNames = null;
	String[] presetUrls = null;
	/** DnsPresetSelectedListener skips the first selection event (the initial layout). */
	int presetInitCount = 0;

	/** The updater of the test run and the receiver of its status lines. */
	DynDnsUpdater updater = null;
	/**
	 * Registered by showTestDialog for the action made of the package_name string plus "update".
	 */
	DynDnsReceiver statusReceiver = new DynDnsReceiver(this);
	TextView testStatusView;

	/**
	 * "" while creating; otherwise the id of the edited entry. saveSettings keeps this id, lets
	 * the entry keep its own name, and removes the old copy before adding the new one.
	 */
	String serverId = "";

	/**
	 * The defaults for a new updater. onBackPressed compares the form against them to detect
	 * edits.
	 */
	String serverName = "";
	String url = "";
	String hostname = "";
	String username = "";
	String password = "";
	String wifiSsid = "";
	int presetIndex = 0;
	/**
	 * Also the fallback when the interval field doesn't parse, in saveSettings and onBackPressed
	 * alike.
	 */
	int interval = 10;
	boolean sslEnabled = true;
	boolean loggingEnabled = true;
	boolean logErrorsOnly = false;
	boolean startOnBoot = false;
	boolean startDirectly = false;
	boolean respawn = false;
	boolean wifiAutoStart = false;
	boolean onlyAllowIps = false;
	boolean vibrate = false;
	boolean useProxies = false;

	/**
	 * Called by the loader's tasks on the UI thread and, after an exception, on the loader's own
	 * thread, so the views are touched through runOnUiThread.
	 */
	public final void finishLoading() {
		runOnUiThread(new Runnable() {
			public void run() {
				showPresets();
			}
		});
	}

	/**
	 * Reads presetNames as the loader left it and changes views, so it must run on the UI thread.
	 */
	final void showPresets() {
		// An empty list is handled like a failed load: the spinner stays hidden and an error
		// dialog offers Retry.
		if (presetNames != null && presetNames.length > 0) {
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					this, android.R.layout.simple_spinner_item, presetNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			presetSpinner.setAdapter(adapter);
			// A stored index outside the loaded list, e.g. 7 when only 5 presets came back, is not
			// applied.
			if (presetIndex >= 0 && presetIndex < presetNames.length) {
				presetSpinner.setSelection(presetIndex);
			}
			presetSpinner.setOnItemSelectedListener(new DnsPresetSelectedListener(this));
			// Called with run(), not on a new thread, so it executes here on the UI thread.
			new ShowPresetSpinnerTask(this).run();
		} else {
			// The spinner stays hidden; the URL field can still be filled in by hand.
			progressBar.setVisibility(View.GONE);
			new AlertDialog.Builder(this).setTitle("Error").setMessage(
					"The list of dynamic DNS services could not be loaded. You can still fill in an update URL yourself."
				).setPositiveButton("Retry", new RetryClickListener(this)).setNegativeButton("Ok", null).setCancelable(true).create().show();
		}
	}

	/** Loads the preset list again, showing the progress bar meanwhile. */
	public final void retry() {
		// Returns to the loading state of onCreate, so showPresets again starts from a hidden
		// spinner and a visible bar.
		presetSpinner.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new DataLocationsLoader(this)).start();
	}

	/** A dialog that shows the status lines of the test run until it is closed. */
	public final void showTestDialog(viewServerDyDNS activity) {
		// Builds a dialog with a scrolling status text and a Close button; testStatusView is
		// replaced on each call, so status lines go to the newest dialog.
		Dialog dialog = new Dialog(activity);
		dialog.setTitle("Test");

		LinearLayout layout = UiFactory.createVerticalLayout(activity);
		ScrollView sv = UiFactory.createScrollView(activity);
		testStatusView = UiFactory.createTextView(activity, "Testing the dynamic DNS update...");
		sv.addView(testStatusView);
		layout.addView(sv);

		Button close = UiFactory.createButton(activity);
		close.setText("Close");
		close.setOnClickListener(new DismissReceiverClickListener(activity, dialog));
		layout.addView(close);

		dialog.setContentView(layout);
		dialog.setOnDismissListener(new DialogDismissListener(activity, dialog));
		// Registered on every call, just before the dialog is shown.
		activity.registerReceiver(statusReceiver, new IntentFilter(getResources().getString(R.string.package_name) + "update"));
		dialog.show();
	}

	/** Adds a status line of the test updater to the test dialog. */
	public final void onStatusReceived(Intent intent) {
		// Only lines for the test updater are appended. Intents whose server_uniqueid differs, and
		// any that arrive while updater is null, are ignored.
		if (updater != null && updater.settings.id.equals(intent.getStringExtra("server_uniqueid"))) {
			testStatusView.append("\n" + intent.getStringExtra("data_message"));
		}
	}

	/**
	 * Each failed check shows a message and returns without saving or leaving the screen.
	 */
	public final void saveSettings() {
		// Load the current servers
		ServerList serverList = Utils.loadServerList(this);
		String newServerName = nameField.getText().toString();

		if (newServerName.equals("")) {
			Utils.showMessage(this, "Error", "You need to fill in a name for the server.");
			return;
		}

		// Names must be unique (case-insensitive); the updater being edited may keep its own.
		boolean nameInUse = false;
		// Uniqueness is checked against DataAccess's loaded servers, while removal and insertion
		// below act on serverList read from storage; DataAccess.reload runs after the save.
		Iterator<ServerConfig> iter = DataAccess.getInstance().servers.iterator();
		while (iter.hasNext()) {
			ServerConfig tmp = iter.next();
			// E.g. while editing id X named Home, "home" passes because the match is X itself;
			// another entry named HOME would block it.
			if (tmp.name.toLowerCase().equals(newServerName.toLowerCase()) && !tmp.id.equals(serverId)) {
				nameInUse = true;
				break;
			}
		}

		// Reserved names are compared lowercased, so "FTP" or "Wifi" are refused just like their
		// lowercase forms.
		if (nameInUse || newServerName.toLowerCase().equals("mail") || newServerName.toLowerCase().equals("ftp") || newServerName.toLowerCase().equals("system") || newServerName.toLowerCase().equals("dydns") || newServerName.toLowerCase().equals("wifi")) {
			Utils.showMessage(this, "Error", "The name for the server is already in use or not allowed.");
			return;
		}

		if (urlField.getText().toString().equals("")) {
			Utils.showMessage(this, "Error", "You need to fill in the update URL.");
			return;
		}

		// An edited updater keeps its id; the old entry is replaced.
		String id = serverId;
		// Removes every entry with this id from the stored list, so the copy added below is the
		// only one.
		if (!serverId.equals("")) {
			iter = serverList.servers.iterator();
			while (iter.hasNext()) {
				ServerConfig tmp = iter.next();
				if (tmp.id.equals(serverId)) {
					iter.remove();
				}
			}
		} else {
			// A freshly drawn id is compared with the loaded servers; on a match one more id is
			// drawn and the loop ends.
			id = Utils.generateServerId();
			Iterator<ServerConfig> it = DataAccess.getInstance().servers.iterator();
			while (it.hasNext()) {
				if (it.next().id.equals(id)) {
					id = Utils.generateServerId();
					break;
				}
			}
		}

		// An unparseable interval keeps the default of 10 minutes.
		int interval = 10;
		try {
			// E.g. "abc" or an empty field keeps 10; "30" gives 30.
			interval = Integer.parseInt(intervalField.getText().toString());
		} catch (Exception e) {}

		// Without a loaded preset list the spinner has no selection; the stored index is kept.
		int presetIndex = this.presetIndex;
		if (presetNames != null) {
			presetIndex = presetSpinner.getSelectedItemPosition();
		}

		// Stored with type "dydns1". The three hidden check boxes start from the loaded values, so
		// their settings are saved unchanged.
		ServerConfig config = new ServerConfig(id, newServerName, "dydns1",
				sslCheckBox.isChecked(),
				wifiSsidField.getText().toString(),
				usernameField.getText().toString(),
				urlField.getText().toString(),
				presetIndex,
				hostnameField.getText().toString(),
				passwordField.getText().toString(),
				interval,
				loggingCheckBox.isChecked(),
				logErrorsCheckBox.isChecked(),
				onlyAllowIpsCheckBox.isChecked(),
				vibrateCheckBox.isChecked(),
				useProxiesCheckBox.isChecked(),
				startOnBootCheckBox.isChecked(),
				respawnCheckBox.isChecked(),
				wifiAutoStartCheckBox.isChecked());
		// Not a constructor argument, so it is set on the built config.
		config.startDirectly = startDirectlyCheckBox.isChecked();
		serverList.servers.add(config);

		Utils.saveServerList(this, serverList);
		// Reloaded after the save, since the name check and onCreate read DataAccess.servers
		// rather than the stored list.
		DataAccess.getInstance().reload(this);

		// The Activity's own back handling: leaves without asking to save again.
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Same fallback as saveSettings: an unparseable interval counts as 10, so an empty field
		// on a new updater reads as unchanged.
		int enteredInterval = 10;
		try {
			enteredInterval = Integer.parseInt(intervalField.getText().toString());
		} catch (Exception e) {}

		// Compares the text fields, the interval and seven check boxes with the loaded values. The
		// preset choice and the three hidden boxes are not compared, so changing only those leaves
		// without the prompt.
		if (
			nameField.getText().toString().equals(serverName) &&
			urlField.getText().toString().equals(url) &&
			hostnameField.getText().toString().equals(hostname) &&
			usernameField.getText().toString().equals(username) &&
			passwordField.getText().toString().equals(password) &&
			wifiSsidField.getText().toString().equals(wifiSsid) &&
			this.interval == enteredInterval &&
			this.sslEnabled == sslCheckBox.isChecked() &&
			this.loggingEnabled == loggingCheckBox.isChecked() &&
			this.logErrorsOnly == logErrorsCheckBox.isChecked() &&
			this.startOnBoot == startOnBootCheckBox.isChecked() &&
			this.startDirectly == startDirectlyCheckBox.isChecked() &&
			this.respawn == respawnCheckBox.isChecked() &&
			this.wifiAutoStart == wifiAutoStartCheckBox.isChecked()
		) {
			super.onBackPressed();
		} else {
			// Yes goes through ConfirmClickListener, No through LeaveClickListener.
			new AlertDialog.Builder(this).setTitle("Choice").setMessage(
					"Do you want to save the settings?"
				).setPositiveButton("Yes", new ConfirmClickListener(this)).setNegativeButton("No", new LeaveClickListener()).setCancelable(true).create().show();
		}
	}

	/**
	 * Leaves through Activity's own onBackPressed; calling this class's override would compare
	 * again and reopen the prompt.
	 */
	public class LeaveClickListener implements DialogInterface.OnClickListener {
		// leave without saving
		public void onClick(DialogInterface dialog, int choice) {
			viewServerDyDNS.super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// "" means a new updater.
		serverId = this.getIntent().getExtras().getString("_server_uniqueid");
		// Copies every setting of the matching entry into the defaults the fields start from; with
		// no match they keep their initial values.
		if (!serverId.equals("")) {
			Iterator<ServerConfig> it = DataAccess.getInstance().servers.iterator();
			while (it.hasNext()) {
				ServerConfig current = it.next();
				if (current.id.equals(serverId)) {
					this.serverName = current.name;
					this.url = current.url;
					this.hostname = current.hostname;
					this.username = current.username;
					this.password = current.password;
					this.wifiSsid = current.wifiSsid;
					this.presetIndex = current.presetIndex;
					this.interval = current.interval;
					this.sslEnabled = current.sslEnabled;
					this.loggingEnabled = current.logging;
					this.logErrorsOnly = current.logErrorsOnly;
					this.startOnBoot = current.startOnBoot;
					this.startDirectly = current.startDirectly;
					this.respawn = current.respawn;
					this.wifiAutoStart = current.wifiAutoStart;
					this.onlyAllowIps = current.onlyAllowIps;
					this.vibrate = current.vibrate;
					this.useProxies = current.useProxies;
				}
			}
		}

		rootLayout = UiFactory.createVerticalLayout(this);
		rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);

		settingsLayout = UiFactory.createVerticalLayout(this);
		ScrollView sv = UiFactory.createScrollView(this);
		sv.addView(settingsLayout);
		rootLayout.addView(sv);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Dynamic DNS service"));
		// The spinner is filled by finishLoading; the progress bar shows until then.
		this.progressBar = new ProgressBar(this);
		settingsLayout.addView(this.progressBar);
		this.presetSpinner = new Spinner(this);
		// Stays hidden until showPresets has a list to show.
		this.presetSpinner.setVisibility(View.GONE);
		settingsLayout.addView(this.presetSpinner);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Update URL"));
		LinearLayout urlLayout = UiFactory.createHorizontalLayout(this);
		this.urlField = UiFactory.createEditText(this, this.url);
		// Width 0 with weight 1 lets the URL field take the width of the row left beside the help
		// button.
		this.urlField.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		urlLayout.addView(this.urlField);
		Button helpButton = new Button(this);
		helpButton.setText("?");
		helpButton.setOnClickListener(new DynDnsHelpClickListener(this));
		urlLayout.addView(helpButton);
		settingsLayout.addView(urlLayout);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Hostname"));
		this.hostnameField = UiFactory.createEditText(this, this.hostname);
		settingsLayout.addView(this.hostnameField);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Username"));
		this.usernameField = UiFactory.createEditText(this, this.username);
		settingsLayout.addView(this.usernameField);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Password"));
		this.passwordField = UiFactory.createEditText(this, this.password);
		// Masks the typed password on screen; the text read for saving and comparing is unchanged.
		this.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		settingsLayout.addView(this.passwordField);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Name"));
		this.nameField = UiFactory.createEditText(this, this.serverName);
		settingsLayout.addView(this.nameField);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Update interval (min)"));
		// Starts at the loaded interval; 1 and 999999 are passed as the field's bounds.
		this.intervalField = UiFactory.createNumberEditText(this, this.interval, 1, 999999);
		settingsLayout.addView(this.intervalField);

		// created but not shown
		this.onlyAllowIpsCheckBox = UiFactory.createCheckBox(this, "Only allow access from certain IP(s)", this.onlyAllowIps);
		this.vibrateCheckBox = UiFactory.createCheckBox(this, "Vibrate on new connection", this.vibrate);
		this.useProxiesCheckBox = UiFactory.createCheckBox(this, "Use proxies", this.useProxies);

		this.sslCheckBox = UiFactory.createCheckBox(this, "Check SSL certificate", this.sslEnabled);
		this.sslCheckBox.setOnCheckedChangeListener(new SslCertInfoListener(this));
		settingsLayout.addView(this.sslCheckBox);

		this.loggingCheckBox = UiFactory.createCheckBox(this, "Enable logging", this.loggingEnabled);
		this.loggingCheckBox.setOnCheckedChangeListener(new CheckEnableListener(this));
		settingsLayout.addView(this.loggingCheckBox);

		this.logErrorsCheckBox = UiFactory.createCheckBox(this, "Only log errors", this.logErrorsOnly);
		settingsLayout.addView(this.logErrorsCheckBox);
		// Later toggles go through the listener on the logging box.
		if (this.loggingEnabled == false) {
			this.logErrorsCheckBox.setEnabled(false);
		}

		this.startOnBootCheckBox = UiFactory.createCheckBox(this, "Start on boot", this.startOnBoot);
		this.startOnBootCheckBox.setOnCheckedChangeListener(new BootOptionInfoListener(this));
		settingsLayout.addView(this.startOnBootCheckBox);

		this.startDirectlyCheckBox = UiFactory.createCheckBox(this, "Start directly when app starts clean", this.startDirectly);
		this.startDirectlyCheckBox.setOnCheckedChangeListener(new StartOnOpenInfoListener(this));
		settingsLayout.addView(this.startDirectlyCheckBox);

		this.respawnCheckBox = UiFactory.createCheckBox(this, "Respawn (auto restart when server crashed)", this.respawn);
		settingsLayout.addView(this.respawnCheckBox);

		this.wifiAutoStartCheckBox = UiFactory.createCheckBox(this, "Start server when connected to selected wifi network and stop when disconnected", this.wifiAutoStart);
		this.wifiAutoStartCheckBox.setOnCheckedChangeListener(new DynDnsWifiToggleListener(this));
		settingsLayout.addView(this.wifiAutoStartCheckBox);
		this.wifiSsidField = UiFactory.createEditText(this, this.wifiSsid);
		settingsLayout.addView(this.wifiSsidField);

		LinearLayout wifiButtonLayout = UiFactory.createHorizontalLayout(this);
		this.getSsidButton = UiFactory.createButton(this);
		this.getSsidButton.setText("Get current SSID");
		this.getSsidButton.setOnClickListener(new SsidClickListener(this));
		wifiButtonLayout.addView(this.getSsidButton);
		this.getBssidButton = UiFactory.createButton(this);
		this.getBssidButton.setText("Get current BSSID");
		this.getBssidButton.setOnClickListener(new BssidClickListener(this));
		wifiButtonLayout.addView(this.getBssidButton);
		settingsLayout.addView(wifiButtonLayout);
		// The SSID field and both buttons start disabled when wifi auto-start is off;
		// DynDnsWifiToggleListener is attached to the box that switches it.
		if (!this.wifiAutoStart) {
			this.wifiSsidField.setEnabled(false);
			this.getSsidButton.setEnabled(false);
			this.getBssidButton.setEnabled(false);
		}

		LinearLayout buttons = UiFactory.createHorizontalLayout(this);
		Button testButton = UiFactory.createButton(this);
		testButton.setText("Test");
		testButton.setOnClickListener(new TestDynDnsClickListener(this));
		buttons.addView(testButton);
		Button saveButton = UiFactory.createButton(this);
		saveButton.setText("Save");
		saveButton.setOnClickListener(new SaveClickListener());
		buttons.addView(saveButton);
		settingsLayout.addView(buttons);

		// The views exist before the loader thread starts, because its outcome leads to
		// showPresets, which uses presetSpinner and progressBar.
		setContentView(rootLayout);

		new Thread(new DataLocationsLoader(this)).start();
	}

	/**
	 * An inner class, so a click reaches this activity's saveSettings.
	 */
	public class SaveClickListener implements View.OnClickListener {
		public void onClick(View view) {
			saveSettings();
		}
	}
}
