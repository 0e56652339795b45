/*
 * Holds one user's id, name, password and description as public mutable fields. It is Serializable
 * with a fixed serialVersionUID, so stored copies stay readable while the fields keep their types.
 */
package com.seldetra.socksserverultimate;

import java.io.Serializable;

/** A user of a SOCKS server. */
public final class UserEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	public String uniqueId;
	public String username;
	public String password;
	public String description;

	public UserEntry(String uniqueId, String username, String password, String description) {
		this.uniqueId = uniqueId;
		this.username = username;
		this.password = password;
		this.description = description;
	}
}
