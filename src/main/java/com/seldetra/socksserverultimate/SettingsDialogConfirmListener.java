package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

/**
 * Dialog button handler that delegates to discardSaved, and the button index is unused.
 */
final class SettingsDialogConfirmListener implements DialogInterface.OnClickListener {
	final viewSettings activity;

	SettingsDialogConfirmListener(viewSettings activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.discardSaved();
	}
}
