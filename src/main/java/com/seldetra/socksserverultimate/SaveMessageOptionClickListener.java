/*
 * Dialog button handler that stores the state of the file browser's dontShowAgainCheckBox as a
 * boolean in the owner's prefs under a fixed key, whichever button is pressed.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

final class SaveMessageOptionClickListener
  implements DialogInterface.OnClickListener
{
  final viewServerSOCKS owner;

  SaveMessageOptionClickListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    boolean checked = this.owner.fileBrowser.dontShowAgainCheckBox.isChecked();
    this.owner.prefs.putBoolean("mssg_socksdsf43t", checked);
  }
}
