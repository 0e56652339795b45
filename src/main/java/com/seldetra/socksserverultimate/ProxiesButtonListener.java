/*
 * Handles the add-proxy button on the server screen. When DataAccess is limited and its proxy list
 * already has three or more entries, it shows activity.fileBrowser instead of the proxy editor.
 */
package com.seldetra.socksserverultimate;

import android.content.Intent;
import android.view.View;

final class ProxiesButtonListener implements View.OnClickListener {
    final viewServerSOCKS activity;
    ProxiesButtonListener(viewServerSOCKS activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if(DataAccess.getInstance().limited==true && DataAccess.getInstance().proxies.size()>=3) {
            activity.fileBrowser.show(activity);
        } else {
            activity.dirty=true;
            Intent intent = new Intent(activity,viewServerSOCKSProxies.class);
            intent.putExtra("_server_uniqueid", activity.serverId);
            intent.putExtra("_user_uniqueid", "");
            // The empty proxy id here differs from ProxyItemMenuListener's edit path, which passes
            // the chosen entry's uniqueId to the same activity.
            intent.putExtra("_proxies_uniqueid", "");
            activity.startActivity(intent); 
        }
    }
}
