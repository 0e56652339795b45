/*
 * Handles a click in the allowed-IP list by recording the row position on viewServerSOCKS and
 * opening a ContextMenuPopup with Edit and Delete items. The chosen action goes to an
 * AllowIpItemMenuListener, which reaches the activity through this listener's activity field.
 */
package com.seldetra.socksserverultimate;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.AdapterView;

final class AllowIpItemClickListener implements AdapterView.OnItemClickListener {
    final viewServerSOCKS activity;
    AllowIpItemClickListener(viewServerSOCKS activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is kept on the activity, and AllowIpItemMenuListener later uses it
        // to index allowedIps, so list and adapter order must match.
        activity.selectedIpPosition = position;
        
        // A new popup is built on each click, so items never pile up across clicks.
        ContextMenuPopup popup = new ContextMenuPopup(activity);

        StateListDrawable st = activity.uiFactory.createPressedStateDrawable(
        		activity.getResources().getDrawable(R.drawable.settings_unsel),
        		activity.getResources().getDrawable(R.drawable.settings_sel));
        // Ids 1 and 2 must match the action values handled in AllowIpItemMenuListener.
        popup.addItem(new MenuItemEntry(1, "Edit", st));
        // Both states use delete_unsel, so the Delete icon does not change when pressed.
        st = activity.uiFactory.createPressedStateDrawable(
        		activity.getResources().getDrawable(R.drawable.delete_unsel),
        		activity.getResources().getDrawable(R.drawable.delete_unsel));
        popup.addItem(new MenuItemEntry(2, "Delete", st));

		// The callback is set before show because a row click calls it directly, and a null
		// callback would throw.
		popup.setCallback(new AllowIpItemMenuListener(this));
		
		popup.show(view);
    }
}
