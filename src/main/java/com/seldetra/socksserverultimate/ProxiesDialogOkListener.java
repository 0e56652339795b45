/*
 * Calls save() on the proxy editor activity whenever the dialog button it is attached to is
 * clicked, whichever button that is.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

final class ProxiesDialogOkListener implements DialogInterface.OnClickListener {
	final viewServerSOCKSProxies activity;

	ProxiesDialogOkListener(viewServerSOCKSProxies activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.save();
	}
}
