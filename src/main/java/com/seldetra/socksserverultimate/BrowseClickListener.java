/*
 * Click handler for a viewServerSOCKS button that opens the activity's file browser through the
 * activity reference it was built with.
 */
package com.seldetra.socksserverultimate;

import android.view.View;

/**
 * Button handler delegating to the activity's showFileBrowser, and the view is ignored.
 */
final class BrowseClickListener implements View.OnClickListener {
    final viewServerSOCKS activity;
    BrowseClickListener(viewServerSOCKS activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.showFileBrowser();
    }
}
