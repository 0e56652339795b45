/*
 * Handles the add-allowed-IP button on the server screen. When DataAccess is limited and already
 * holds enough allowed IPs, it shows activity.fileBrowser instead of opening the editor.
 */
package com.seldetra.socksserverultimate;

import android.content.Intent;
import android.view.View;

final class AllowIpButtonListener implements View.OnClickListener {
    final viewServerSOCKS activity;
    AllowIpButtonListener(viewServerSOCKS activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // With the limit on, three or more stored entries block the editor. For example, a size of
        // 2 still opens it and a size of 3 does not.
        if(DataAccess.getInstance().limited==true && DataAccess.getInstance().allowedIps.size()>=3) {
            activity.fileBrowser.show(activity);
        } else {
            activity.dirty=true;
            Intent intent = new Intent(activity,viewServerSOCKSAllowIP.class);
            intent.putExtra("_server_uniqueid", activity.serverId);
            intent.putExtra("_user_uniqueid", "");
            intent.putExtra("_allowedip_uniqueid", "");
            activity.startActivity(intent); 
        }
    }
}
