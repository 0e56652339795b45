/*
 * Keeps the Wi-Fi SSID field and its two fetch buttons of viewServerDyDNS enabled exactly while
 * the toggle is checked.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class DynDnsWifiToggleListener
  implements CompoundButton.OnCheckedChangeListener
{
  final viewServerDyDNS owner;

  DynDnsWifiToggleListener(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    // All three views must exist on the owner before the toggle first fires, or these calls throw.
    if (isChecked)
    {
    	this.owner.wifiSsidField.setEnabled(true);
    	this.owner.getSsidButton.setEnabled(true);
    	this.owner.getBssidButton.setEnabled(true);
      return;
    }
    this.owner.wifiSsidField.setEnabled(false);
    this.owner.getSsidButton.setEnabled(false);
    this.owner.getBssidButton.setEnabled(false);
  }
}
