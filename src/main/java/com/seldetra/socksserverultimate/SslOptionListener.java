/*
 * When the watched box is ticked, warns that clients must also support SOCKS over SSL. In both
 * states it then calls updateTabs on viewServerSOCKS so the tabs match the new setting.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class SslOptionListener
  implements CompoundButton.OnCheckedChangeListener
{
  final viewServerSOCKS owner;

  SslOptionListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    if (isChecked) {
    	Utils.showMessage(this.owner, "Information", "If you use SSL the client must also support socks over SSL, otherwise it won't work.");
    }
    this.owner.updateTabs();
  }
}
