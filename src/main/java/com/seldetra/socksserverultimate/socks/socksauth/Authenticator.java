/*
 * Each Authenticator implementation handles both the SOCKS4 user-id check and the SOCKS5 method
 * negotiation; choose sends the method reply and reports whether the client offered the method.
 */
package com.seldetra.socksserverultimate.socks.socksauth;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** How a SOCKS server admits its clients: NoAuth, UserPassAuth or ClientRules. */
public interface Authenticator {
	/** SOCKS4: the reply code for a request carrying this user id (0x5A granted, 0x5B-0x5D refused). */
	int socks4(Socket client, String userId) throws IOException;

	/**
	 * SOCKS5: picks one of the methods the client offered, sends the choice (0xFF when none fits)
	 * and runs its sub-negotiation; false when the client is refused.
	 */
	boolean socks5(Socket client, byte[] methods, DataInputStream in, OutputStream out) throws IOException;

	/** Sends method (or 0xFF when the client did not offer it, or method is -1); true when it was sent. */
	static boolean choose(byte[] methods, int method, OutputStream out) throws IOException {
		// With offered methods {0, 2} and method 2 this sends 05 02 and returns true. Because m &
		// 0xFF is in 0..255, method -1 never matches and 05 FF is sent.
		boolean offered = false;
		for (byte m : methods) {
			if ((m & 0xFF) == method) {
				offered = true;
			}
		}
		out.write(new byte[] { 5, (byte) (offered ? method : 0xFF) });
		out.flush();
		return offered;
	}
}
