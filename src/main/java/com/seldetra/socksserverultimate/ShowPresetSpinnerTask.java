/*
 * Runnable that hides progressBar and shows presetSpinner on viewServerDyDNS, swapping the loading
 * indicator for the loaded control.
 */
package com.seldetra.socksserverultimate;

import android.view.View;

final class ShowPresetSpinnerTask
  implements Runnable
{
  final viewServerDyDNS owner;

  ShowPresetSpinnerTask(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void run()
  {
    this.owner.progressBar.setVisibility(View.GONE);
    this.owner.presetSpinner.setVisibility(View.VISIBLE);
  }
}
