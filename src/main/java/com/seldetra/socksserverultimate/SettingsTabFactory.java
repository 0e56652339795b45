/*
 * Supplies the settingsContainer view held by viewServerSOCKS as tab content, the same view
 * whatever the tag.
 */
package com.seldetra.socksserverultimate;

import android.view.View;
import android.widget.TabHost;

final class SettingsTabFactory
  implements TabHost.TabContentFactory
{
  final viewServerSOCKS owner;

  SettingsTabFactory(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final View createTabContent(String tag)
  {
    return this.owner.settingsContainer;
  }
}
