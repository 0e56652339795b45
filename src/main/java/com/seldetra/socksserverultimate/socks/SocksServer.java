/*
 * Runs SOCKS sessions. run reads the version byte and hands off to socks4 or socks5, which
 * authenticate through the Authenticator and then go to connect, bind or udpAssociate; these send
 * replies and pass the sockets to relay and pump. Timeouts and the proxy chain travel from the
 * static setters, through the per-thread next Setup, to the listening server, which files its
 * Setup in setups under its controller. Each session constructor then finds that Setup by the same
 * controller. lastActivity is shared by the two pump threads of a session.
 */
package com.seldetra.socksserverultimate.socks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.seldetra.socksserverultimate.ServerController;
import com.seldetra.socksserverultimate.socks.socksauth.Authenticator;

/**
 * A SOCKS4/4a/5 server. new SocksServer(controller, auth) is the listening server (ServerStarter
 * binds serverSocket and accepts); new SocksServer(controller, auth, client, sessionId) serves one
 * client: CONNECT (through the proxy chain when set), BIND and SOCKS5 UDP ASSOCIATE.
 */
public final class SocksServer implements Runnable {
	/**
	 * Shared by all servers in the process. When null, errors go only to controller.sendError.
	 */
	static PrintStream logger;
	/** Settings for the next listening server, per thread: each ServerStarter sets them on its own thread right before creating it. */
	static final ThreadLocal<Setup> next = ThreadLocal.withInitial(Setup::new);
	/**
	 * Process-wide counter, so the first session id is "1".
	 */
	static final AtomicLong sessionCount = new AtomicLong();
	/** The settings each listening server was created with, for its sessions. */
	static final Map<ServerController, Setup> setups = Collections.synchronizedMap(new WeakHashMap<ServerController, Setup>());

	/**
	 * Times are milliseconds, so 180000 is three minutes. 65535 is the largest UDP length field,
	 * so any datagram fits the buffer.
	 */
	static final class Setup {
		int idleTimeout = 180000;
		int acceptTimeout = 180000;
		int udpTimeout = 180000;
		int datagramSize = 65535;
		ProxyChain chain;
	}

	public ServerSocket serverSocket;
	public Authenticator authenticator;
	final ServerController controller;
	final Setup setup;
	Socket client;
	String sessionId;
	String clientIp = "";
	/**
	 * Volatile because both pump threads write it and each reads it on a timeout.
	 */
	volatile long lastActivity;

	public static void setLogger(PrintStream out) {
		logger = out;
	}

	public static void setIdleTimeout(int ms) {
		next.get().idleTimeout = ms;
	}

	public static void setAcceptTimeout(int ms) {
		next.get().acceptTimeout = ms;
	}

	public static void setUdpTimeout(int ms) {
		next.get().udpTimeout = ms;
	}

	public static void setDatagramSize(int bytes) {
		next.get().datagramSize = bytes;
	}

	public static void setProxyChain(ProxyChain chain) {
		next.get().chain = chain;
	}

	public static String newSessionId() {
		return Long.toString(sessionCount.incrementAndGet());
	}

	/** The listening server: takes the settings set so far on this thread. */
	public SocksServer(ServerController controller, Authenticator auth) {
		this.controller = controller;
		authenticator = auth;
		// The setters must run on this thread before this constructor. After remove, later setters
		// build a fresh Setup for the next server instead of changing this one.
		setup = next.get();
		next.remove(); // taken: ServerStarter never clears the chain for a server without proxies
		setups.put(controller, setup);
	}

	/** One client session of the controller's listening server. */
	public SocksServer(ServerController controller, Authenticator auth, Socket client, String sessionId) {
		this.controller = controller;
		authenticator = auth;
		this.client = client;
		this.sessionId = sessionId;
		// A session whose controller has no registered listener runs with the default Setup.
		Setup listenerSetup = setups.get(controller);
		setup = listenerSetup != null ? listenerSetup : new Setup();
	}

