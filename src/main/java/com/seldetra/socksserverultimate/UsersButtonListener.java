/*
 * Handles the add-user button on the server screen. When DataAccess is limited and already has
 * three or more users, it shows activity.fileBrowser instead of opening the user editor.
 */
package com.seldetra.socksserverultimate;

import android.content.Intent;
import android.view.View;

final class UsersButtonListener implements View.OnClickListener {
    final viewServerSOCKS activity;
    UsersButtonListener(viewServerSOCKS activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if(DataAccess.getInstance().limited==true && DataAccess.getInstance().users.size()>=3) {
            activity.fileBrowser.show(activity);
        } else {
            activity.dirty=true;
            Intent intent = new Intent(activity,viewServerSOCKSUser.class);
            intent.putExtra("_server_uniqueid", activity.serverId);
            // An empty user id here differs from UserItemMenuListener's edit path, which passes
            // the chosen user's uniqueId.
            intent.putExtra("_user_uniqueid", "");
            activity.startActivity(intent); 
        }
    }
}
