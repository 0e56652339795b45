/*
 * Runs the main screen: a button bar with a Menu button, a popup of actions, and a row menu for
 * each saved server. onCreate registers a receiver for the service's update broadcasts, then
 * starts and binds serviceAll. The service is reached afterwards through
 * DataAccess.getInstance().service, which is null until bound and after exit. Row actions work on
 * the service's runningThreads list, stopping a server's handlers before starting or deleting it,
 * and then refresh or reload DataAccess so the list redraws. exit stops the service itself;
 * onDestroy only unregisters and unbinds.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.Iterator;

/**
 * The main screen: the saved servers with their state, the menu, and the service's log. Opening it
 * starts and binds serviceAll.
 */
public class viewStart extends Activity implements AdapterView.OnItemClickListener {
	LinearLayout mainLayout;
	/** Set on opening; the connection to the service then starts the servers that start on opening. */
	boolean startOnConnect = false;
	ContextMenuPopup menuPopup;
	AppRaterHelper appRater = new AppRaterHelper();
	FileBrowser messageView = new FileBrowser();
	Preferences settingsStore;
	ServiceConnectionListener connection = new ServiceConnectionListener(this);
	BroadcastReceiver updateReceiver = new StartBroadcastReceiver(this);
	ServerConfig selectedServer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		settingsStore = new Preferences(this);

		mainLayout = UiFactory.createVerticalLayout(this);
		mainLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
		LinearLayout bar = new ButtonBarFactory().create(this, mainLayout, getWindowManager());
		LinearLayout buttons = (LinearLayout) bar.findViewById(R.id.linearLayout_buttonbar_1);
		buttons.addView(UiFactory.createSpacer(this));
		buttons.addView(UiFactory.createImageButtonWithLabel(this, "Menu", R.drawable.settings_unsel, R.drawable.settings_sel, new StartViewClickListener(this)));
		buttons.addView(UiFactory.createSpacer(this));
		mainLayout.addView(bar);
		setContentView(mainLayout);

		menuPopup = new ContextMenuPopup(this);
		// The item ids 1 to 5 are what onMenuAction switches on below, so both must stay in step.
		menuPopup.addItem(new MenuItemEntry(1, "Add SOCKS server", icon(R.drawable.add_unsel, R.drawable.add_sel)));
		menuPopup.addItem(new MenuItemEntry(2, "Add Dynamic DNS updater", icon(R.drawable.add_unsel, R.drawable.add_sel)));
		menuPopup.addItem(new MenuItemEntry(3, "Settings", icon(R.drawable.settings_unsel, R.drawable.settings_sel)));
		menuPopup.addItem(new MenuItemEntry(4, "Log settings", icon(R.drawable.settings_unsel, R.drawable.settings_sel)));
		menuPopup.addItem(new MenuItemEntry(5, "Exit", icon(R.drawable.delete_unsel, R.drawable.delete_unsel)));
		menuPopup.setCallback(new ServerItemMenuCallback() {
			public void onMenuAction(int id) {
				// An empty id makes the editor create a new server; row edits pass the server's
				// own id instead.
				if (id == 1)
					edit(viewServerSOCKS.class, "");
				else if (id == 2)
					edit(viewServerDyDNS.class, "");
				else if (id == 3)
					startActivity(new Intent(viewStart.this, viewSettings.class));
				else if (id == 4)
					startActivity(new Intent(viewStart.this, viewSettingsLog.class));
				else if (id == 5)
					exit();
			}
		});

		// Registered before the service is started, so its first broadcasts already reach this
		// screen; the action is the package name followed by "update".
		registerReceiver(updateReceiver, new IntentFilter(getResources().getString(R.string.package_name) + "update"));
		startOnConnect = true;
		Intent service = new Intent(this, serviceAll.class);
		// Started as well as bound, so the service keeps running when this activity unbinds; only
		// exit stops it.
		startService(service);
		bindService(service, connection, Context.BIND_AUTO_CREATE);

