/*
 * Starts real SOCKS servers through ServerHandler on free local ports and speaks SOCKS4, SOCKS4a
 * and SOCKS5 to them byte by byte over plain sockets, with an echo server that every test gets.
 * The tests cover login, allow lists, ident, proxy chains, TLS, UDP associate, BIND, error replies
 * and timeouts. start records each handler so stopAll can stop it after the test. Because servers
 * bind and close on their own threads, listening and refusing poll the port. Handlers passed to
 * serve run on background threads, so their results come back through volatile fields,
 * synchronized lists or queues.
 */
package com.seldetra.socksserverultimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SOCKS server as ServerHandler starts it, with real clients on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SocksServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Every server started by the test; stopAll stops each one even when an assertion failed.
	 */
	List<ServerHandler> handlers = new ArrayList<ServerHandler>();
	ServerSocket echo;
	/**
	 * identName is the user the ident responder reports and identQuery the last query line it
	 * read; both are volatile because the test thread and the responder's thread use them.
	 */
	static volatile String identName, identQuery;

	@Before
	public void startEcho() throws Exception {
		echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		serve(echo, s -> s.getInputStream().transferTo(s.getOutputStream()));
	}

	@After
	public void stopAll() throws Exception {
		for (ServerHandler h : handlers) {
			h.stop();
		}
		echo.close();
	}

	interface Handler {
		void handle(Socket s) throws Exception;
	}

	/**
	 * One thread accepts and each connection gets its own thread, which closes the socket after
	 * handle returns; any exception ends that thread quietly, so closing the ServerSocket, which
	 * makes accept throw, stops the whole loop.
	 */
	static void serve(ServerSocket server, Handler handler) {
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> {
						try {
							handler.handle(s);
							s.close();
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		}).start();
	}

	/**
	 * The port comes from binding port 0 and closing at once, and id and name derive from it, so
	 * port 40000 gives "id40000" and "S40000". The allow-list and proxy flags are true exactly
	 * when those lists are non-empty, and the lists are copied into new ArrayLists because
	 * Arrays.asList is fixed-size.
	 */
	static ServerConfig config(List<AllowIpEntry> ips, List<UserEntry> users, List<ProxyEntry> proxies, int auth) throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return new ServerConfig("id" + port, "S" + port, "socks1", false, "", port, false, false, !ips.isEmpty(),
				!proxies.isEmpty(), false, new ArrayList<AllowIpEntry>(ips), new ArrayList<UserEntry>(users), new ArrayList(),
				new ArrayList<ProxyEntry>(proxies), false, false, false, true, "", 0, "", "", false, 180, 180, 180, 65535, auth);
	}

	static ServerConfig config() throws Exception {
		return config(new ArrayList<AllowIpEntry>(), new ArrayList<UserEntry>(), new ArrayList<ProxyEntry>(), 0);
	}

	int start(ServerConfig c) throws Exception {
		return start(RuntimeEnvironment.getApplication(), c, true);
	}

	/**
	 * wait is false when the server is expected not to come up, or when its thread is held before
	 * it binds.
	 */
	int start(Context context, ServerConfig c, boolean wait) {
		ServerHandler h = new ServerHandler(context, c);
		handlers.add(h);
		h.start();
		return wait ? listening(c.port) : c.port;
	}

	/** Waits until the port accepts connections. */
	static int listening(int port) {
		// Up to 250 tries 20 ms apart, about 5 seconds, before failing.
		for (int i = 0; i < 250; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return port;
			} catch (Exception e) {
				LockSupport.parkNanos(20000000L);
			}
		}
		throw new AssertionError("server did not listen");
	}

	/** Waits until the port refuses connections: a ServerSocket closed while serve's thread waits in accept may still take one. */
	static void refusing(int port) {
		// Only a refused connection ends the wait; other errors, such as a reset from a listener
		// that is closing, mean the port may still accept, so polling goes on.
		for (int i = 0; i < 250; i++) {
			try {
				new Socket("127.0.0.1", port).close();
			} catch (ConnectException e) {
				return;
			} catch (Exception e) {
				// reset by the closing listener: it may still take the next one
			}
			LockSupport.parkNanos(20000000L);
		}
		throw new AssertionError("port still listens");
	}

	static Socket open(int port) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		// A 5-second read timeout makes a missing reply fail the test instead of hanging it.
		s.setSoTimeout(5000);
		return s;
	}

	static byte[] b(int... v) {
		byte[] out = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			// The cast keeps the low 8 bits, so values up to 255 such as 0xFF and 0x5A can be
			// written as plain ints.
			out[i] = (byte) v[i];
		}
		return out;
	}

	static byte[] cat(byte[]... parts) {
		byte[] out = new byte[0];
		for (byte[] p : parts) {
			// Each round grows the array by the part's length and copies the part onto the new
			// tail; cat({1, 2}, {3}) gives {1, 2, 3}.
			out = Arrays.copyOf(out, out.length + p.length);
			System.arraycopy(p, 0, out, out.length - p.length, p.length);
		}
		return out;
	}

	/** Sends the bytes and reads the given number back. */
	static byte[] talk(Socket s, int length, byte[] send) throws Exception {
		// send may be empty when only a further reply is awaited; readFully blocks until exactly
		// length bytes arrive and throws on end of stream or the read timeout.
		s.getOutputStream().write(send);
		byte[] reply = new byte[length];
		new DataInputStream(s.getInputStream()).readFully(reply);
		return reply;
	}

	static byte[] ipv4(int port) {
		return b(1, 127, 0, 0, 1, port >> 8, port & 255);
	}

	static byte[] socks4(int command, int port, String user) {
		return cat(b(4, command, port >> 8, port & 255, 127, 0, 0, 1), user.getBytes(), b(0));
	}

	/** SOCKS5 without authentication, then the request; returns the reply code. */
	static int request5(Socket s, int command, byte[] address) throws Exception {
		// The greeting offers one method, no authentication, which the server must choose; the
		// 10-byte reply that follows fits an IPv4 bound address, and its second byte is the reply
		// code, 0 meaning success.
		assertArrayEquals(b(5, 0), talk(s, 2, b(5, 1, 0)));
		return talk(s, 10, cat(b(5, command, 0), address))[1];
	}

	static void assertEcho(Socket s) throws Exception {
		assertEquals("ping", new String(talk(s, 4, "ping".getBytes())));
	}

	static void assertClosed(Socket s) throws Exception {
		// A read returning -1 means the server has closed the connection.
		assertEquals(-1, s.getInputStream().read());
	}

	@Test
	public void socks5ClientFetchesAPageWithoutAuthentication() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = "hello".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		int port = start(config());
		Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
		// The JDK's own SOCKS client inside HttpURLConnection fetches the page, so the page
		// reaching it shows the CONNECT relay working for a client this file did not write.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/").openConnection(proxy);
		assertEquals("hello", new String(c.getInputStream().readAllBytes()));
		http.stop(0);
	}

	@Test
	public void socks4AndSocks4aConnect() throws Exception {
		int port = start(config());
		Socket s = open(port);
		// SOCKS4 replies are 8 bytes; 0x5A in the second byte means the request was granted.
		assertArrayEquals(b(0, 0x5A), Arrays.copyOf(talk(s, 8, socks4(1, echo.getLocalPort(), "me")), 2));
		assertEcho(s);
		// 4a: address 0.0.0.1 and the host name after the user id
		s = open(port);
		byte[] request = cat(b(4, 1, echo.getLocalPort() >> 8, echo.getLocalPort() & 255, 0, 0, 0, 1), "me".getBytes(), b(0), "localhost".getBytes(), b(0));
		assertEquals(0x5A, talk(s, 8, request)[1]);
		assertEcho(s);
	}

	@Test
	public void userPasswordIsCheckedAndSocks4Refused() throws Exception {
		// With a user list, SOCKS5 clients must log in with a user name and password.
		int port = start(config(new ArrayList<AllowIpEntry>(), Arrays.asList(new UserEntry("u1", "alice", "pw", "")), new ArrayList<ProxyEntry>(), 0));
		byte[] login = cat(b(1, 5), "alice".getBytes(), b(2), "pw".getBytes());
		Socket s = open(port);
		// The client offers no-auth and user/password; the server must pick user/password.
		assertArrayEquals(b(5, 2), talk(s, 2, b(5, 2, 0, 2)));
		// The login is sub-version 1, then the length-prefixed user name and password; 1 and 0
		// mean accepted.
		assertArrayEquals(b(1, 0), talk(s, 2, login));
		assertEquals(0, talk(s, 10, cat(b(5, 1, 0), ipv4(echo.getLocalPort())))[1]);
		assertEcho(s);
		s = open(port);
		talk(s, 2, b(5, 1, 2));
		// Changing the last password byte makes the password wrong; the server answers 1, 1 and
		// closes the connection.
		login[login.length - 1] = 'x';
		assertArrayEquals(b(1, 1), talk(s, 2, login));
		assertClosed(s);
		// no method 0x02 offered, and SOCKS4
		assertArrayEquals(b(5, 0xFF), talk(open(port), 2, b(5, 1, 0)));
		assertEquals(0x5B, talk(open(port), 8, socks4(1, echo.getLocalPort(), "alice"))[1]);
	}

	@Test
	public void addressOutsideTheAllowListIsRefused() throws Exception {
		// 127.0.0.1 holds the listed 27.0.0.1 but is another address.
		List<AllowIpEntry> ips = Arrays.asList(new AllowIpEntry("a1", "27.0.0.1"));
		int port = start(config(ips, new ArrayList<UserEntry>(), new ArrayList<ProxyEntry>(), 0));
		assertArrayEquals(b(5, 0xFF), talk(open(port), 2, b(5, 1, 0)));
		assertEquals(0x5B, talk(open(port), 8, socks4(1, echo.getLocalPort(), ""))[1]);
		// With both an allow list and users, the right password is still refused from an address
		// not on the list.
		port = start(config(ips, Arrays.asList(new UserEntry("u1", "alice", "pw", "")), new ArrayList<ProxyEntry>(), 0));
		Socket s = open(port);
		talk(s, 2, b(5, 1, 2));
		assertArrayEquals(b(1, 1), talk(s, 2, cat(b(1, 5), "alice".getBytes(), b(2), "pw".getBytes())));
		port = start(config(Arrays.asList(new AllowIpEntry("a2", "127.0.0.1")), new ArrayList<UserEntry>(), new ArrayList<ProxyEntry>(), 0));
		assertEquals(0x5A, talk(open(port), 8, socks4(1, echo.getLocalPort(), ""))[1]);
	}

	@Test
	public void aTakenPortStopsTheServerWithTheBindError() throws Exception {
		ServerConfig c = config();
		BlockingQueue<Intent> sent = new LinkedBlockingQueue<Intent>();
		try (ServerSocket taken = new ServerSocket(c.port)) {
			// The wrapper keeps broadcasts in a queue instead of delivering them, so the message
			// sent from the server thread can be read here; the port is still held by the socket
			// opened in the try.
			start(new ContextWrapper(RuntimeEnvironment.getApplication()) {
				@Override
				public void sendBroadcast(Intent intent) {
					sent.add(intent);
				}
			}, c, false);
			// Logging is off, so the stop is the one message sent.
			Intent stop = sent.poll(5, TimeUnit.SECONDS);
			// poll returns null after 5 seconds without a broadcast, which then fails here with a
			// NullPointerException.
			assertEquals("error_stop", stop.getStringExtra("data_type"));
			assertTrue(stop.getStringExtra("data_message").startsWith("Error: java.net.BindException"));
		}
	}

	@Test
	public void identMustNameAnAllowedUser() throws Exception {
		ServerSocket identd = new ServerSocket();
		identd.setReuseAddress(true);
		// Reuse is set before binding so a socket from an earlier run on port 113 that has not
		// fully closed doesn't block the bind.
		identd.bind(new InetSocketAddress("127.0.0.1", 113));
		serve(identd, s -> {
			// The responder reads one query line and answers it with USERID, UNIX and the current
			// identName.
			identQuery = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			s.getOutputStream().write((identQuery + " : USERID : UNIX : " + identName + "\r\n").getBytes());
		});
		try {
			// The last argument is 1 and the user has no password; the tests below show that in
			// this mode the server asks ident on the client's machine for the user's name.
			int port = start(config(new ArrayList<AllowIpEntry>(), Arrays.asList(new UserEntry("u1", "carol", "", "")), new ArrayList<ProxyEntry>(), 1));
			identName = "carol";
			Socket s = open(port);
			assertEquals(0, request5(s, 1, ipv4(echo.getLocalPort())));
			// The query names the client's port and then the server's port, as the ident protocol
			// expects.
			assertEquals(s.getLocalPort() + ", " + port, identQuery);
			assertEcho(s);
			s = open(port);
			assertEquals(0x5A, talk(s, 8, socks4(1, echo.getLocalPort(), "carol"))[1]);
			assertEcho(s);
			// A SOCKS4 user id that differs from ident's answer is rejected with 0x5D.
			assertEquals(0x5D, talk(open(port), 8, socks4(1, echo.getLocalPort(), "dave"))[1]);
			identName = "mallory";
			// When ident reports a user who is not in the list, SOCKS5 offers no acceptable
			// method.
			assertArrayEquals(b(5, 0xFF), talk(open(port), 2, b(5, 1, 0)));
		} finally {
			identd.close();
		}
	}

	static byte[] read(DataInputStream in, int length) throws Exception {
		byte[] b = new byte[length];
		in.readFully(b);
		return b;
	}

	static String readNul(DataInputStream in) throws Exception {
		String text = "";
		// Stops at the zero terminator or at end of stream (read returns -1), since both fail c >
		// 0; each byte becomes one char.
		for (int c = in.read(); c > 0; c = in.read()) {
			text += (char) c;
		}
		return text;
	}

	/** A stand-in SOCKS proxy (SOCKS5 taking any login, SOCKS4) that notes what it is asked: "user host:port". */
	static List<String> recordingProxy(ServerSocket server) {
		// Entries are added from connection threads, so the list is synchronized.
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		serve(server, s -> {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String user = "", host;
			int port;
			// The first byte tells SOCKS5 (5) apart from SOCKS4.
			if (in.read() == 5) {
				byte[] methods = read(in, in.read());
				// The last method offered is chosen; when it is user/password, the login is read
				// and only the user name recorded, and any password is accepted.
				out.write(b(5, methods[methods.length - 1]));
				if (methods[methods.length - 1] == 2) {
					in.read();
					user = new String(read(in, in.read()));
					read(in, in.read());
					out.write(b(1, 0));
				}
				read(in, 3);
				int type = in.read();
				// Type 3 is a length-prefixed host name, type 1 four address bytes, and anything
				// else is read as 16 IPv6 bytes.
				host = type == 3 ? new String(read(in, in.read())) : InetAddress.getByAddress(read(in, type == 1 ? 4 : 16)).getHostAddress();
				port = in.readUnsignedShort();
				out.write(cat(b(5, 0, 0), ipv4(0)));
			} else {
				in.read();
				port = in.readUnsignedShort();
				byte[] ip = read(in, 4);
				user = readNul(in);
				// A first address byte of 0 marks SOCKS4a, whose host name follows the user id.
				host = ip[0] == 0 ? readNul(in) : InetAddress.getByAddress(ip).getHostAddress();
				out.write(b(0, 0x5A, 0, 0, 0, 0, 0, 0));
			}
			// Records "user host:port", with an empty user when none was sent, then connects to
			// the target and copies bytes both ways until either side closes.
			seen.add(user + " " + host + ":" + port);
			Socket target = new Socket(host, port);
			new Thread(() -> {
				try {
					target.getInputStream().transferTo(out);
				} catch (Exception e) {
				}
			}).start();
			in.transferTo(target.getOutputStream());
		});
		return seen;
	}

	@Test
	public void chainReachesTheFirstProxyDirectlyAndTheLastAsksForTheTarget() throws Exception {
		ServerSocket a = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		ServerSocket b = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		List<String> seenByA = recordingProxy(a);
		List<String> seenByB = recordingProxy(b);
		// A: SOCKS5 with login (user and password); B: SOCKS4 (user, no password)
		List<ProxyEntry> proxies = Arrays.asList(new ProxyEntry("p1", "127.0.0.1", a.getLocalPort(), "alice", "pw"),
				new ProxyEntry("p2", "127.0.0.1", b.getLocalPort(), "bob", ""));
		int c = start(config(new ArrayList<AllowIpEntry>(), new ArrayList<UserEntry>(), proxies, 0));
		Socket s = open(c);
		byte[] host = "localhost".getBytes();
		// Address type 3: length, the host bytes, then the echo port big-endian.
		assertEquals(0, request5(s, 1, cat(b(3, host.length), host, b(echo.getLocalPort() >> 8, echo.getLocalPort() & 255))));
		assertEcho(s);
		assertEquals(Arrays.asList("alice 127.0.0.1:" + b.getLocalPort()), seenByA);
		assertEquals(Arrays.asList("bob localhost:" + echo.getLocalPort()), seenByB);
		// The chain stays with C: a server started later without proxies connects directly.
		int d = start(config());
		s = open(d);
		assertEquals(0, request5(s, 1, ipv4(echo.getLocalPort())));
		assertEcho(s);
		// A's record is unchanged, so the direct server did not pass through the chain.
		assertEquals(1, seenByA.size());
		a.close();
		b.close();
		// Closing the proxies only stops their accept loops, so the test waits until A's port
		// really refuses; C's connect then fails with reply 5, connection refused.
		refusing(a.getLocalPort());
		assertEquals(5, request5(open(c), 1, ipv4(echo.getLocalPort())));
	}

	@Test
	public void serversStartedTogetherKeepTheirOwnTimeoutsAndChain() throws Exception {
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		List<String> seen = recordingProxy(proxy);
		ServerConfig quick = config();
		quick.idleTimeout = 1;
		ServerConfig chained = config(new ArrayList<AllowIpEntry>(), new ArrayList<UserEntry>(),
				Arrays.asList(new ProxyEntry("p1", "127.0.0.1", proxy.getLocalPort(), "", "")), 0);
		// Logging is turned on only for the chained server, so its messages reach the overridden
		// sendBroadcast.
		chained.logging = true;
		// The chained server's thread, between setting its chain and creating its server, waits while the quick one starts.
		CountDownLatch held = new CountDownLatch(1);
		start(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public void sendBroadcast(Intent intent) {
				// The chained server's thread blocks inside this broadcast until the quick server
				// listens: the latch tells the test thread to start the quick server, and
				// listening polls for up to about 5 seconds.
				if (intent.getStringExtra("data_message").startsWith("Setting no authentication")) {
					held.countDown();
					listening(quick.port);
				}
				super.sendBroadcast(intent);
			}
		}, chained, false);
		assertTrue(held.await(5, TimeUnit.SECONDS));
		start(quick);
		Socket s = open(listening(chained.port));
		assertEquals(0, request5(s, 1, ipv4(echo.getLocalPort())));
		assertEcho(s);
		// The chained server still went through its proxy, with an empty user, so starting the
		// quick server in between did not replace its chain.
		assertEquals(Arrays.asList(" 127.0.0.1:" + echo.getLocalPort()), seen);
		s = open(quick.port);
		assertEquals(0, request5(s, 1, ipv4(echo.getLocalPort())));
		assertEcho(s);
		// The quick server's session closes while idle within the 5-second read timeout, so the
		// quick server's 1-second idle timeout applied, not the chained server's 180.
		assertClosed(s);
		proxy.close();
	}

	static Socket tls(int port) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		// This trust manager accepts any certificate, since neither the built-in certificate nor
		// the keytool one is in a trust store the JVM knows.
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		// The TLS handshake runs on first use, so the SOCKS greeting in request5 is also the first
		// TLS data.
		Socket s = context.getSocketFactory().createSocket("127.0.0.1", port);
		s.setSoTimeout(5000);
		return s;
	}

	@Test
	public void sslWithTheBuiltInAndAPkcs12Keystore() throws Exception {
		ServerConfig builtIn = config();
		builtIn.sslEnabled = true;
		Socket s = tls(start(builtIn));
		assertEquals(0, request5(s, 1, ipv4(echo.getLocalPort())));
		assertEcho(s);

		File store = new File(folder.getRoot(), "server.p12");
		// The JDK's keytool writes a PKCS12 store with an EC key pair for CN=localhost, with the
		// same password for the store and the key.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
				"-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
		// Exit code 0 means the store was written before the server tries to load it.
		assertEquals(0, keytool.waitFor());
		ServerConfig own = config();
		own.sslEnabled = true;
		own.useOwnCert = false;
		own.keystoreFile = store.getPath();
		own.keystoreTypeIndex = 1;
		own.keystorePassword = "secret1";
		own.keymanagerPassword = "secret1";
		s = tls(start(own));
		assertEquals(0, request5(s, 1, ipv4(echo.getLocalPort())));
		assertEcho(s);
	}

	@Test
	public void udpAssociateRelaysBothWaysWithinTheDatagramSize() throws Exception {
		final DatagramSocket udpEcho = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				DatagramPacket p = new DatagramPacket(new byte[100], 100);
				// The UDP echo sends back exactly one datagram, then its thread ends.
				udpEcho.receive(p);
				udpEcho.send(p);
			} catch (Exception e) {
			}
		}).start();
		ServerConfig c = config();
		// With a datagram size of 16, longer datagrams are cut, as the assertion after the round
		// trip shows.
		c.datagramSize = 16;
		Socket control = open(start(c));
		assertArrayEquals(b(5, 0), talk(control, 2, b(5, 1, 0)));
		byte[] reply = talk(control, 10, b(5, 3, 0, 1, 0, 0, 0, 0, 0, 0));
		assertArrayEquals(b(5, 0, 0, 1, 127, 0, 0, 1), Arrays.copyOf(reply, 8));
		// Joins the big-endian port bytes; 0x9C and 0x40 give 156 × 256 + 64 = 40000.
		int relay = (reply[8] & 255) << 8 | reply[9] & 255;
		DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		client.setSoTimeout(5000);
		// The 10-byte UDP header: two reserved bytes, fragment 0, then the IPv4 address and port
		// of the echo.
		byte[] header = cat(b(0, 0, 0), ipv4(udpEcho.getLocalPort()));
		byte[] datagram = cat(header, "ping-pong".getBytes());
		client.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName("127.0.0.1"), relay));
		DatagramPacket back = new DatagramPacket(new byte[100], 100);
		client.receive(back);
		// 16 bytes taken in: the 10 of the header and 6 of the data
		assertArrayEquals(cat(header, "ping-p".getBytes()), Arrays.copyOf(back.getData(), back.getLength()));
		udpEcho.close();
		client.close();
	}

	@Test
	public void bindRelaysTheIncomingConnection() throws Exception {
		Socket s = open(start(config()));
		byte[] first = cat(b(5, 0, 0), ipv4(0));
		assertArrayEquals(b(5, 0), talk(s, 2, b(5, 1, 0)));
		byte[] reply = talk(s, 10, cat(b(5, 2, 0), ipv4(echo.getLocalPort())));
		assertArrayEquals(Arrays.copyOf(first, 8), Arrays.copyOf(reply, 8));
		Socket peer = open((reply[8] & 255) << 8 | reply[9] & 255);
		assertArrayEquals(cat(b(5, 0, 0), ipv4(peer.getLocalPort())), talk(s, 10, new byte[0]));
		peer.getOutputStream().write("ping".getBytes());
		// s reads back the peer's "ping", and the "ping" s writes here reaches the peer, which
		// reads it next.
		assertEcho(s);
		assertEquals("ping", new String(talk(peer, 4, new byte[0])));
	}

	@Test
	public void protocolErrorsGetTheirReplies() throws Exception {
		int port = start(config());
		Socket s = open(port);
		s.getOutputStream().write(b(6, 1, 0));
		assertClosed(s);
		assertEquals(7, request5(open(port), 9, ipv4(echo.getLocalPort())));
		assertEquals(0x5B, talk(open(port), 8, socks4(9, echo.getLocalPort(), ""))[1]);
		ServerSocket closed = new ServerSocket(0);
		int closedPort = closed.getLocalPort();
		closed.close();
		assertEquals(5, request5(open(port), 1, ipv4(closedPort)));
		assertEquals(0x5B, talk(open(port), 8, socks4(1, closedPort, ""))[1]);
		byte[] host = "nohost.invalid".getBytes();
		assertEquals(4, request5(open(port), 1, cat(b(3, host.length), host, b(0, 80))));
	}

	@Test
	public void idleAcceptAndUdpTimeoutsEndSessions() throws Exception {
		ServerConfig c = config();
		c.idleTimeout = 1;
		c.acceptTimeout = 1;
		c.udpTimeout = 1;
		int port = start(c);
		long t = System.currentTimeMillis();
		Socket idle = open(port);
		assertEquals(0, request5(idle, 1, ipv4(echo.getLocalPort())));
		assertEcho(idle);
		Socket bind = open(port);
		assertEquals(0, request5(bind, 2, ipv4(0)));
		Socket udp = open(port);
		assertEquals(0, request5(udp, 3, ipv4(0)));
		assertClosed(idle);
		assertEquals(1, talk(bind, 10, new byte[0])[1]);
		assertClosed(udp);
		assertTrue(System.currentTimeMillis() - t >= 1000);
	}
}
