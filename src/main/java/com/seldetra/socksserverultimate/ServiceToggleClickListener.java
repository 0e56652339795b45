package com.seldetra.socksserverultimate;

import android.view.View;

/**
 * Button handler that only asks the activity to pick a random port.
 */
final class ServiceToggleClickListener implements View.OnClickListener {
    final viewServerSOCKS activity;
    ServiceToggleClickListener(viewServerSOCKS activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.pickRandomPort();
    }
}
