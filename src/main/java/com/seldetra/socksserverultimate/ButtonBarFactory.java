/*
 * Inflates a new button bar on each call. The panel only supplies layout parameters because
 * attachToRoot is false, so the returned view has no parent yet.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Makes a button bar from R.layout.button_bar. The buttons go into its inner horizontal layout
 * R.id.linearLayout_buttonbar_1; the caller adds the bar to the panel.
 */
public final class ButtonBarFactory {
	public LinearLayout create(Activity activity, LinearLayout panel, WindowManager windowManager) {
		return (LinearLayout) activity.getLayoutInflater().inflate(R.layout.button_bar, panel, false);
	}
}
