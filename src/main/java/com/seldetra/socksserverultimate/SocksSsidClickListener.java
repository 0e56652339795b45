/*
 * Click handler that reads the current Wi-Fi SSID from WifiManager and writes it into the
 * viewServerSOCKS wifiSsidField. With no connection it empties the field and reports an error
 * dialog through Utils.showMessage instead.
 */
package com.seldetra.socksserverultimate;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

final class SocksSsidClickListener implements View.OnClickListener {
    final viewServerSOCKS activity;
    SocksSsidClickListener(viewServerSOCKS activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Only a null SSID counts as not connected, and any non-null string, quoted or not, is
        // written unchanged.
        String SSID = ((WifiManager)activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        // On null the field is cleared before the error dialog, so no earlier value is kept.
        if(SSID!=null) activity.wifiSsidField.setText(SSID); else {
            activity.wifiSsidField.setText(""); 
            Utils.showMessage(activity, "Error", "It seems you are not connected to a WIFI network, please connect first before retrieving the SSID for the current network.");
        }
    }
}
