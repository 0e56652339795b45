/*
 * Shows the start activity's menuPopup anchored to whichever view was clicked.
 */
package com.seldetra.socksserverultimate;

import android.view.View;

final class StartViewClickListener implements View.OnClickListener {
    final viewStart activity;
    StartViewClickListener(viewStart activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v1) { 
    	activity.menuPopup.show(v1);
    }
}
