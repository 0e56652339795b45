package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

/**
 * Dialog button handler that delegates to discardAllowIp, and the dialog and button index are
 * unused.
 */
final class AllowIpDialogConfirmListener implements DialogInterface.OnClickListener {
	final viewServerSOCKSAllowIP activity;

	AllowIpDialogConfirmListener(viewServerSOCKSAllowIP activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.discardAllowIp();
	}
}
