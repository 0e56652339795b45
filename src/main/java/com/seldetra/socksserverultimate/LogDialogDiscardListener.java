/*
 * Forwards a dialog button click to the discardChanges method of the viewSettingsLog activity
 * given at construction. The dialog object is not used either.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

/**
 * Dialog button handler that delegates to discardChanges, and the button index is unused.
 */
final class LogDialogDiscardListener implements DialogInterface.OnClickListener {
	final viewSettingsLog activity;

	LogDialogDiscardListener(viewSettingsLog activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.discardChanges();
	}
}
