/*
 * Acts on the Edit/Delete choice from the popup opened by UserItemClickListener. It uses the row
 * position saved on the server activity to fetch the user from DataAccess. Both actions mark the
 * server screen dirty. Edit opens the user editor with the entry's id, and delete removes it and
 * refreshes the user list.
 */
package com.seldetra.socksserverultimate;

import android.content.Intent;

import java.util.Iterator;

final class UserItemMenuListener implements ServerItemMenuCallback {
	final UserItemClickListener itemListener;

	UserItemMenuListener(UserItemClickListener itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public final void onMenuAction(int action) {
		if (action==1) {
			itemListener.activity.dirty=true;
			UserEntry selected = DataAccess.getInstance().users.get(itemListener.activity.selectedUserPosition);
			Intent intent = new Intent(itemListener.activity,viewServerSOCKSUser.class);
			intent.putExtra("_server_uniqueid", itemListener.activity.serverId);
			intent.putExtra("_user_uniqueid", selected.uniqueId);
			itemListener.activity.startActivity(intent); 
		} else if (action==2) {
			itemListener.activity.dirty=true;
			UserEntry selected = DataAccess.getInstance().users.get(itemListener.activity.selectedUserPosition);
			// Every entry whose uniqueId matches the selected one is removed. Removing through the
			// iterator keeps the loop from failing with ConcurrentModificationException.
			Iterator<UserEntry> iter = DataAccess.getInstance().users.iterator();
			while(iter.hasNext()) {
				UserEntry entry = iter.next();
				if(entry.uniqueId.equals(selected.uniqueId)) { iter.remove(); }
			}
			DataAccess.getInstance().refreshUsers(itemListener.activity);
		} 
	}
}