	/**
	 * If serverSocket was never set, the NullPointerException is swallowed like a close failure.
	 */
	public void stop() {
		try {
			serverSocket.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void run() {
		try {
			// The idle timeout also covers the handshake reads, so a client silent that long
			// mid-handshake ends as "Session error".
			clientIp = client.getInetAddress().getHostAddress();
			client.setSoTimeout(setup.idleTimeout);
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			// read gives -1 when the client closes before sending anything; that case ends without
			// an error report.
			int version = in.read();
			if (version == 4) {
				socks4(in, out);
			} else if (version == 5) {
				socks5(in, out);
			} else if (version >= 0) {
				error("Unsupported SOCKS version " + version);
			}
		} catch (Exception e) {
			error("Session error: " + e);
		} finally {
			// Runs after relay has joined its second thread, so the client is closed only once
			// both directions are done.
			close(client);
		}
	}

	void socks4(DataInputStream in, OutputStream out) throws IOException {
		// The layout is CD, DSTPORT, DSTIP, USERID ending in a NUL byte; VN was read by run.
		int command = in.readUnsignedByte();
		int port = in.readUnsignedShort();
		byte[] ip = new byte[4];
		in.readFully(ip);
		String userId = readNulString(in);
		String host = InetAddress.getByAddress(ip).getHostAddress();
		if (ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] != 0) {
			host = readNulString(in); // SOCKS4a
		}
		// Any code other than 0x5A is sent to the client unchanged in an 8-byte reply.
		int code = authenticator.socks4(client, userId);
		if (code != 0x5A) {
			out.write(new byte[] { 0, (byte) code, 0, 0, 0, 0, 0, 0 });
			out.flush();
			error("Authentication failed (SOCKS4 user id \"" + userId + "\")");
		} else if (command == 1) {
			connect(4, out, host, port);
		} else if (command == 2) {
			bind(4, out);
		} else {
			// Because the code is non-zero, a SOCKS4 client receives 0x5B.
			reply(4, out, 0x07, null, 0);
			error("Unknown SOCKS4 command " + command);
		}
	}

	void socks5(DataInputStream in, OutputStream out) throws IOException {
		// The count byte says how many method bytes follow. The authenticator sends the method
		// choice itself.
		byte[] methods = new byte[in.readUnsignedByte()];
		in.readFully(methods);
		if (!authenticator.socks5(client, methods, in, out)) {
			error("Authentication failed (SOCKS5)");
			return;
		}
		if (in.readUnsignedByte() != 5) {
			error("Bad SOCKS5 request version");
			return;
		}
		int command = in.readUnsignedByte();
		// Skips the RSV byte.
		in.readUnsignedByte();
		String host = readAddress(in, in.readUnsignedByte());
		if (host == null) {
			// 0x08 is SOCKS5 "address type not supported"; the unread address bytes are never
			// used.
			reply(5, out, 0x08, null, 0);
			error("Unsupported SOCKS5 address type");
			return;
		}
		int port = in.readUnsignedShort();
		if (command == 1) {
			connect(5, out, host, port);
		} else if (command == 2) {
			bind(5, out);
		} else if (command == 3) {
			// DST.PORT is the UDP source port the client expects to use, where 0 means not yet
			// known.
			udpAssociate(out, port);
		} else {
			reply(5, out, 0x07, null, 0);
			error("Unknown SOCKS5 command " + command);
		}
	}

	void connect(int version, OutputStream out, String host, int port) throws IOException {
		Socket target;
		try {
			if (setup.chain != null) {
				target = setup.chain.connect(host, port);
			} else {
				target = new Socket();
				target.connect(new InetSocketAddress(host, port));
			}
		} catch (IOException e) {
			// A ConnectException, also thrown by a refusing proxy hop, maps to 0x05 (refused).
			// Other I/O errors, such as an unknown host, map to 0x04 (host unreachable). SOCKS4
			// turns both into 0x5B.
			reply(version, out, e instanceof ConnectException ? 0x05 : 0x04, null, 0);
			error("Connection to " + host + ":" + port + " failed: " + e);
			return;
		}
		try {
			// The bound address sent back is the local end of the outgoing socket.
			reply(version, out, 0, target.getLocalAddress(), target.getLocalPort());
			relay(target);
		} finally {
			close(target);
		}
	}

	/** Listens for one incoming connection (up to the accept timeout) and relays it to the client. */
	void bind(int version, OutputStream out) throws IOException {
		Socket peer;
		// Port 0 lets the system choose a free port, which the first reply reports.
		ServerSocket listener = new ServerSocket(0);
		try {
			reply(version, out, 0, client.getLocalAddress(), listener.getLocalPort());
			listener.setSoTimeout(setup.acceptTimeout);
			peer = listener.accept();
		} catch (SocketTimeoutException e) {
			// Code 0x01 is a general failure, and SOCKS4 clients get 0x5B. Other I/O errors
			// propagate to run. Either way the finally closes the listener, so only one peer is
			// ever accepted.
			reply(version, out, 0x01, null, 0);
			error("No connection to the bound port " + listener.getLocalPort() + " within the accept timeout");
			return;
		} finally {
			listener.close();
		}
		try {
			// The second reply names the peer that connected, as BIND sends two replies.
			reply(version, out, 0, peer.getInetAddress(), peer.getPort());
			relay(peer);
		} finally {
			close(peer);
		}
	}

	/** Relays datagrams until the control connection closes or none comes within the UDP timeout. */
	void udpAssociate(OutputStream out, final int clientPort) throws IOException {
		// Port 0 lets the system choose the relay port reported to the client.
		final DatagramSocket udp = new DatagramSocket(0);
		try {
			reply(5, out, 0, client.getLocalAddress(), udp.getLocalPort());
			new Thread(new Runnable() {
				@Override
				public void run() {
					relayDatagrams(udp, clientPort);
				}
			}).start();
			// With no timeout the read waits until the client closes or the socket fails.
			// udp.close then makes the relay thread's receive throw and end it, and the relay
			// thread in turn closes client after a UDP timeout, which ends this loop.
			client.setSoTimeout(0);
			InputStream in = client.getInputStream();
			while (in.read() >= 0) {
			}
		} catch (IOException e) {
		} finally {
			udp.close();
		}
	}

	void relayDatagrams(DatagramSocket udp, int clientPort) {
		InetAddress clientAddress = client.getInetAddress();
		byte[] buf = new byte[setup.datagramSize];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			udp.setSoTimeout(setup.udpTimeout);
			while (true) {
				// receive shrinks the length to the last packet, so it is reset each time;
				// otherwise later datagrams would be cut to that size.
				packet.setLength(buf.length);
				udp.receive(packet);
				int length = packet.getLength();
				try {
					// A packet from the client's IP, from any port while clientPort is 0, is
					// outbound. The first such packet fixes clientPort, and from then on other
					// senders' packets are sent back to the client.
					if (packet.getAddress().equals(clientAddress) && (clientPort == 0 || packet.getPort() == clientPort)) {
						// From the client: RSV(2) FRAG ATYP DST.ADDR DST.PORT DATA; fragments are dropped
						clientPort = packet.getPort();
						DataInputStream header = new DataInputStream(new ByteArrayInputStream(buf, 0, length));
						header.readUnsignedShort();
						int fragment = header.readUnsignedByte();
						String host = readAddress(header, header.readUnsignedByte());
						int port = header.readUnsignedShort();
						// offset counts the header bytes read. With an IPv4 target it is 2 + 1 + 1
						// + 4 + 2 = 10, so the payload starts at buf[10].
						int offset = length - header.available();
						if (fragment == 0 && host != null) {
							udp.send(new DatagramPacket(buf, offset, length - offset, new InetSocketAddress(host, port)));
						}
					} else if (clientPort != 0) {
						ByteArrayOutputStream reply = new ByteArrayOutputStream();
						// RSV 0, 0 and FRAG 0 ahead of the sender's address.
						reply.write(new byte[] { 0, 0, 0 });
						writeAddress(reply, packet.getAddress());
						reply.write(packet.getPort() >> 8);
						reply.write(packet.getPort());
						reply.write(buf, 0, length);
						udp.send(new DatagramPacket(reply.toByteArray(), reply.size(), clientAddress, clientPort));
					}
				} catch (Exception e) {
					// A bad datagram is reported and skipped; the loop keeps running.
					error("UDP relay error: " + e);
				}
			}
		} catch (IOException e) {
			// UDP timeout, or the control connection closed
		}
		udp.close();
		close(client);
	}

