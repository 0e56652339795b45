/*
 * Calls save() on the user editor activity whenever the dialog button it is attached to is
 * clicked, whichever button that is.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

final class UserDialogOkListener implements DialogInterface.OnClickListener {
	final viewServerSOCKSUser activity;

	UserDialogOkListener(viewServerSOCKSUser activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.save();
	}
}
