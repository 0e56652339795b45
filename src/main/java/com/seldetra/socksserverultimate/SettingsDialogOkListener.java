/*
 * Calls save() on the settings activity whenever the dialog button it is attached to is clicked,
 * whichever button that is.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

final class SettingsDialogOkListener implements DialogInterface.OnClickListener {
	final viewSettings activity;

	SettingsDialogOkListener(viewSettings activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.save();
	}
}
