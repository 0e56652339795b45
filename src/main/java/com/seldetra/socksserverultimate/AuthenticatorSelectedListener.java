/*
 * Reacts to choices in an authenticator spinner on a viewServerSOCKS screen by showing an
 * information dialog for the chosen item. It reads and bumps the screen's shared
 * authenticatorInitCount, so the selection made by the layout itself produces no dialog.
 */
package com.seldetra.socksserverultimate;

import android.view.View;
import android.widget.AdapterView;

final class AuthenticatorSelectedListener
  implements AdapterView.OnItemSelectedListener
{
  final viewServerSOCKS owner;

  AuthenticatorSelectedListener(viewServerSOCKS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    // The first selection event comes from the initial layout and is skipped
    if (this.owner.authenticatorInitCount == 0)
    {
    	// Once the counter is above zero, every later selection goes on to the position checks
    	// below.
    	this.owner.authenticatorInitCount = this.owner.authenticatorInitCount + 1;
      return;
    }
    if (position == 0)
    {
    	Utils.showMessage(this.owner, "Information", "The username/password authenticator will normally only work for SOCKS5.");
      return;
    }
    // Positions above 1 fall through and show nothing.
    if (position == 1)
    {
    	Utils.showMessage(this.owner, "Information", "The ident authenticator will contact the identd daemon on the remote machine (running on port 113) for authentication and normally only works for SOCKS4. Only the username will be verified with ident authentication, the passworld is never used as according to the protocol.");
      return;
    }
  }
  
  @Override
  public final void onNothingSelected(AdapterView<?> parent)
  {

  }
}
