/*
 * Process-wide singleton holding what the activities and service share: the bound serviceAll, the
 * saved servers, and working copies of one server's allowed IPs, users and proxies. Each
 * ListView's adapter wraps the very ArrayList held here. Code therefore changes a list in place
 * and then calls the matching refresh to redraw it. Until a list's init method has run, notify
 * skips its null view.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's shared state: the bound service, the saved servers, and the allowed IPs, users and
 * proxies of the SOCKS server being edited, with the list views that show them.
 */
public final class DataAccess {
	/**
	 * Created lazily by getInstance and kept by the static field for the life of the process.
	 */
	private static DataAccess instance = null;

	public serviceAll service = null;
	public ArrayList<ServerConfig> servers = new ArrayList<ServerConfig>();
	public ArrayList<AllowIpEntry> allowedIps = new ArrayList<AllowIpEntry>();
	public ArrayList<UserEntry> users = new ArrayList<UserEntry>();
	public ArrayList<ProxyEntry> proxies = new ArrayList<ProxyEntry>();
	public ArrayList ipRules = new ArrayList();

	/** The main screen's server list. */
	public ListView mainListView = null;
	/** The allowed IPs of the server being edited. */
	public ListView ipListView = null;
	public ListView userListView = null;
	public ListView proxyListView = null;

	public boolean adsEnabled = true;
	public String adUnitId = "";
	public boolean testMode = false;
	/** At most three allowed IPs, users and proxies per server. */
	public boolean limited = true;

	/**
	 * Synchronized so two threads calling it first at the same time cannot create two instances.
	 */
	public static synchronized DataAccess getInstance() {
		if (instance == null)
			instance = new DataAccess();
		return instance;
	}

	/** Puts the server list on the main screen and loads the saved servers into it. */
	public void initialize(viewStart activity) {
		// Each call makes a new ListView. The adapter keeps the servers list object itself, which
		// reload then fills in place.
		mainListView = new ListView(activity);
		mainListView.setAdapter(new ServerListAdapter(activity, servers));
		mainListView.setOnItemClickListener(activity);
		activity.mainLayout.addView(mainListView);
		reload(activity);
	}

	/** Marks each server started when a running handler of the service holds it, and redraws. */
	public void refresh(Context context) {
		// Every server is reset to stopped first, so one whose handler is gone shows stopped. With
		// no service bound, all stay stopped.
		for (ServerConfig server : servers) {
			server.started = false;
			if (service == null)
				continue;
			for (ServerHandler handler : service.runningThreads) {
				// The handler's socksController running flag is used, or dynDnsController's when
				// there is none. If several handlers share the id, the last one in runningThreads
				// decides.
				if (handler.settings.id.equals(server.id))
					server.started = handler.socksController != null ? handler.socksController.running
							: handler.dynDnsController.running;
			}
		}
		notify(mainListView);
	}

	/** Reloads the saved servers, sorted by name. */
	public void reload(Context context) {
		// Clearing and refilling keeps the same list object that the main adapter holds. Assigning
		// a new list would leave the adapter showing the old one.
		servers.clear();
		servers.addAll(Utils.loadServerList(context).servers);
		// The servers are sorted before refresh, and refresh sets started on the newly loaded
		// objects.
		Collections.sort(servers, new ServerNameComparator(this));
		refresh(context);
	}

	/**
	 * Linear search by id that returns null when nothing matches. The load methods treat null as
	 * an empty list.
	 */
	private ServerConfig find(String serverId) {
		for (ServerConfig server : servers) {
			if (server.id.equals(serverId))
				return server;
		}
		return null;
	}

	public void loadAllowedIps(Context context, String serverId) {
		allowedIps.clear();
		// An unknown id leaves the working list empty. find runs twice, once to test and once to
		// copy the entries.
		if (find(serverId) != null)
			allowedIps.addAll(find(serverId).allowIps);
		refreshAllowedIps(context);
	}

	public void loadUsers(Context context, String serverId) {
		users.clear();
		if (find(serverId) != null)
			users.addAll(find(serverId).users);
		refreshUsers(context);
	}

	public void loadProxies(Context context, String serverId) {
		proxies.clear();
		if (find(serverId) != null)
			proxies.addAll(find(serverId).proxies);
		refreshProxies(context);
	}

	/** Entries are kept here until the server is saved; these redraw their lists. */
	public void refreshAllowedIps(Context context) {
		notify(ipListView);
	}

	public void refreshUsers(Context context) {
		notify(userListView);
	}

	public void refreshProxies(Context context) {
		notify(proxyListView);
	}

	public void initIpList(Activity activity) {
		ipListView = new ListView(activity);
		// ArrayAdapter shows each entry through toString, which is the IP, and reads allowedIps
		// directly, so edits show after notify.
		ipListView.setAdapter(new ArrayAdapter<AllowIpEntry>(activity, android.R.layout.simple_list_item_1, allowedIps));
	}

	public void initUserList(Activity activity) {
		userListView = new ListView(activity);
		userListView.setAdapter(new UserListAdapter(activity, users));
	}

	public void initProxyList(Activity activity) {
		proxyListView = new ListView(activity);
		proxyListView.setAdapter(new SocksEntryAdapter(activity, proxies));
	}

	private static void notify(ListView list) {
		// Skips a list whose view is not made yet. The cast requires each adapter set here to be a
		// BaseAdapter.
		if (list != null)
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
	}
}
