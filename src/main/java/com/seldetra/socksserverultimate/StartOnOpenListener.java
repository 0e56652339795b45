/*
 * Shows the start-on-open explanation on viewServerSOCKS when the watched box is ticked and stays
 * silent when it is unticked. The text is the same as StartOnOpenInfoListener's.
 */
package com.seldetra.socksserverultimate;

import android.widget.CompoundButton;

final class StartOnOpenListener
  implements CompoundButton.OnCheckedChangeListener
{
  final viewServerSOCKS owner;

  StartOnOpenListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    if (isChecked) {
    	Utils.showMessage(this.owner, "Information", "This option will start the server directly when you open the app and the app wasn't open in the background yet.");
    }
  }
}
