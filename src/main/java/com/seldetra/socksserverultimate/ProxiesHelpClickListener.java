/*
 * Shows a fixed help message on the proxy editor screen when its view is clicked. The text
 * explains how the host, user and password fields choose between SOCKSv4 and SOCKSv5.
 */
package com.seldetra.socksserverultimate;

import android.view.View;

final class ProxiesHelpClickListener implements View.OnClickListener {
    final viewServerSOCKSProxies activity;
    ProxiesHelpClickListener(viewServerSOCKSProxies activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View myview) {
    	Utils.showMessage(activity, "Help", "If only an host is supplied SOCKSv5 proxy is assumed, running on port 1080. If a user is supplied, but no password, SOCKSv4 is assumed. If both user and password is supplied, SOCKSv5 proxy is assumed, with user/password authentication.\n\nFor more help please contact us at contact@vendor.example");
    }
}
