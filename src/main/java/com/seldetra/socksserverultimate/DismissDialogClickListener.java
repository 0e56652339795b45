/*
 * Closes the dialog given at construction whenever the view it is attached to is clicked.
 */
package com.seldetra.socksserverultimate;

import android.app.Dialog;
import android.view.View;

final class DismissDialogClickListener
  implements View.OnClickListener
{
  final AppRaterHelper owner;
  /**
   * The dialog is held from construction, so the click needs no lookup.
   */
  private final Dialog dialog;

  DismissDialogClickListener(AppRaterHelper helper, Dialog dialog)
  {
    this.owner = helper;
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.dialog.dismiss();
  }
}
