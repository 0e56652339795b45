package com.seldetra.socksserverultimate;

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
    this.owner.progressBar.setVisibility(8);
    this.owner.presetSpinner.setVisibility(0);
  }
}
