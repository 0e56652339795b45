/*
 * Holds an allowed IP with the id used to find it. toString returns only the IP, which
 * DataAccess's ArrayAdapter shows as the row text.
 */
package com.seldetra.socksserverultimate;

import java.io.Serializable;

/** An IP (or the start of one) allowed to connect to a SOCKS server. */
public final class AllowIpEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	public String uniqueId;
	public String ip;

	public AllowIpEntry(String uniqueId, String ip) {
		this.uniqueId = uniqueId;
		this.ip = ip;
	}

	@Override
	public String toString() {
		return ip;
	}
}
