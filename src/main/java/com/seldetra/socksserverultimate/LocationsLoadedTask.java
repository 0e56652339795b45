/*
 * Posted by DataLocationsLoader after the list step completes; it ends loading on the UI thread.
 */
package com.seldetra.socksserverultimate;

final class LocationsLoadedTask
  implements Runnable
{
  final DataLocationsLoader owner;

  LocationsLoadedTask(DataLocationsLoader loader)
  {
    this.owner = loader;
  }
  
  @Override
  public final void run()
  {
    this.owner.owner.finishLoading();
  }
}
