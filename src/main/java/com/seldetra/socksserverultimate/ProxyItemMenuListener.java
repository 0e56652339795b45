/*
 * Acts on the Edit/Delete choice from the popup opened by ProxyItemClickListener. It uses the row
 * position saved on the server activity to fetch the proxy from DataAccess. Both actions mark the
 * server screen dirty. Edit opens the proxy editor with the entry's id, and delete removes the
 * entry and refreshes the list.
 */
package com.seldetra.socksserverultimate;

import android.content.Intent;

import java.util.Iterator;

final class ProxyItemMenuListener implements ServerItemMenuCallback {
	final ProxyItemClickListener itemListener;

	ProxyItemMenuListener(ProxyItemClickListener itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public final void onMenuAction(int action) {
		if (action==1) {
			itemListener.activity.dirty=true;
			// List.get throws IndexOutOfBoundsException if the saved position no longer fits the
			// proxy list.
			ProxyEntry selected = DataAccess.getInstance().proxies.get(itemListener.activity.selectedProxyPosition);
			Intent intent = new Intent(itemListener.activity,viewServerSOCKSProxies.class);
			intent.putExtra("_server_uniqueid", itemListener.activity.serverId);
			intent.putExtra("_user_uniqueid", "");
			intent.putExtra("_proxies_uniqueid", selected.uniqueId);
			itemListener.activity.startActivity(intent); 
		} else if (action==2) {
			itemListener.activity.dirty=true;
			ProxyEntry selected = DataAccess.getInstance().proxies.get(itemListener.activity.selectedProxyPosition);
			// Removes every entry whose uniqueId matches the selected one, so entries sharing that
			// id go too. Removing through the iterator keeps the loop from failing with
			// ConcurrentModificationException.
			Iterator<ProxyEntry> iter = DataAccess.getInstance().proxies.iterator();
			while(iter.hasNext()) {
				ProxyEntry entry = iter.next();
				if(entry.uniqueId.equals(selected.uniqueId)) { iter.remove(); }
			}
			DataAccess.getInstance().refreshProxies(itemListener.activity);
		} 
	}
}
