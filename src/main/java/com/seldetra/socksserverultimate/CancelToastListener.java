/*
 * Shows a "Canceled" message on the viewServerSOCKS screen whenever the dialog it is attached to
 * is cancelled rather than answered.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

final class CancelToastListener
  implements DialogInterface.OnCancelListener
{
  final viewServerSOCKS owner;

  CancelToastListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCancel(DialogInterface dialogInterface)
  {
    Utils.showMessage(this.owner, "Canceled", "You canceled, try again.");
  }
}
