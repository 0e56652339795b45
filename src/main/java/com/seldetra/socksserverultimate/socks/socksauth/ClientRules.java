/*
 * Decides per connection whether a client may use the proxy over SOCKS4 or SOCKS5, using an
 * AllowList and an optional user table. configure installs both; until it is called a fresh
 * AllowList is used and users is null, which skips the ident step. Both paths first test the
 * client's numeric address. Only when users is set do they ask the client's ident server through
 * identUser and look the answer up in users.
 */
package com.seldetra.socksserverultimate.socks.socksauth;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import com.seldetra.socksserverultimate.socks.AllowList;

/**
 * The ident authenticator: the client's address must match the allow list and, where users are
 * set, the client's ident server (RFC 1413) must name one of them (for SOCKS4 also the request's
 * user id). SOCKS5 clients use method 0x00 and the same checks.
 */
public final class ClientRules implements Authenticator {
	AllowList allowList = new AllowList();
	Hashtable users;

	public void configure(AllowList allowList, Hashtable users) {
		this.allowList = allowList;
		this.users = users;
	}

	@Override
	public int socks4(Socket client, String userId) {
		// SOCKS4 reply codes: 0x5B rejected, 0x5A granted, 0x5C ident server not reachable, 0x5D
		// ident user mismatch.
		if (!allowList.matches(client.getInetAddress().getHostAddress())) {
			return 0x5B;
		}
		if (users == null) {
			return 0x5A;
		}
		String user = identUser(client);
		if (user == null) {
			return 0x5C;
		}
		// The ident name must be a key of users and equal the request's user id, e.g. ident "bob"
		// with user id "alice" gives 0x5D.
		return users.containsKey(user) && user.equals(userId) ? 0x5A : 0x5D;
	}

	@Override
	public boolean socks5(Socket client, byte[] methods, DataInputStream in, OutputStream out) throws IOException {
		boolean ok = allowList.matches(client.getInetAddress().getHostAddress());
		if (ok && users != null) {
			String user = identUser(client);
			ok = user != null && users.containsKey(user);
		}
		return Authenticator.choose(methods, ok ? 0x00 : -1, out);
	}

	/** Asks the ident server on the client's host who owns the connection; null when it can't tell. */
	static String identUser(Socket client) {
		Socket ident = new Socket();
		try {
			// Port 113 is the ident service, with 10 s connect and read timeouts.
			ident.connect(new InetSocketAddress(client.getInetAddress(), 113), 10000);
			ident.setSoTimeout(10000);
			OutputStream out = ident.getOutputStream();
			// The query puts the port on the client's side first, then this server's local port,
			// as RFC 1413 orders them.
			out.write((client.getPort() + ", " + client.getLocalPort() + "\r\n").getBytes("US-ASCII"));
			out.flush();
			String line = new BufferedReader(new InputStreamReader(ident.getInputStream(), "ISO-8859-1")).readLine();
			// "<ports> : USERID : <os> : <user>"
			String[] fields = line.split(":", 4);
			// The limit of 4 keeps any colons inside the user name field.
			if (fields.length == 4 && fields[1].trim().equals("USERID")) {
				return fields[3].trim();
			}
		} catch (Exception e) {
		} finally {
			try {
				ident.close();
			} catch (IOException e) {
			}
		}
		// Reached after any exception or after a reply that isn't a USERID answer.
		return null;
	}
}
