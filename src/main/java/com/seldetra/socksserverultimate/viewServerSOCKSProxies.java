/*
 * Edits one entry of the shared DataAccess.proxies list: host, port, username and password.
 * onCreate reads the ids from the intent extras, copies the matching entry into the fields'
 * starting values and builds the form. save requires a host, builds a ProxyEntry, then adds it
 * under a new id or replaces the entry with the same id. It then refreshes DataAccess and
 * finishes. onBackPressed compares all four fields with the loaded values, reading the port
 * through readPort, and asks about saving when any differs.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Adds or edits one proxy of the chain of the server being edited in viewServerSOCKS. The entry
 * goes into DataAccess.proxies; the server itself is stored when viewServerSOCKS saves.
 */
public class viewServerSOCKSProxies extends Activity {

	LinearLayout rootLayout;
	LinearLayout settingsLayout;
	EditText hostField;
	EditText portField;
	EditText usernameField;
	EditText passwordField;
	Button helpButton;
	Button saveButton;

	String serverId = "";
	/** "" for a new entry. */
	String proxyId = "";
	/** The values loaded in onCreate; onBackPressed compares the fields against them. */
	String host = "";
	/**
	 * Default port of a new entry, so its field starts at 1080.
	 */
	int port = 1080;
	String username = "";
	String password = "";

	/** An empty or unparseable port counts as 0, which means 1080. */
	final int readPort() {
		// E.g. "8080" gives 8080, while "" or "abc" fail to parse and give 0; no range check
		// happens here.
		int p = 0;
		try {
			p = Integer.parseInt(portField.getText().toString());
		} catch (Exception e) {}
		return p;
	}

	public final void save() {
		String newHost = hostField.getText().toString();
		if (newHost.equals("")) {
			Utils.showMessage(this, "Error", "You need to fill in a host.");
			return;
		}
		// Built with proxyId; for a new proxy the id is replaced before the entry is added.
		ProxyEntry entry = new ProxyEntry(proxyId, newHost, readPort(), usernameField.getText().toString(), passwordField.getText().toString());
		ArrayList<ProxyEntry> list = DataAccess.getInstance().proxies;
		if (proxyId.equals("")) {
			// The generated id is not compared with existing ones here.
			entry.uniqueId = Utils.generateServerId();
			list.add(entry);
		} else {
			// A new object replaces the old one, which the stored server may still hold.
			for (int i = 0; i < list.size(); i++) {
				// Every entry with proxyId is replaced; with no match the list stays as it was,
				// and the screen still closes.
				if (list.get(i).uniqueId.equals(proxyId))
					list.set(i, entry);
			}
		}
		// Runs after the list has changed and before finish.
		DataAccess.getInstance().refreshProxies(this);
		finish();
	}

	/** Leave without saving. */
	public final void discardChanges() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Through readPort a cleared port field counts as 0, e.g. a new entry whose 1080 was
		// erased differs from port and triggers the prompt.
		if (hostField.getText().toString().equals(host) &&
				readPort() == port &&
				usernameField.getText().toString().equals(username) &&
				passwordField.getText().toString().equals(password)) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(this).setTitle("Choice").setMessage(
					"Do you want to save the settings?"
				).setPositiveButton("Yes", new ProxiesDialogOkListener(this)).setNegativeButton("No", new ProxiesDialogDiscardListener(this)).setCancelable(true).create().show();
		}
	}

	public class SaveClickListener implements View.OnClickListener {
		public void onClick(View v) {
			save();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		serverId = getIntent().getExtras().getString("_server_uniqueid");
		proxyId = getIntent().getExtras().getString("_proxies_uniqueid");
		// When nothing matches, the defaults above stay: empty strings and port 1080.
		for (ProxyEntry entry : DataAccess.getInstance().proxies) {
			if (entry.uniqueId.equals(proxyId)) {
				host = entry.host;
				port = entry.port;
				username = entry.username;
				password = entry.password;
			}
		}

		rootLayout = UiFactory.createVerticalLayout(this);
		rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
		settingsLayout = UiFactory.createVerticalLayout(this);
		settingsLayout.setPadding(5, 5, 5, 5);
		ScrollView sv = UiFactory.createScrollView(this);
		sv.addView(settingsLayout);
		rootLayout.addView(sv);

		LinearLayout helpRow = UiFactory.createHorizontalLayout(this);
		helpButton = UiFactory.createButton(this);
		helpButton.setText("?");
		helpButton.setOnClickListener(new ProxiesHelpClickListener(this));
		helpRow.addView(helpButton);
		helpRow.addView(UiFactory.createHiddenButton(this));
		helpRow.addView(UiFactory.createHiddenButton(this));
		settingsLayout.addView(helpRow);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Host"));
		hostField = UiFactory.createEditText(this, host);
		settingsLayout.addView(hostField);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Port (0 or empty = 1080)"));
		// Starts at the loaded port; 0 and 65535 are passed as the bounds.
		portField = UiFactory.createNumberEditText(this, port, 0, 65535);
		settingsLayout.addView(portField);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Username"));
		usernameField = UiFactory.createEditText(this, username);
		settingsLayout.addView(usernameField);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Password"));
		passwordField = UiFactory.createEditText(this, password);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		settingsLayout.addView(passwordField);

		LinearLayout buttons = UiFactory.createHorizontalLayout(this);
		saveButton = UiFactory.createButton(this);
		saveButton.setText("Save");
		saveButton.setOnClickListener(new SaveClickListener());
		buttons.addView(saveButton);
		buttons.addView(UiFactory.createHiddenButton(this));
		settingsLayout.addView(buttons);

		setContentView(rootLayout);
	}
}
