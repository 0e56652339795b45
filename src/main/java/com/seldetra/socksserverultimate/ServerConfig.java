/*
 * Serializable settings of one saved server, a SOCKS server or a Dynamic DNS updater, with one
 * constructor per kind. Fields a constructor does not take keep their initializers, so each kind
 * carries the other's defaults. started is transient, so it reads false after loading until
 * DataAccess.refresh sets it from the running handlers. DataAccess copies the list fields into its
 * working lists for editing.
 */
package com.seldetra.socksserverultimate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One saved server: a SOCKS server ("socks1") or a Dynamic DNS updater ("dydns1"). Stored in the
 * ServerList file; started is run-time state only.
 */
public final class ServerConfig implements Serializable {
	/**
	 * A fixed version keeps saved files loadable. Adding fields is compatible, but changing a
	 * field's type is not.
	 */
	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	/**
	 * The type text decides which fields apply: "socks1" or "dydns1".
	 */
	public String type;
	public boolean wifiAutoStart;
	public String wifiSsid = "";
	public boolean logging;
	public boolean logErrorsOnly;
	public boolean vibrate;
	public boolean startOnBoot;
	public boolean respawn;
	public boolean startDirectly;
	public boolean sslEnabled;

	// SOCKS
	public int port;
	public boolean onlyAllowIps;
	public boolean useProxies;
	/**
	 * Lists start empty, so a config built by the Dynamic DNS constructor never holds null lists.
	 */
	public ArrayList<AllowIpEntry> allowIps = new ArrayList<AllowIpEntry>();
	public ArrayList<UserEntry> users = new ArrayList<UserEntry>();
	public ArrayList ipRules = new ArrayList();
	public ArrayList<ProxyEntry> proxies = new ArrayList<ProxyEntry>();
	public boolean useOwnCert = true;
	public String keystoreFile = "";
	public int keystoreTypeIndex;
	public String keystorePassword = "";
	public String keymanagerPassword = "";
	/**
	 * The SOCKS constructor overwrites these defaults, and a Dynamic DNS config keeps them.
	 */
	public int idleTimeout = 180;
	public int acceptTimeout = 180;
	public int udpTimeout = 180;
	/**
	 * 65535 is the largest length a 16-bit UDP length field can state.
	 */
	public int datagramSize = 65535;
	public int authenticatorIndex;

	// Dynamic DNS
	public String username = "";
	/**
	 * The Dynamic DNS constructor sets these, and a SOCKS config keeps these defaults. url is the
	 * template whose %name% placeholders DynDnsUpdater fills in.
	 */
	public String url = "";
	public int presetIndex;
	public String hostname = "";
	public String password = "";
	public int interval = 10;
	public boolean enabled;
	public boolean autoStarted;
	/**
	 * When set, DynDnsUpdater sends every error and update, whatever the logging flags say.
	 */
	public boolean runOnce;
	public boolean scheduled;

	public transient boolean started = false;

	/**
	 * Stores the given lists themselves, not copies, so later changes through the caller's lists
	 * show here. No argument is checked.
	 */
	public ServerConfig(String id, String name, String type, boolean wifiAutoStart, String wifiSsid, int port,
			boolean logging, boolean logErrorsOnly, boolean onlyAllowIps, boolean useProxies, boolean vibrate,
			ArrayList<AllowIpEntry> allowIps, ArrayList<UserEntry> users, ArrayList ipRules, ArrayList<ProxyEntry> proxies,
			boolean startOnBoot, boolean respawn, boolean sslEnabled, boolean useOwnCert, String keystoreFile,
			int keystoreTypeIndex, String keystorePassword, String keymanagerPassword, boolean startDirectly,
			int idleTimeout, int acceptTimeout, int udpTimeout, int datagramSize, int authenticatorIndex) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.wifiAutoStart = wifiAutoStart;
		this.wifiSsid = wifiSsid;
		this.port = port;
		this.logging = logging;
		this.logErrorsOnly = logErrorsOnly;
		this.onlyAllowIps = onlyAllowIps;
		this.useProxies = useProxies;
		this.vibrate = vibrate;
		this.allowIps = allowIps;
		this.users = users;
		this.ipRules = ipRules;
		this.proxies = proxies;
		this.startOnBoot = startOnBoot;
		this.respawn = respawn;
		this.sslEnabled = sslEnabled;
		this.useOwnCert = useOwnCert;
		this.keystoreFile = keystoreFile;
		this.keystoreTypeIndex = keystoreTypeIndex;
		this.keystorePassword = keystorePassword;
		this.keymanagerPassword = keymanagerPassword;
		this.startDirectly = startDirectly;
		this.idleTimeout = idleTimeout;
		this.acceptTimeout = acceptTimeout;
		this.udpTimeout = udpTimeout;
		this.datagramSize = datagramSize;
		this.authenticatorIndex = authenticatorIndex;
	}

	/** Dynamic DNS updater; sslEnabled is its "check the SSL certificate" box. */
	public ServerConfig(String id, String name, String type, boolean sslEnabled, String wifiSsid, String username,
			String url, int presetIndex, String hostname, String password, int interval, boolean logging,
			boolean logErrorsOnly, boolean onlyAllowIps, boolean vibrate, boolean useProxies, boolean startOnBoot,
			boolean respawn, boolean wifiAutoStart) {
		// Argument order differs from the SOCKS constructor; for example, sslEnabled comes fourth
		// and wifiAutoStart last. Both are booleans, so the compiler cannot catch a mix-up. Port,
		// keystore and timeout fields keep their defaults.
		this.id = id;
		this.name = name;
		this.type = type;
		this.sslEnabled = sslEnabled;
		this.wifiSsid = wifiSsid;
		this.username = username;
		this.url = url;
		this.presetIndex = presetIndex;
		this.hostname = hostname;
		this.password = password;
		this.interval = interval;
		this.logging = logging;
		this.logErrorsOnly = logErrorsOnly;
		this.onlyAllowIps = onlyAllowIps;
		this.vibrate = vibrate;
		this.useProxies = useProxies;
		this.startOnBoot = startOnBoot;
		this.respawn = respawn;
		this.wifiAutoStart = wifiAutoStart;
	}
}
