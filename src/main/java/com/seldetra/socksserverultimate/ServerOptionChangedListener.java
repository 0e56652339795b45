/*
 * Calls updateTabs on the owning viewServerSOCKS each time the watched box changes, so the tabs
 * follow the new state in either direction.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class ServerOptionChangedListener
  implements CompoundButton.OnCheckedChangeListener
{
  final viewServerSOCKS owner;

  ServerOptionChangedListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    this.owner.updateTabs();
  }
}
