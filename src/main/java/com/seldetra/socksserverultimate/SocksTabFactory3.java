package com.seldetra.socksserverultimate;

import android.view.View;
import android.widget.TabHost;

final class SocksTabFactory3
  implements TabHost.TabContentFactory
{
  final viewServerSOCKS owner;

  SocksTabFactory3(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final View createTabContent(String tag)
  {
    return this.owner.userPanel;
  }
}
