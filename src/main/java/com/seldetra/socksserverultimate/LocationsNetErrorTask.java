/*
 * Posted by DataLocationsLoader when the first reply lacks its end marker; it ends loading on the
 * UI thread.
 */
package com.seldetra.socksserverultimate;

final class LocationsNetErrorTask
  implements Runnable
{
  final DataLocationsLoader owner;

  LocationsNetErrorTask(DataLocationsLoader loader)
  {
    this.owner = loader;
  }
  
  @Override
  public final void run()
  {
      this.owner.owner.finishLoading();
  }
}
