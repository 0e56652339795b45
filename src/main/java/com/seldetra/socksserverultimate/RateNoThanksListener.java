/*
 * Handles the "No, thanks" button of the rating dialog. It sets dontshowagain to true through the
 * editor it was given, which makes RateAppRunnable return early on later runs. It then closes the
 * dialog. A null editor skips the save but still dismisses.
 */
package com.seldetra.socksserverultimate;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class RateNoThanksListener implements View.OnClickListener {
    final AppRaterHelper owner;
    private final SharedPreferences.Editor editor;
    private final Dialog dialog;
    RateNoThanksListener(AppRaterHelper owner, SharedPreferences.Editor editor, Dialog dialog) {
        this.owner = owner;
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }
}
