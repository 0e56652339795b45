/*
 * Holds allowed client addresses in insertion order and checks a client IP against them by exact
 * text match.
 */
package com.seldetra.socksserverultimate.socks;

import java.util.ArrayList;

/** Client addresses allowed to use a server: an address passes when it is one of the entries, or any with ".". */
public final class AllowList {
	final ArrayList<String> entries = new ArrayList<String>();

	public void add(String entry) {
		entries.add(entry);
	}

	public boolean matches(String clientIp) {
		// An empty list matches nothing. Duplicates are kept but change nothing.
		for (String entry : entries) {
			if (clientIp.equals(entry) || entry.equals(".")) {
				return true;
			}
		}
		return false;
	}
}
