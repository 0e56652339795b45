/*
 * Acts on the Edit or Delete chosen from the allowed-IP popup, using the position stored on
 * viewServerSOCKS and the shared DataAccess list. Edit opens viewServerSOCKSAllowIP for the
 * entry's uniqueId under the current server. Delete removes the entry from the working list and
 * redraws it. Both set the activity's dirty flag first.
 */
package com.seldetra.socksserverultimate;

import android.content.Intent;

import java.util.Iterator;

/**
 * Handles Edit (1) and Delete (2) for the allowed IP at the stored position, and any other value
 * does nothing.
 */
final class AllowIpItemMenuListener implements ServerItemMenuCallback {
	final AllowIpItemClickListener itemListener;

	AllowIpItemMenuListener(AllowIpItemClickListener itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public final void onMenuAction(int action) {
		if (action==1) {
			itemListener.activity.dirty=true;
			// The position is read when the action fires, so allowedIps must still hold that index
			// or get throws.
			AllowIpEntry selected = DataAccess.getInstance().allowedIps.get(itemListener.activity.selectedIpPosition);
			Intent intent = new Intent(itemListener.activity,viewServerSOCKSAllowIP.class);
			intent.putExtra("_server_uniqueid", itemListener.activity.serverId);
			// An empty user id travels with the server and IP ids, and these extra keys must match
			// the ones the opened activity reads.
			intent.putExtra("_user_uniqueid", "");
			intent.putExtra("_allowedip_uniqueid", selected.uniqueId);
			itemListener.activity.startActivity(intent); 
		} else if (action==2) {
			itemListener.activity.dirty=true;
			AllowIpEntry selected = DataAccess.getInstance().allowedIps.get(itemListener.activity.selectedIpPosition);
			// Iterator.remove avoids ConcurrentModificationException, and every entry sharing the
			// uniqueId is removed, not only the one at the position.
			Iterator<AllowIpEntry> iter = DataAccess.getInstance().allowedIps.iterator();
			while(iter.hasNext()) {
				AllowIpEntry entry = iter.next();
				if(entry.uniqueId.equals(selected.uniqueId)) { iter.remove(); }
			}
			// Only the working list changes here. The server's stored allowIps is a separate list,
			// because loadAllowedIps copied its entries with addAll.
			DataAccess.getInstance().refreshAllowedIps(itemListener.activity);
		} 
	}
}
