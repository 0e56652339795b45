/*
 * Plain holder filled by the caller. ContextMenuPopup keeps it as each row's tag and reads id back
 * when the row is clicked.
 */
package com.seldetra.socksserverultimate;

import android.graphics.drawable.Drawable;

/**
 * One item of a ContextMenuPopup: the id passed to the callback, its title and its icon.
 */
public final class MenuItemEntry {
	public int id;
	public String title;
	public Drawable icon;

	public MenuItemEntry(int id, String title, Drawable icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}
}
