/*
 * Accepts every client: SOCKS4 always gets 0x5A, and SOCKS5 returns whatever Authenticator.choose
 * gives for method 0x00.
 */
package com.seldetra.socksserverultimate.socks.socksauth;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** Every client may connect: SOCKS4/4a, and SOCKS5 with method 0x00. */
public final class NoAuth implements Authenticator {
	@Override
	public int socks4(Socket client, String userId) {
		return 0x5A;
	}

	@Override
	public boolean socks5(Socket client, byte[] methods, DataInputStream in, OutputStream out) throws IOException {
		return Authenticator.choose(methods, 0x00, out);
	}
}
