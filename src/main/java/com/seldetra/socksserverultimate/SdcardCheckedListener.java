/*
 * Reacts to the sdcard checkbox on the settings screen by showing an information message; nothing
 * is saved here.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class SdcardCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final viewSettings activity;
    SdcardCheckedListener(viewSettings activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	// The no-sdcard warning appears on every change, checked or unchecked. Only when an sdcard
    	// is available does checking show the second notice, and unchecking then shows nothing.
    	if(KeystoreValidator.isSdcardAvailable()==false) { 
    		Utils.showMessage(activity, "Information", "It looks like your device does not have an sdcard or the sdcard is in use. If you continue this might give an error when saving or adding new servers.");
    	} else {
            if(isChecked==true) {
    			Utils.showMessage(activity, "Information", "If the sdcard is in use or not available it might be possible the servers cannot be loaded correctly. If that happens please make the sdcard available and restart the app (by using the exit button on the main page).");
            }
    	}
    }
}
