/*
 * Runs a one-off test of the current form. It opens the test dialog and builds a ServerConfig from
 * the viewServerDyDNS fields, with "TEST " placed before the name. It then forces that config into
 * a single unscheduled run and starts a new DynDnsUpdater, stored in the owner's updater field,
 * which DialogDismissListener later stops.
 */
package com.seldetra.socksserverultimate;

import android.view.View;

final class TestDynDnsClickListener
  implements View.OnClickListener
{
  final viewServerDyDNS owner;

  TestDynDnsClickListener(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.owner.showTestDialog(this.owner);
    ServerConfig config = new ServerConfig("ef329fewdfew", "TEST " + this.owner.nameField.getText().toString(), "dydns1", this.owner.sslCheckBox.isChecked(), this.owner.wifiSsidField.getText().toString() , this.owner.usernameField.getText().toString(), this.owner.urlField.getText().toString(), this.owner.presetSpinner.getSelectedItemPosition(), this.owner.hostnameField.getText().toString(), this.owner.passwordField.getText().toString(), 10, this.owner.loggingCheckBox.isChecked(), this.owner.logErrorsCheckBox.isChecked(), this.owner.onlyAllowIpsCheckBox.isChecked(), this.owner.vibrateCheckBox.isChecked(), this.owner.useProxiesCheckBox.isChecked(), this.owner.startOnBootCheckBox.isChecked() , this.owner.respawnCheckBox.isChecked(), this.owner.wifiAutoStartCheckBox.isChecked());
    // These overrides come after construction and replace the form's checkbox values. A test
    // therefore never schedules, respawns or starts on boot, whatever the user ticked.
    config.enabled = true;
    config.autoStarted = false;
    config.runOnce = true;
    config.scheduled = false;
    config.startOnBoot = false;
    config.startDirectly = false;
    config.respawn = false;
    config.interval = 10;
    this.owner.updater = new DynDnsUpdater(this.owner, config);
    this.owner.updater.start();
  }
}
