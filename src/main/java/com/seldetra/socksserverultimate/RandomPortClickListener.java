/*
 * Lets a click call viewServerSOCKS.pickRandomPort on the activity given at construction.
 */
package com.seldetra.socksserverultimate;

import android.view.View;

/**
 * Button handler that only asks the activity to pick a random port.
 */
final class RandomPortClickListener implements View.OnClickListener {
    final viewServerSOCKS activity;
    RandomPortClickListener(viewServerSOCKS activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.pickRandomPort();
    }
}
