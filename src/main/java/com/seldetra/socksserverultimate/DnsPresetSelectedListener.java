/*
 * When a preset is picked in the viewServerDyDNS spinner, looks up its shown text in presetNames.
 * It then copies the URL at the same index in presetUrls into urlField, except for the value
 * "custom", which leaves the field as the user typed it.
 */
package com.seldetra.socksserverultimate;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class DnsPresetSelectedListener
  implements AdapterView.OnItemSelectedListener
{
  final viewServerDyDNS owner;

  DnsPresetSelectedListener(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    // The first selection event comes from the initial layout and is skipped
    if (this.owner.presetInitCount == 0)
    {
    	this.owner.presetInitCount = this.owner.presetInitCount + 1;
      return;
    }
    TextView textView = (TextView)view;
    int i = 0;
    for (;;)
    {
      if (i >= this.owner.presetNames.length) {
        return;
      }
      // Matching is done by label, not by position, so spinner items must carry the same text as
      // presetNames. A label that is not found leaves urlField unchanged.
      if (this.owner.presetNames[i].equals(textView.getText()))
      {
        String url = this.owner.presetUrls[i];
        if (!url.equals("custom")) {
        	this.owner.urlField.setText(url);
        }
        return;
      }
      i++;
    }
  }
  
  @Override
  public final void onNothingSelected(AdapterView<?> parent) {}
}
