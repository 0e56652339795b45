package com.seldetra.socksserverultimate;

import android.view.View;
import android.widget.TabHost;

final class SocksTabFactory2
  implements TabHost.TabContentFactory
{
  final viewServerSOCKS owner;

  SocksTabFactory2(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final View createTabContent(String tag)
  {
    return this.owner.ipPanel;
  }
}
