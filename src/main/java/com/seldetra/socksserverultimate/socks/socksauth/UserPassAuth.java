/*
 * Runs the RFC 1929 exchange after Authenticator.choose picks method 0x02, then lets the callback
 * judge the name, password and socket.
 */
package com.seldetra.socksserverultimate.socks.socksauth;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** SOCKS5 user name and password (method 0x02, RFC 1929) checked by a callback; SOCKS4 is refused. */
public final class UserPassAuth implements Authenticator {
	final AuthCallback callback;

	public UserPassAuth(AuthCallback callback) {
		this.callback = callback;
	}

	@Override
	public int socks4(Socket client, String userId) {
		return 0x5B;
	}

	@Override
	public boolean socks5(Socket client, byte[] methods, DataInputStream in, OutputStream out) throws IOException {
		// Stops when choose fails or the subnegotiation version byte isn't 1; no status reply is
		// sent then.
		if (!Authenticator.choose(methods, 0x02, out) || in.readUnsignedByte() != 1) {
			return false;
		}
		String username = readString(in);
		String password = readString(in);
		boolean ok = callback.isAuthorized(username, password, client);
		// Status reply: version 1, then 0 for success or 1 for failure.
		out.write(new byte[] { 1, (byte) (ok ? 0 : 1) });
		out.flush();
		return ok;
	}

	static String readString(DataInputStream in) throws IOException {
		// One length byte (0 to 255), then that many bytes decoded as UTF-8.
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}
}