		runOnUiThread(new RateAppRunnable(this));
		// Shown on every opening for as long as the "mssg_settings" flag reads false.
		if (!settingsStore.getBoolean("mssg_settings", false)) {
			AlertDialog.Builder msg = messageView.createInfoDialog(this, "Information", "Tap a server to start, stop, edit or delete it. Use the menu to add SOCKS servers and Dynamic DNS updaters, to change the settings and to exit, which stops all servers.");
			msg.setPositiveButton("Continue", new SaveMessageSettingsListener(this));
			msg.show();
		}
	}

	private android.graphics.drawable.StateListDrawable icon(int normal, int pressed) {
		return UiFactory.createPressedStateDrawable(getResources().getDrawable(normal), getResources().getDrawable(pressed));
	}

	private void edit(Class<?> editor, String serverId) {
		Intent intent = new Intent(this, editor);
		intent.putExtra("_server_uniqueid", serverId);
		startActivity(intent);
	}

	/** Redraws the server list after the service started servers or went away. */
	public final void updateService() {
		DataAccess.getInstance().refresh(this);
	}

	/** Log lines of the servers: a server that stopped on its own is shown as stopped. */
	public final void handleIntent(Intent intent) {
		if ("error_stop".equals(intent.getStringExtra("data_type")))
			DataAccess.getInstance().refresh(this);
	}

	/** A server row: start or stop it, edit it, or delete it. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes DataAccess's server list directly, so the list view must show
		// servers in that list's order. The choice is kept in a field because the menu callback
		// runs later, and a newer tap replaces it.
		selectedServer = DataAccess.getInstance().servers.get(position);
		ContextMenuPopup popup = new ContextMenuPopup(this);
		popup.addItem(new MenuItemEntry(1, selectedServer.started ? "Stop" : "Start", icon(R.drawable.settings_unsel, R.drawable.settings_sel)));
		popup.addItem(new MenuItemEntry(2, "Edit", icon(R.drawable.settings_unsel, R.drawable.settings_sel)));
		popup.addItem(new MenuItemEntry(3, "Delete", icon(R.drawable.delete_unsel, R.drawable.delete_unsel)));
		popup.setCallback(new ServerItemMenuCallback() {
			public void onMenuAction(int action) {
				if (action == 1) {
					// Read before stopServer, so the action follows the label the menu showed;
					// stopping first means a start never leaves a second handler running for the
					// same server.
					boolean start = !selectedServer.started;
					stopServer(selectedServer);
					if (start && DataAccess.getInstance().service != null) {
						ServerHandler handler = new ServerHandler(DataAccess.getInstance().service, selectedServer);
						handler.start();
						// Adding the handler is what lets stopServer and exit find and stop it
						// later.
						DataAccess.getInstance().service.runningThreads.add(handler);
					}
					DataAccess.getInstance().refresh(viewStart.this);
				} else if (action == 2) {
					edit(selectedServer.type.equals("dydns1") ? viewServerDyDNS.class : viewServerSOCKS.class, selectedServer.id);
				} else if (action == 3) {
					stopServer(selectedServer);
					// Deletes from the stored list, not DataAccess's copy, removing every entry
					// with this id, then reloads so the screen matches storage.
					ServerList list = Utils.loadServerList(viewStart.this);
					Iterator<ServerConfig> it = list.servers.iterator();
					while (it.hasNext()) {
						if (it.next().id.equals(selectedServer.id))
							it.remove();
					}
					Utils.saveServerList(viewStart.this, list);
					DataAccess.getInstance().reload(viewStart.this);
				}
			}
		});
		popup.show(view);
	}

	/** Stops and drops the service's handlers of this server, running or not. */
	private void stopServer(ServerConfig server) {
		// With no bound service, or after exit, there is nothing to stop.
		if (DataAccess.getInstance().service == null)
			return;
		// The iterator's remove drops handlers while walking; removing from the list directly
		// inside this loop would throw ConcurrentModificationException.
		Iterator<ServerHandler> it = DataAccess.getInstance().service.runningThreads.iterator();
		while (it.hasNext()) {
			ServerHandler handler = it.next();
			if (handler.settings.id.equals(server.id)) {
				handler.stop();
				it.remove();
			}
		}
	}

	/** Exit: unbinds and stops the service, which stops every server. */
	final void exit() {
		try {
			// Unbinding a connection that is not bound throws IllegalArgumentException, which is
			// ignored here.
			unbindService(connection);
		} catch (Exception e) {}
		stopService(new Intent(this, serviceAll.class));
		// Cleared so row actions and other screens treat the service as gone at once.
		DataAccess.getInstance().service = null;
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// exit has usually unbound already, and a second unbind would throw, so both calls are
		// guarded.
		try {
			unregisterReceiver(updateReceiver);
		} catch (Exception e) {}
		try {
			unbindService(connection);
		} catch (Exception e) {}
	}
}
