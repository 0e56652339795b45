/*
 * Edits one entry of the shared DataAccess.users list: username, password and description.
 * onCreate reads the ids from the intent extras, copies the matching entry's values and prefills
 * the fields. save requires a username, then either adds a UserEntry under a generated id or
 * replaces the entry with the same id. It then lets DataAccess refresh and finishes. onBackPressed
 * compares the three fields with the loaded values and shows the save prompt when any differs.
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
 * Adds or edits one user of the server being edited in viewServerSOCKS. The entry goes into
 * DataAccess.users; the server itself is stored when viewServerSOCKS saves.
 */
public class viewServerSOCKSUser extends Activity {

	LinearLayout rootLayout;
	LinearLayout settingsLayout;
	EditText usernameField;
	EditText passwordField;
	EditText descriptionField;
	Button saveButton;

	String serverId = "";
	/** "" for a new entry. */
	String userId = "";
	/** The values loaded in onCreate; onBackPressed compares the fields against them. */
	String username = "";
	String password = "";
	String description = "";

	public final void save() {
		String newUsername = usernameField.getText().toString();
		// Only the username is required; password and description may be empty.
		if (newUsername.equals("")) {
			Utils.showMessage(this, "Error", "You need to fill in a username.");
			return;
		}
		String newPassword = passwordField.getText().toString();
		String newDescription = descriptionField.getText().toString();
		ArrayList<UserEntry> list = DataAccess.getInstance().users;
		if (userId.equals("")) {
			// The generated id is not compared with existing ids here.
			list.add(new UserEntry(Utils.generateServerId(), newUsername, newPassword, newDescription));
		} else {
			// A new object replaces the old one, which the stored server may still hold.
			for (int i = 0; i < list.size(); i++) {
				// Every entry with userId is replaced; with no match nothing changes, and the
				// screen still closes.
				if (list.get(i).uniqueId.equals(userId))
					list.set(i, new UserEntry(userId, newUsername, newPassword, newDescription));
			}
		}
		// Runs after the list has changed and before finish.
		DataAccess.getInstance().refreshUsers(this);
		finish();
	}

	/** Leave without saving. */
	public final void discardChanges() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// For a new entry all three loaded values are "", so untouched empty fields leave without
		// a prompt.
		if (usernameField.getText().toString().equals(username) &&
				passwordField.getText().toString().equals(password) &&
				descriptionField.getText().toString().equals(description)) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(this).setTitle("Choice").setMessage(
					"Do you want to save the settings?"
				).setPositiveButton("Yes", new UserDialogOkListener(this)).setNegativeButton("No", new UserDialogDiscardListener(this)).setCancelable(true).create().show();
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
		userId = getIntent().getExtras().getString("_user_uniqueid");
		// When nothing matches, the three values stay "" and the form starts empty.
		for (UserEntry entry : DataAccess.getInstance().users) {
			if (entry.uniqueId.equals(userId)) {
				username = entry.username;
				password = entry.password;
				description = entry.description;
			}
		}

		rootLayout = UiFactory.createVerticalLayout(this);
		rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
		settingsLayout = UiFactory.createVerticalLayout(this);
		settingsLayout.setPadding(5, 5, 5, 5);
		ScrollView sv = UiFactory.createScrollView(this);
		sv.addView(settingsLayout);
		rootLayout.addView(sv);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Username"));
		usernameField = UiFactory.createEditText(this, username);
		settingsLayout.addView(usernameField);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Password"));
		passwordField = UiFactory.createEditText(this, password);
		// Masks the password on screen; the text read for saving and comparing is unchanged.
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		settingsLayout.addView(passwordField);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Description"));
		descriptionField = UiFactory.createEditText(this, description);
		settingsLayout.addView(descriptionField);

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
