/*
 * Serializable record of one upstream proxy and its login. type starts as "socks1", and the
 * constructor does not change it.
 */
package com.seldetra.socksserverultimate;

import java.io.Serializable;

/** An outgoing SOCKS proxy of a server's chain; port 0 means 1080. */
public final class ProxyEntry implements Serializable {
	/**
	 * A fixed version lets saved entries load while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	public String uniqueId;
	public String type = "socks1";
	public String host;
	public int port;
	public String username;
	public String password;

	public ProxyEntry(String uniqueId, String host, int port, String username, String password) {
		this.uniqueId = uniqueId;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
}
