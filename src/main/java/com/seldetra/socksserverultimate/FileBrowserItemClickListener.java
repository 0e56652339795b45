/*
 * Handles taps in the keystore file browser of viewServerSOCKS. A readable folder opens in place
 * and an unreadable one gives an error. A file puts its path into keystoreFileField and closes
 * fileDialog.
 */
package com.seldetra.socksserverultimate;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class FileBrowserItemClickListener
  implements AdapterView.OnItemClickListener
{
  final viewServerSOCKS owner;

  FileBrowserItemClickListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The tapped position indexes fileBrowser.paths, so that list must stay in the same order as
    // the adapter's items.
    File file = new File(this.owner.fileBrowser.paths.get(position));
    if (file.isDirectory())
    {
      if (file.canRead())
      {
     	  this.owner.fileBrowser.openFolder(this.owner.fileBrowser.paths.get(position));
        return;
      } 
      Utils.showMessage(this.owner, "Error", "\"" + file.getName() + "\" folder can't be read.");
      return;
    }
    this.owner.keystoreFileField.setText(this.owner.fileBrowser.paths.get(position));
    if (this.owner.fileDialog != null) {
    	this.owner.fileDialog.dismiss();
    }
  }
}