	/** Copies both ways until both sides closed, one fails, or nothing moved for the idle timeout. */
	void relay(final Socket target) throws IOException {
		target.setSoTimeout(setup.idleTimeout);
		// Set before either pump starts, so the first timeout is measured from the relay start.
		lastActivity = System.currentTimeMillis();
		// The second thread copies target to client while this thread copies client to target. The
		// join keeps run's finally from closing the client early.
		Thread back = new Thread(new Runnable() {
			@Override
			public void run() {
				pump(target, client);
			}
		});
		back.start();
		pump(client, target);
		try {
			back.join();
		} catch (InterruptedException e) {
		}
	}

	void pump(Socket from, Socket to) {
		byte[] buf = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			while (true) {
				int n;
				try {
					n = in.read(buf);
				} catch (SocketTimeoutException e) {
					// A read timeout on one side ends the copy only if neither direction has moved
					// data for idleTimeout. For example, with 180000 ms, if the other direction
					// wrote 60 s ago the loop continues.
					if (System.currentTimeMillis() - lastActivity >= setup.idleTimeout) {
						break;
					}
					continue;
				}
				if (n < 0) {
					to.shutdownOutput(); // not on SSL sockets: then both are closed below
					return;
				}
				lastActivity = System.currentTimeMillis();
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (Exception e) {
		}
		// Reached on an error or when idle. Closing both sockets also wakes the other pump's
		// blocked read.
		close(from);
		close(to);
	}

	/** SOCKS5 reply, or the SOCKS4 one (0x5A for success, 0x5B for any failure). */
	static void reply(int version, OutputStream out, int code, InetAddress address, int port) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (version == 4) {
			reply.write(0);
			reply.write(code == 0 ? 0x5A : 0x5B);
			// write keeps only the low byte, so port 1080 = 0x0438 is sent as 0x04, 0x38.
			reply.write(port >> 8);
			reply.write(port);
			// SOCKS4 replies carry only IPv4; any other or null address becomes four zero bytes.
			reply.write(address instanceof Inet4Address ? address.getAddress() : new byte[4]);
		} else {
			reply.write(new byte[] { 5, (byte) code, 0 });
			writeAddress(reply, address != null ? address : InetAddress.getByAddress(new byte[4]));
			reply.write(port >> 8);
			reply.write(port);
		}
		out.write(reply.toByteArray());
		out.flush();
	}

