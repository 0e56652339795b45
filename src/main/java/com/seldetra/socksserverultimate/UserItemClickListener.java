/*
 * Opens a two-item Edit/Delete popup for a tapped user row on the server screen. The tapped
 * position is first stored in activity.selectedUserPosition, because UserItemMenuListener later
 * reads that field, once an item is chosen, to find the entry in DataAccess's user list.
 */
package com.seldetra.socksserverultimate;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.AdapterView;

final class UserItemClickListener implements AdapterView.OnItemClickListener {
    final viewServerSOCKS activity;
    UserItemClickListener(viewServerSOCKS activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This must be set before the popup shows, since the menu callback receives only the
        // action id.
        activity.selectedUserPosition = position;
        
        ContextMenuPopup popup = new ContextMenuPopup(activity);

        StateListDrawable st = activity.uiFactory.createPressedStateDrawable(
        		activity.getResources().getDrawable(R.drawable.settings_unsel),
        		activity.getResources().getDrawable(R.drawable.settings_sel));
        // Ids 1 and 2 must match the action values UserItemMenuListener handles.
        popup.addItem(new MenuItemEntry(1, "Edit", st));
        st = activity.uiFactory.createPressedStateDrawable(
        		activity.getResources().getDrawable(R.drawable.delete_unsel),
        		activity.getResources().getDrawable(R.drawable.delete_unsel));
        popup.addItem(new MenuItemEntry(2, "Delete", st));

		popup.setCallback(new UserItemMenuListener(this));
		
		popup.show(view);
    }
}
