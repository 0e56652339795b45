/*
 * Dialog button callback that calls saveServer on the viewServerSOCKS activity given at
 * construction, whichever button fired it.
 */
package com.seldetra.socksserverultimate;

import android.content.DialogInterface;

final class SaveServerClickListener
  implements DialogInterface.OnClickListener
{
  final viewServerSOCKS owner;

  SaveServerClickListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    this.owner.saveServer();
  }
}
