/*
 * The listener opens a market: link for the package named in the package_name string resource,
 * then dismisses the dialog it was given.
 */
package com.seldetra.socksserverultimate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// Click listener that opens the Play Store listing for this app and closes the dialog
final class RateAppClickListener implements View.OnClickListener {
    final AppRaterHelper owner;
    private final Context context;
    private final Dialog dialog;

    RateAppClickListener(AppRaterHelper appRaterHelper, Context context, Dialog dialog) {
        owner = appRaterHelper;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The id comes from the package_name resource, not from the running package. If no app
        // handles market links, startActivity throws and the dialog is not dismissed.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getResources().getString(R.string.package_name))));
        dialog.dismiss();
    }
}
