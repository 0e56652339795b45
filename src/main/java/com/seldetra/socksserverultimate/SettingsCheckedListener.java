/*
 * Keeps the full keep-alive checkbox on the settings screen enabled only while the watched
 * checkbox is checked. Disabling it leaves its checked state as it was.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class SettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final viewSettings activity;
    SettingsCheckedListener(viewSettings activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked==true) {
			activity.fullKeepAliveCheck.setEnabled(true);
        } else {
			activity.fullKeepAliveCheck.setEnabled(false);
        }
    }
}
