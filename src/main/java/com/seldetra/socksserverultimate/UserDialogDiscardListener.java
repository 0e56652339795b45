/*
 * Maps a dialog button press to viewServerSOCKSUser.discardChanges, which drops the user edits.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

/**
 * Dialog button handler that delegates to discardChanges, and the dialog and button index are
 * unused.
 */
final class UserDialogDiscardListener implements DialogInterface.OnClickListener {
	final viewServerSOCKSUser activity;

	UserDialogDiscardListener(viewServerSOCKSUser activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.discardChanges();
	}
}
