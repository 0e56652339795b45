/*
 * On a dialog click, whichever button it is, saves the start screen's message-view dont-show-again
 * checkbox state under "mssg_settings" in activity.settingsStore.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

final class SaveMessageSettingsListener implements DialogInterface.OnClickListener {
    final viewStart activity;
    SaveMessageSettingsListener(viewStart activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
		activity.settingsStore.putBoolean("mssg_settings", activity.messageView.dontShowAgainCheckBox.isChecked());
    }
}
