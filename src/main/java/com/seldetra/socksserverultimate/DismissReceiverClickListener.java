/*
 * On click, unregisters the owner's statusReceiver and then dismisses the stored dialog. Each step
 * is wrapped separately, so a failed unregister, such as for a receiver that is not registered,
 * still lets the dialog close.
 */
package com.seldetra.socksserverultimate;

import android.app.Dialog;
import android.view.View;

final class DismissReceiverClickListener
  implements View.OnClickListener
{
  final viewServerDyDNS owner;
  private final Dialog dialog;

  DismissReceiverClickListener(viewServerDyDNS activity, Dialog dialog)
  {
    this.owner = activity;
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(View view)
  {
    try
    {
    	this.owner.unregisterReceiver(this.owner.statusReceiver);
    }
    catch (Exception e) {}
    try
    {
      this.dialog.dismiss();
    }
    catch (Exception e) {}
  }
}