	/** ATYP and address: 1 with IPv4, 4 with IPv6. */
	static void writeAddress(ByteArrayOutputStream out, InetAddress address) throws IOException {
		out.write(address instanceof Inet4Address ? 1 : 4);
		out.write(address.getAddress());
	}

	/** ATYP and address of a host: an IP literal as such, a name as a domain (3) for the proxy to resolve. */
	static void writeAddress(ByteArrayOutputStream out, String host) throws IOException {
		// Digits and dots, or any ':', are taken as an IP literal and sent as ATYP 1 or 4.
		// Everything else goes as ATYP 3 with a one-byte length.
		if (host.matches("[0-9.]+") || host.indexOf(':') >= 0) {
			writeAddress(out, InetAddress.getByName(host));
		} else {
			byte[] name = host.getBytes("UTF-8");
			out.write(3);
			out.write(name.length);
			out.write(name);
		}
	}

	/** The address of a SOCKS5 request or reply as text; null for an unknown address type. */
	static String readAddress(DataInputStream in, int type) throws IOException {
		byte[] address;
		if (type == 1) {
			address = new byte[4];
		} else if (type == 4) {
			address = new byte[16];
		} else if (type == 3) {
			// For a domain (3), a length byte comes first and the name is returned without
			// resolving. IPv4 takes 4 bytes and IPv6 16.
			address = new byte[in.readUnsignedByte()];
			in.readFully(address);
			return new String(address, "UTF-8");
		} else {
			// An unknown type reads nothing further from the stream.
			return null;
		}
		in.readFully(address);
		return InetAddress.getByAddress(address).getHostAddress();
	}

	static String readNulString(DataInputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Reads up to the terminating NUL. A stream that ends first throws EOFException.
		for (int b = in.readUnsignedByte(); b != 0; b = in.readUnsignedByte()) {
			text.write(b);
		}
		return text.toString("UTF-8");
	}

	void error(String message) {
		if (logger != null) {
			logger.println(message);
		}
		// clientIp stays "" until run reads the client's address, so early errors report an empty
		// IP.
		controller.sendError(message, clientIp);
	}

	/**
	 * Close failures are ignored so cleanup in finally blocks never throws.
	 */
	static void close(Socket socket) {
		try {
			socket.close();
		} catch (Exception e) {
		}
	}
}
