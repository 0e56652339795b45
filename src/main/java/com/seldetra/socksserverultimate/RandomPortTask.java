/*
 * Wraps a call to the activity's pickRandomPort as a Runnable, for any API that takes one.
 */
package com.seldetra.socksserverultimate;

final class RandomPortTask
  implements Runnable
{
  final viewServerSOCKS owner;

  RandomPortTask(final viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void run()
  {
    this.owner.pickRandomPort();
  }
}
