/*
 * Enables the owner's logErrorsCheckBox only while the watched box is ticked, so that option
 * cannot be changed while the box is off. It is the viewServerSOCKS counterpart of
 * CheckEnableListener.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class ToggleEnabledListener
  implements CompoundButton.OnCheckedChangeListener
{
  final viewServerSOCKS owner;

  ToggleEnabledListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    if (isChecked)
    {
    	this.owner.logErrorsCheckBox.setEnabled(true);
      return;
    }
    this.owner.logErrorsCheckBox.setEnabled(false);
  }
}
