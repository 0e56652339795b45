/*
 * Edits the log-mailing settings stored through Preferences: five text and number fields and an
 * auto-send box. onCreate loads each value into a field of the same kind and builds the form from
 * those copies. onBackPressed compares the form to them to decide between leaving and asking to
 * save. save writes every field back, with numbers mapped through parse, then finishes; the Send
 * log button hands this activity to SendLogClickListener.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The log settings: the mail account the log is sent with, auto-send when the log is full, and
 * the log size.
 */
public class viewSettingsLog extends Activity {
	
	LinearLayout rootLayout;
	LinearLayout settingsLayout;
	EditText mailHostInput;
	EditText mailPortInput;
	EditText mailUserInput;
	EditText mailPasswordInput;
	EditText mailToInput;
	EditText maxLogItemsInput;
	CheckBox autoSendCheck;
	
	Preferences settings;
	
	/**
	 * The values loaded in onCreate, with the defaults serviceAll reads; onBackPressed compares
	 * the form against them.
	 */
	String mailHost = "smtp.gmail.com";
	int mailPort = 465;
	String mailUser = "mail@gmail.com";
	String mailPassword = "";
	String mailTo = "";
	boolean autoSend = false;
	int maxLogItems = 500;
	
	/**
	 * An empty or unparseable number field counts as the loaded value.
	 */
	private static int parse(EditText field, int def) {
		try {
			// Integer.parseInt throws NumberFormatException for an empty string, letters, or a
			// value past the int range such as 9999999999, and each of those yields def; with
			// mailPort loaded as 465, an emptied port field parses to 465.
			return Integer.parseInt(field.getText().toString());
		} catch(Exception e) {
			return def;
		}
	}
	
	/**
	 * Stores the settings and leaves.
	 */
	public final void save() {
		settings.putString("mail_host", mailHostInput.getText().toString());
		// Using the loaded value as default means an invalid number never replaces the stored one.
		settings.putInt("mail_port", parse(mailPortInput, mailPort));
		settings.putString("mail_username", mailUserInput.getText().toString());
		settings.putString("mail_password", mailPasswordInput.getText().toString());
		settings.putString("mail_to", mailToInput.getText().toString());
		settings.putBoolean("mail_autosend", autoSendCheck.isChecked());
		settings.putInt("maxlogitems", parse(maxLogItemsInput, maxLogItems));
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
		// The numbers go through parse with the loaded value as default, so an emptied or invalid
		// number field counts as unchanged and back leaves without asking.
		if(
			mailHost.equals(mailHostInput.getText().toString()) &&
			mailPort==parse(mailPortInput, mailPort) &&
			mailUser.equals(mailUserInput.getText().toString()) &&
			mailPassword.equals(mailPasswordInput.getText().toString()) &&
			mailTo.equals(mailToInput.getText().toString()) &&
			autoSend==autoSendCheck.isChecked() &&
			maxLogItems==parse(maxLogItemsInput, maxLogItems)
		) {
			super.onBackPressed();
		} else {
			// Cancelling the dialog only closes it; the activity and the edited fields stay.
			new AlertDialog.Builder(this).setTitle("Choice").setMessage(
					"Do you want to save the settings?"
				).setPositiveButton("Yes", new LogDialogOkListener(this)).setNegativeButton("No", new LogDialogDiscardListener(this)).setCancelable(true).create().show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		settings = new Preferences(this);
		// Each getter falls back to the field's initializer, so a key never stored yields those
		// defaults in both the form and the comparison.
		mailHost = settings.getString("mail_host", mailHost);
		mailPort = settings.getInt("mail_port", mailPort);
		mailUser = settings.getString("mail_username", mailUser);
		mailPassword = settings.getString("mail_password", mailPassword);
		mailTo = settings.getString("mail_to", mailTo);
		autoSend = settings.getBoolean("mail_autosend", autoSend);
		maxLogItems = settings.getInt("maxlogitems", maxLogItems);
		
		rootLayout = UiFactory.createVerticalLayout(this);
		rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
		settingsLayout = UiFactory.createVerticalLayout(this);
		ScrollView sv = UiFactory.createScrollView(this);
		sv.addView(settingsLayout);
		rootLayout.addView(sv);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Mail server (SMTP)"));
		mailHostInput = UiFactory.createEditText(this, mailHost);
		settingsLayout.addView(mailHostInput);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Mail port (465 = SSL)"));
		mailPortInput = UiFactory.createNumberEditText(this, mailPort, 1, 999999);
		settingsLayout.addView(mailPortInput);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Username (also the sender address)"));
		mailUserInput = UiFactory.createEditText(this, mailUser);
		settingsLayout.addView(mailUserInput);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Password"));
		mailPasswordInput = UiFactory.createEditText(this, mailPassword);
		// The password is masked on screen only; getText still returns it as typed for save and
		// the back comparison.
		mailPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		settingsLayout.addView(mailPasswordInput);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Send the log to"));
		mailToInput = UiFactory.createEditText(this, mailTo);
		settingsLayout.addView(mailToInput);
		
		autoSendCheck = UiFactory.createCheckBox(this, "Auto send the log by email when it is full", autoSend);
		settingsLayout.addView(autoSendCheck);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Max log items"));
		maxLogItemsInput = UiFactory.createNumberEditText(this, maxLogItems, 1, 999999);
		settingsLayout.addView(maxLogItemsInput);
		
		LinearLayout buttonLayout = UiFactory.createHorizontalLayout(this);
		Button sendButton = UiFactory.createButton(this);
		sendButton.setText("Send log");
		// LogMailTest drives this button: a click mails the service's log and shows the outcome in
		// a dialog.
		sendButton.setOnClickListener(new SendLogClickListener(this));
		buttonLayout.addView(sendButton);
		Button saveButton = UiFactory.createButton(this);
		saveButton.setText("Save");
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		buttonLayout.addView(saveButton);
		settingsLayout.addView(buttonLayout);
		
		setContentView(rootLayout);
	}
}
