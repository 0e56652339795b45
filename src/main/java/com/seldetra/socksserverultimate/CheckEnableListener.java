/*
 * Keeps the owner's logErrorsCheckBox enabled only while the watched box is ticked, so
 * logErrorsCheckBox can only be changed while that box is on.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class CheckEnableListener
  implements CompoundButton.OnCheckedChangeListener
{
  final viewServerDyDNS owner;

  CheckEnableListener(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    if (isChecked) {
    	this.owner.logErrorsCheckBox.setEnabled(true);
    } else {
    	this.owner.logErrorsCheckBox.setEnabled(false);
    }
  }
}
