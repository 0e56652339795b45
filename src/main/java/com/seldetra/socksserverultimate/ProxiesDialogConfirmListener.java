package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

/**
 * Dialog button handler that delegates to discardSaved, and the dialog and button index are
 * unused.
 */
final class ProxiesDialogConfirmListener implements DialogInterface.OnClickListener {
	final viewServerSOCKSProxies activity;

	ProxiesDialogConfirmListener(viewServerSOCKSProxies activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.discardSaved();
	}
}
