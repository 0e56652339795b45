/*
 * Collects MenuItemEntry items, then builds a fresh titleless Dialog of text rows on each show.
 * Each row carries its entry as its view tag, so the single onClick finds the id without an index.
 * Items and callback must be set before show, and onClick uses the dialog from the latest show.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small dialog listing its items, each a title with its icon. A click on an item dismisses the
 * dialog and passes the item's id to the callback.
 */
public final class ContextMenuPopup implements View.OnClickListener {
	Activity activity;
	ArrayList<MenuItemEntry> items = new ArrayList<MenuItemEntry>();
	ServerItemMenuCallback callback = null;
	/**
	 * Set by show, and onClick dismisses it, so a row click can only follow show.
	 */
	Dialog dialog = null;

	public ContextMenuPopup(Activity activity) {
		this.activity = activity;
	}

	public void addItem(MenuItemEntry item) {
		items.add(item);
	}

	public void setCallback(ServerItemMenuCallback callback) {
		this.callback = callback;
	}

	/** The anchor is the clicked row; the dialog shows over the screen. */
	public void show(View anchor) {
		LinearLayout layout = UiFactory.createVerticalLayout(activity);
		for (MenuItemEntry item : items) {
			TextView row = UiFactory.createTitleTextView(activity, item.title);
			row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			// Padding values are in pixels, not density-independent units.
			row.setCompoundDrawablePadding(10);
			row.setPadding(20, 15, 20, 15);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTag(item);
			row.setOnClickListener(this);
			layout.addView(row);
		}
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		// Touching outside closes the dialog without calling the callback, since only a row click
		// reaches onClick.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		// Dismissing first closes the popup even if the callback starts an activity or throws.
		dialog.dismiss();
		callback.onMenuAction(((MenuItemEntry) view.getTag()).id);
	}
}
