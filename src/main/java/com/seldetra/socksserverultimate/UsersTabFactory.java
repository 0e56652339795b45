/*
 * Supplies the userPanel view held by viewServerSOCKS as tab content, the same view whatever the
 * tag.
 */
package com.seldetra.socksserverultimate;

import android.view.View;
import android.widget.TabHost;

final class UsersTabFactory
  implements TabHost.TabContentFactory
{
  final viewServerSOCKS owner;

  UsersTabFactory(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final View createTabContent(String tag)
  {
    return this.owner.userPanel;
  }
}
