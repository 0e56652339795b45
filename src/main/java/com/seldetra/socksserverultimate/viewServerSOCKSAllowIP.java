/*
 * Edits one entry of the shared DataAccess.allowedIps list. onCreate reads the server and entry
 * ids from the intent extras, copies the matching entry's address into ip and prefills the field
 * with it. save checks the field, then either adds a new entry or replaces the one with the same
 * id. It then lets DataAccess refresh and finishes. onBackPressed leaves directly while the field
 * still equals ip, and otherwise asks whether to save.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Adds or edits one allowed IP of the server being edited in viewServerSOCKS. The entry goes into
 * DataAccess.allowedIps; the server itself is stored when viewServerSOCKS saves.
 */
public class viewServerSOCKSAllowIP extends Activity {

	LinearLayout rootLayout;
	LinearLayout settingsLayout;
	EditText ipField;
	Button saveButton;

	String serverId = "";
	/** "" for a new entry. */
	String allowedIpId = "";
	/** The value loaded in onCreate; onBackPressed compares the field against it. */
	String ip = "";

	public final void save() {
		String newIp = ipField.getText().toString();
		// Only emptiness is checked; the text is stored as typed, without being parsed as an
		// address.
		if (newIp.equals("")) {
			Utils.showMessage(this, "Error", "You need to fill in an IP.");
			return;
		}
		ArrayList<AllowIpEntry> list = DataAccess.getInstance().allowedIps;
		if (allowedIpId.equals("")) {
			// A new entry gets an id from Utils.generateServerId, which is not compared with
			// existing ids here.
			list.add(new AllowIpEntry(Utils.generateServerId(), newIp));
		} else {
			// A new object replaces the old one, which the stored server may still hold.
			for (int i = 0; i < list.size(); i++) {
				// Every entry with this id is replaced; if none matches, the list is unchanged and
				// the screen still closes.
				if (list.get(i).uniqueId.equals(allowedIpId))
					list.set(i, new AllowIpEntry(allowedIpId, newIp));
			}
		}
		// Runs after the list has changed and before finish.
		DataAccess.getInstance().refreshAllowedIps(this);
		finish();
	}

	/** Leave without saving. */
	public final void discardChanges() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// For a new entry ip is "", so backing out of an untouched empty field needs no prompt.
		if (ipField.getText().toString().equals(ip)) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(this).setTitle("Choice").setMessage(
					"Do you want to save the settings?"
				).setPositiveButton("Yes", new AllowIpDialogOkListener(this)).setNegativeButton("No", new AllowIpDialogDiscardListener(this)).setCancelable(true).create().show();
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
		allowedIpId = getIntent().getExtras().getString("_allowedip_uniqueid");
		// When no entry matches, ip keeps "" and the field starts empty.
		for (AllowIpEntry entry : DataAccess.getInstance().allowedIps) {
			if (entry.uniqueId.equals(allowedIpId))
				ip = entry.ip;
		}

		rootLayout = UiFactory.createVerticalLayout(this);
		rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
		settingsLayout = UiFactory.createVerticalLayout(this);
		settingsLayout.setPadding(5, 5, 5, 5);
		ScrollView sv = UiFactory.createScrollView(this);
		sv.addView(settingsLayout);
		rootLayout.addView(sv);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "IP"));
		settingsLayout.addView(UiFactory.createTextView(this, "Clients with this IP may connect, e.g. 192.168.1.10"));
		ipField = UiFactory.createEditText(this, ip);
		settingsLayout.addView(ipField);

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
