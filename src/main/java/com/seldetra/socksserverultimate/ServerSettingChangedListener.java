/*
 * Behaves the same as ServerOptionChangedListener: any tick or untick of the watched box makes
 * viewServerSOCKS run updateTabs.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class ServerSettingChangedListener
  implements CompoundButton.OnCheckedChangeListener
{
  final viewServerSOCKS owner;

  ServerSettingChangedListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    this.owner.updateTabs();
  }
}
