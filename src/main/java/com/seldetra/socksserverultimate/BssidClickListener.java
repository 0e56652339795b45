/*
 * When clicked, fills the owner's wifiSsidField with the BSSID of the current WIFI connection,
 * read from the system WifiManager.
 */
package com.seldetra.socksserverultimate;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

final class BssidClickListener
  implements View.OnClickListener
{
  final viewServerDyDNS owner;

  BssidClickListener(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    String bssid = ((WifiManager)this.owner.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getBSSID();
    // A null BSSID is treated as no connection. The field is then emptied so a stale value does
    // not stay, and an error is shown.
    if (bssid != null)
    {
      this.owner.wifiSsidField.setText(bssid);
      return;
    }
    this.owner.wifiSsidField.setText("");
    Utils.showMessage(this.owner, "Error", "It seems you are not connected to a WIFI network, please connect first before retrieving the BSSID for the current network.");
  }
}
