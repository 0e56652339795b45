/*
 * Shows an information dialog on viewServerDyDNS whenever the watched box changes. Ticking
 * explains that the server's SSL certificate will be checked; unticking describes the opposite
 * choice.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class SslCertInfoListener
  implements CompoundButton.OnCheckedChangeListener
{
  final viewServerDyDNS owner;

  SslCertInfoListener(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    // Both states show a message, so any change to the box, including one made from code, opens a
    // dialog.
    if (isChecked) {
    	Utils.showMessage(this.owner, "Information", "Enabling this option will cause your Android device to check the SSL certificate from the server. This is very secure, however, if your device does not have the certificate trusted or the server does not have a valid certificate this might give an error.");
    } else {
    	Utils.showMessage(this.owner, "Information", "Disabling this option is unsecure but will make sure that the connection cannot fail because of a wrong SSL certificate.");
    }
  }
}
