/*
 * Posted by DataLocationsLoader for an error reply or an unterminated second reply; it ends
 * loading.
 */
package com.seldetra.socksserverultimate;

final class LocationsErrorTask
  implements Runnable
{
  final DataLocationsLoader owner;

  LocationsErrorTask(DataLocationsLoader loader)
  {
    this.owner = loader;
  }

  @Override
  public final void run()
  {
    this.owner.owner.finishLoading();
  }
}
