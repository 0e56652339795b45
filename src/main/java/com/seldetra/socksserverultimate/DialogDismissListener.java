/*
 * On dismissal, stops the owner's updater, unregisters its statusReceiver and dismisses the stored
 * dialog. Each step has its own try block, so a failure in one, such as a null updater or an
 * unregistered receiver, never skips the others.
 */
package com.seldetra.socksserverultimate;

import android.app.Dialog;
import android.content.DialogInterface;

final class DialogDismissListener
  implements DialogInterface.OnDismissListener
{
  final viewServerDyDNS owner;
  private final Dialog dialog;

  DialogDismissListener(viewServerDyDNS activity, Dialog dialog)
  {
    this.owner = activity;
    this.dialog = dialog;
  }
  
  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    try
    {
    	this.owner.updater.stop();
    }
    catch (Exception e1) {}
    try
    {
     this.owner.unregisterReceiver(this.owner.statusReceiver);
    }
    catch (Exception e2) {}
    
    try {
      this.dialog.dismiss();
    } catch (Exception e3) {}
  }
}
