/*
 * UI-thread task that DataLocationsLoader posts when the first reply has too few entries; it only
 * ends loading.
 */
package com.seldetra.socksserverultimate;

final class EmptyLocationsTask
  implements Runnable
{
  final DataLocationsLoader owner;

  EmptyLocationsTask(DataLocationsLoader loader)
  {
    this.owner = loader;
  }
  
  @Override
  public final void run()
  {
    this.owner.owner.finishLoading();
  }
}
