/*
 * Holds the state of a simple folder browser: the current folder, the caller's ListView and title
 * view, and a paths list parallel to the rows. openFolder records the folder and loadDirectory
 * refills the rows and paths together. A row click can then map its position to paths to go up,
 * enter a folder or pick a file. createInfoDialog and show build separate notice dialogs.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The keystore file picker of the SSL tab (its views are made by viewServerSOCKS.showFileBrowser),
 * the information dialog with a "Don't show this again" box, and the message shown when the
 * limit of entries is reached.
 */
public final class FileBrowser {
	public Activity activity = null;
	public String selectedFile = null;
	public String currentPath = "/";
	public LinearLayout layout = null;
	public TextView titleView = null;
	public ListView listView = null;
	/** The full path of each row of listView, in the same order. */
	public ArrayList<String> paths = new ArrayList<String>();
	/** The box of the last dialog made by createInfoDialog. */
	public CheckBox dontShowAgainCheckBox = null;

	/** Lists the folder: ".." (its parent) first unless it is "/", then its entries by name. */
	public void loadDirectory(String path) {
		// titleView and listView must be set before the first call, or this throws.
		titleView.setText(path);
		paths.clear();
		ArrayList<String> names = new ArrayList<String>();
		File dir = new File(path);
		if (!path.equals("/")) {
			// For a non-root folder, row 0 ("..") goes up. For example, "/sdcard" has "/" as its
			// parent.
			names.add("..");
			paths.add(dir.getParent());
		}
		// listFiles returns null for a missing or unreadable folder, in which case only ".." is
		// listed.
		File[] files = dir.listFiles();
		if (files != null) {
			// Files sort by path, which on Android is case-sensitive, so names starting in
			// uppercase come before lowercase ones.
			Arrays.sort(files);
			for (File file : files) {
				// Only the shown name gets the trailing slash for folders; paths keeps the plain
				// path.
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
				paths.add(file.getPath());
			}
		}
		// A new adapter replaces all old rows at once.
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
	}

	public void openFolder(String path) {
		// Only this method sets currentPath; loadDirectory alone does not.
		currentPath = path;
		loadDirectory(path);
	}

	/** The caller adds the buttons and reads dontShowAgainCheckBox when one is clicked. */
	public AlertDialog.Builder createInfoDialog(Context context, String title, String message) {
		LinearLayout content = UiFactory.createVerticalLayout(context);
		content.setPadding(10, 10, 10, 10);
		content.addView(UiFactory.createTextView(context, message));
		// The field is replaced on every call, so only the newest dialog's box can be read.
		dontShowAgainCheckBox = UiFactory.createCheckBox(context, "Don't show this again", false);
		content.addView(dontShowAgainCheckBox);
		ScrollView sv = UiFactory.createScrollView(context);
		sv.addView(content);
		return new AlertDialog.Builder(context).setTitle(title).setView(sv);
	}

	/** Shown by the add buttons when DataAccess.limited is set and three entries exist. */
	public void show(Activity activity) {
		Utils.showMessage(activity, "Information", "This version allows at most three entries here.");
	}
}
