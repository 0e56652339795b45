/*
 * Dialog button handler that calls retry on the owning viewServerDyDNS, whatever button index is
 * reported.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

final class RetryClickListener
  implements DialogInterface.OnClickListener
{
  final viewServerDyDNS owner;

  RetryClickListener(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    this.owner.retry();
  }
}
