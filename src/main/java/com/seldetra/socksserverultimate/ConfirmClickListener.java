/*
 * Dialog button handler that calls saveSettings on the owning viewServerDyDNS, ignoring which
 * button index was pressed.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

final class ConfirmClickListener
  implements DialogInterface.OnClickListener
{
  final viewServerDyDNS owner;

  ConfirmClickListener(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    this.owner.saveSettings();
  }
}
