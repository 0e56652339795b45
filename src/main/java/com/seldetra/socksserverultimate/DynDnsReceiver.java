/*
 * Passes every broadcast Intent it receives straight to the owning viewServerDyDNS's
 * onStatusReceived, which does all the handling.
 */
package com.seldetra.socksserverultimate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DynDnsReceiver
  extends BroadcastReceiver
{
  final viewServerDyDNS owner;

  DynDnsReceiver(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    this.owner.onStatusReceived(intent);
  }
}
