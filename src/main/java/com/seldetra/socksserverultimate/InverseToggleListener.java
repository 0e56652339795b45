/*
 * Enables the five keystore controls of viewServerSOCKS (the file field, browse button, type
 * spinner and both password fields) only while the watched box is unticked. Ticking the box
 * disables all five.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class InverseToggleListener
  implements CompoundButton.OnCheckedChangeListener
{
  final viewServerSOCKS owner;

  InverseToggleListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    // Any new keystore control must be added to both branches, or it will be left in the wrong
    // state after a toggle.
    if (!isChecked)
    {
    	this.owner.keystoreFileField.setEnabled(true);
    	this.owner.browseButton.setEnabled(true);
    	this.owner.keystoreTypeSpinner.setEnabled(true);
    	this.owner.keystorePasswordField.setEnabled(true);
    	this.owner.keymanagerPasswordField.setEnabled(true);
      return;
    }
    this.owner.keystoreFileField.setEnabled(false);
    this.owner.browseButton.setEnabled(false);
    this.owner.keystoreTypeSpinner.setEnabled(false);
    this.owner.keystorePasswordField.setEnabled(false);
    this.owner.keymanagerPasswordField.setEnabled(false);
  }
}
