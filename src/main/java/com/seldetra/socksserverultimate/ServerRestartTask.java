package com.seldetra.socksserverultimate;

final class ServerRestartTask
  implements Runnable
{
  final viewServerSOCKS owner;

  ServerRestartTask(final viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void run()
  {
    this.owner.pickRandomPort();
  }
}
