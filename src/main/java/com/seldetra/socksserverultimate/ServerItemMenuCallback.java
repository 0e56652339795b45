/*
 * Single callback hook through which a context menu reports the chosen item id.
 */
package com.seldetra.socksserverultimate;

/**
 * Receives the id of the item chosen in a ContextMenuPopup.
 */
public interface ServerItemMenuCallback {
	void onMenuAction(int id);
}
