/*
 * Click handler that fills the viewServerSOCKS wifiSsidField with the BSSID of the current Wi-Fi
 * connection, read from WifiManager. When there is no connection it clears the field and shows an
 * error dialog through Utils.showMessage.
 */
package com.seldetra.socksserverultimate;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

final class SocksBssidClickListener implements View.OnClickListener {
    final viewServerSOCKS activity;
    SocksBssidClickListener(viewServerSOCKS activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // getBSSID may return null when no Wi-Fi network is connected.
        String BSSID = ((WifiManager)activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getBSSID();
        // The BSSID is written into wifiSsidField. On null the field is cleared so no earlier
        // value remains, then an error dialog is shown.
        if(BSSID!=null) activity.wifiSsidField.setText(BSSID); else {
            activity.wifiSsidField.setText(""); 
            Utils.showMessage(activity, "Error", "It seems you are not connected to a WIFI network, please connect first before retrieving the BSSID for the current network.");
        }
    }
}
