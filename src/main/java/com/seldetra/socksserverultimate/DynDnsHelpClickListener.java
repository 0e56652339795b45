/*
 * Click handler that shows help text for the update URL field. The text lists placeholder names
 * such as %hostname%, %ip% and %device%, which the message says are replaced in the URL.
 */
package com.seldetra.socksserverultimate;

import android.view.View;

final class DynDnsHelpClickListener
  implements View.OnClickListener
{
  final viewServerDyDNS owner;

  DynDnsHelpClickListener(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    Utils.showMessage(this.owner, "Information", "Fill in your own dynamic dns update url or select one from the predefined list. If you know a dynamic dns service we havn't included yet just let us know through android@socksapps.example\n\nThe following variables will be replaced with their corresponding value in the URL:\n%hostname%\n%username%\n%password%\n%name%\n%ip%\n%devicemodel%\n%device%");
  }
}
