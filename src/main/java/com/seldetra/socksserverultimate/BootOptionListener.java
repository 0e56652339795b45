/*
 * Gives the same reminder as BootOptionInfoListener, but on a viewServerSOCKS screen. Ticking the
 * watched box explains the separate boot setting, and unticking is silent.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class BootOptionListener
  implements CompoundButton.OnCheckedChangeListener
{
  final viewServerSOCKS owner;

  BootOptionListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    if (isChecked) {
    	Utils.showMessage(this.owner, "Information", "In order for the starting of the server, when your device has been booted, to work you will need to enable the 'Start the app on boot' setting on the settings page.");
    }
  }
}
