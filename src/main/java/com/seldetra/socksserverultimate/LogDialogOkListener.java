package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

/**
 * Dialog button handler that delegates to the activity's save.
 */
final class LogDialogOkListener implements DialogInterface.OnClickListener {
	final viewSettingsLog activity;

	LogDialogOkListener(viewSettingsLog activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.save();
	}
}
