/*
 * A callback interface: one decision per login attempt, given the client's socket.
 */
package com.seldetra.socksserverultimate.socks.socksauth;

import java.net.Socket;

/** Decides whether a SOCKS5 user name and password (RFC 1929) may use the server. */
public interface AuthCallback {
	boolean isAuthorized(String username, String password, Socket socket);
}
