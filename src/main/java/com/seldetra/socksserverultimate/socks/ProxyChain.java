/*
 * Builds outgoing proxy hops and tunnels through them. parse turns one text spec into a hop,
 * setNext links hops, and SocksServer.connect calls connect on the chain head. connect first
 * recurses through next, so the last hop in the links is dialed directly and each hop is then
 * asked to reach the one before it, ending at the target. Both handshakes share
 * SocksServer.writeAddress and readAddress for the address fields.
 */
package com.seldetra.socksserverultimate.socks;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One outgoing SOCKS proxy: host only = SOCKS5 on 1080, a user without password = SOCKS4 with
 * that user id, user and password = SOCKS5 with user/password (RFC 1929). next is the proxy this
 * one is reached through; without next it is contacted directly.
 */
public final class ProxyChain {
	final String host;
	final int port;
	final String user;
	final String password;
	ProxyChain next;

	ProxyChain(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/** "host[:port[:user[:password]]]", or null when it can't be parsed. */
	public static ProxyChain parse(String text) {
		// The limit of 4 keeps any further ':' in the password, so "h:1081:bob:pa:ss" gives the
		// password "pa:ss".
		String[] fields = text.split(":", 4);
		String host = fields[0].trim();
		int port = 1080;
		try {
			if (fields.length > 1) {
				port = Integer.parseInt(fields[1].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		if (host.length() == 0 || port < 1 || port > 65535) {
			return null;
		}
		// An empty field counts as absent, so "h:1080::" is a host-only SOCKS5 hop without login.
		String user = fields.length > 2 && fields[2].length() > 0 ? fields[2] : null;
		String password = fields.length > 3 && fields[3].length() > 0 ? fields[3] : null;
		return new ProxyChain(host, port, user, password);
	}

	public void setNext(ProxyChain next) {
		this.next = next;
	}

	/** A connection to targetHost:targetPort through this proxy (and the ones before it). */
	Socket connect(String targetHost, int targetPort) throws IOException {
		Socket socket;
		if (next == null) {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port));
		} else {
			// The earlier hop is asked to reach this proxy's host:port, and this hop's handshake
			// then runs over that tunnel. With A.next = B, B is dialed directly, B is asked for A,
			// and A is asked for the target.
			socket = next.connect(host, port);
		}
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			if (user != null && password == null) {
				socks4(in, out, targetHost, targetPort);
			} else {
				socks5(in, out, targetHost, targetPort);
			}
			return socket;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	void socks4(DataInputStream in, OutputStream out, String targetHost, int targetPort) throws IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// VN 4, CD 1 (CONNECT), then the port high byte first, so 8080 = 0x1F90 becomes 0x1F,
		// 0x90.
		request.write(new byte[] { 4, 1, (byte) (targetPort >> 8), (byte) targetPort });
		// Anything that is not four dotted number groups, such as a host name, takes the SOCKS4a
		// path.
		boolean ipv4 = targetHost.matches("\\d+\\.\\d+\\.\\d+\\.\\d+");
		// SOCKS4a: address 0.0.0.1 and the host name after the user id
		request.write(ipv4 ? InetAddress.getByName(targetHost).getAddress() : new byte[] { 0, 0, 0, 1 });
		request.write(user.getBytes("UTF-8"));
		request.write(0);
		if (!ipv4) {
			request.write(targetHost.getBytes("UTF-8"));
			request.write(0);
		}
		out.write(request.toByteArray());
		out.flush();
		// The reply is always 8 bytes (VN, CD, port, address), and only CD is checked.
		byte[] reply = new byte[8];
		in.readFully(reply);
		if (reply[1] != 0x5A) {
			throw new ConnectException("Proxy " + host + ":" + port + " refused (SOCKS4 reply " + (reply[1] & 0xFF) + ")");
		}
	}

	void socks5(DataInputStream in, OutputStream out, String targetHost, int targetPort) throws IOException {
		// password is non-null whenever user is, because connect sends user-only hops to socks4.
		// With a user, methods 0 (none) and 2 (user/password) are offered.
		out.write(user != null ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 });
		out.flush();
		if (in.readUnsignedByte() != 5) {
			throw new IOException("Proxy " + host + ":" + port + " is no SOCKS5 server");
		}
		int method = in.readUnsignedByte();
		if (method == 2 && user != null) {
			byte[] u = user.getBytes("UTF-8");
			byte[] p = password.getBytes("UTF-8");
			ByteArrayOutputStream login = new ByteArrayOutputStream();
			// Sub-negotiation version 1, and each length is a single byte ahead of its bytes.
			login.write(1);
			login.write(u.length);
			login.write(u);
			login.write(p.length);
			login.write(p);
			out.write(login.toByteArray());
			out.flush();
			// Skips the sub-negotiation version; only the status byte decides success.
			in.readUnsignedByte();
			if (in.readUnsignedByte() != 0) {
				throw new ConnectException("Proxy " + host + ":" + port + " refused the login of " + user);
			}
		} else if (method != 0) {
			throw new ConnectException("Proxy " + host + ":" + port + " refused the authentication methods");
		}
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// VER 5, CMD 1 (CONNECT), RSV 0.
		request.write(new byte[] { 5, 1, 0 });
		SocksServer.writeAddress(request, targetHost);
		request.write(targetPort >> 8);
		request.write(targetPort);
		out.write(request.toByteArray());
		out.flush();
		// Skips the reply's VER byte.
		in.readUnsignedByte();
		int reply = in.readUnsignedByte();
		if (reply != 0) {
			throw new ConnectException("Proxy " + host + ":" + port + " refused (SOCKS5 reply " + reply + ")");
		}
		// Skips RSV. The bound address and port are then read and dropped, so the stream starts at
		// relayed data.
		in.readUnsignedByte();
		SocksServer.readAddress(in, in.readUnsignedByte());
		in.readUnsignedShort();
	}
}
