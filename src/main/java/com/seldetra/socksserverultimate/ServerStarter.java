/*
 * Runs on the thread that ServerController.start creates and does setup in a fixed order: global
 * timeouts and proxy chain, then the authenticator, then the plain or TLS socket, bind, and the
 * accept loop. The first SocksServer built is stored in controller.socksServer and only holds the
 * listening socket and the authenticator. Each accepted client gets its own SocksServer on its own
 * thread, sharing that authenticator. A setup failure goes to the outer catch, which stops the
 * server and broadcasts an error_stop event even when logging is off.
 */
package com.seldetra.socksserverultimate;

import android.content.Intent;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import com.seldetra.socksserverultimate.socks.ProxyChain;
import com.seldetra.socksserverultimate.socks.SocksServer;
import com.seldetra.socksserverultimate.socks.socksauth.NoAuth;
import com.seldetra.socksserverultimate.socks.socksauth.UserPassAuth;

/**
 * Thread runnable that installs the listening server socket (optionally SSL)
 * and accepts incoming client connections, spawning a SocksServer session
 * per client.
 */
final class ServerStarter implements Runnable {
    final ServerController controller;

    ServerStarter(ServerController serverController) {
        controller = serverController;
    }

    @Override
    public final void run() {
        try {
            // Timeouts
            SocksServer.setLogger(null);
            SocksServer.setIdleTimeout(180000);
            SocksServer.setAcceptTimeout(180000);
            SocksServer.setUdpTimeout(180000);
            SocksServer.setDatagramSize(65535);

            ProxyChain chain = null;
            ProxyChain prevChain = null;

            if (controller.settings.useProxies && controller.settings.proxies.size() > 0) {
                ProxyEntry proxyEntry;
                Iterator<ProxyEntry> proxyIt = controller.settings.proxies.iterator();
                while (proxyIt.hasNext()) {
                    proxyEntry = proxyIt.next();
                    String proxyUrl = proxyEntry.host;
                    // The string is built as host[:port][:user[:password]]. For example, host h,
                    // port 0, user u and password p give "h:1080:u:p"; the 1080 keeps the user in
                    // the field after the port.
                    if (proxyEntry.port != 0) {
                        proxyUrl = proxyUrl + ":" + proxyEntry.port;
                    }
                    if (!proxyEntry.username.equals("")) {
                        if (proxyEntry.port == 0) {
                            proxyUrl = proxyUrl + ":1080";
                        }
                        proxyUrl = proxyUrl + ":" + proxyEntry.username;
                        if (!proxyEntry.password.equals("")) {
                            proxyUrl = proxyUrl + ":" + proxyEntry.password;
                        }
                    }
                    Log.i("PROXPARSE",proxyUrl);
                    chain = ProxyChain.parse(proxyUrl);
                    if (chain != null) {
                        if (prevChain != null) {
                            // Each parsed proxy points to the one parsed before it. For entries A,
                            // B and C the chain runs C, B, A, and prevChain ends at C.
                            chain.setNext(prevChain);
                        }
                        prevChain = chain;
                    } else {
                        // An entry that doesn't parse is reported and left out; the remaining
                        // entries are still linked.
                        controller.sendError("Error parsing proxy data: \"" + proxyUrl + "\"", "");
                    }
                }
                // If no entry parsed, setProxyChain is not called.
                if (prevChain != null) {
                    controller.sendUpdate("Setting proxies...", "");
                    SocksServer.setProxyChain(prevChain);
                }
            }
            // The settings hold seconds, so an idleTimeout of 60 becomes 60000 ms. A value of 0
            // sets 0 rather than keeping the 180000 default.
            SocksServer.setIdleTimeout(controller.settings.idleTimeout*1000);
            SocksServer.setAcceptTimeout(controller.settings.acceptTimeout*1000);
            SocksServer.setUdpTimeout(controller.settings.udpTimeout*1000);
            // A datagramSize of 0 keeps the 65535 set above.
            if (controller.settings.datagramSize!=0) {
                SocksServer.setDatagramSize(controller.settings.datagramSize);
            }

            // Set up authentication mode
            if (controller.settings.allowIps.size() == 0 && controller.settings.users.size() == 0) {
                controller.sendUpdate("Setting no authentication (no users/no ip)...", "");
                controller.socksServer = new SocksServer(controller, new NoAuth());
            } else if (controller.settings.users.size() == 0) {
                controller.sendUpdate("Setting ident authentication (no users)...", "");
                // buildClientRules reads the allow list only when onlyAllowIps is set, so with
                // that flag off this branch passes the one-entry "." list.
                controller.socksServer = new SocksServer(controller, controller.buildClientRules());
            } else if (controller.settings.authenticatorIndex == 1) {
                controller.sendUpdate("Setting ident authentication...", "");
                controller.socksServer = new SocksServer(controller, controller.buildClientRules());
            } else {
                controller.sendUpdate("Setting user/pass authentication...", "");
                controller.socksServer = new SocksServer(controller, new UserPassAuth(new ClientAuthChecker(controller)));
            }

            // Set up server socket (plain or SSL)
            if (controller.settings.sslEnabled) {
                controller.sendUpdate("Preparing SSL connection...", "");

                SSLContext sslContext = SSLContext.getInstance("TLS");
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                KeyStore keyStore;

                if (controller.settings.useOwnCert) {
                    // The bundled BKS resource is opened with a fixed passphrase, which serves as
                    // both the store password and the key password.
                    String passphrase = "KEYSTORE_PASSWORD";
                    char[] pwd = passphrase.toCharArray();
                    keyStore = KeyStore.getInstance("BKS");
                    try (InputStream in = controller.context.getResources().openRawResource(R.raw.wsukeystore)) {
                        keyStore.load(in, pwd);
                    }
                    kmf.init(keyStore, pwd);
                } else {
                    // keystorePassword opens the file and keymanagerPassword unlocks the key. A
                    // keystoreTypeIndex of 1 selects PKCS12; any other value selects BKS.
                    char[] password = controller.settings.keystorePassword.toCharArray();
                    char[] pwd = controller.settings.keymanagerPassword.toCharArray();
                    if (controller.settings.keystoreTypeIndex == 1) {
                        keyStore = KeyStore.getInstance("PKCS12");
                    } else {
                        keyStore = KeyStore.getInstance("BKS");
                    }
                    try (InputStream in = new FileInputStream(controller.settings.keystoreFile)) {
                        keyStore.load(in, password);
                    }
                    kmf.init(keyStore, pwd);
                }

                // Null trust managers and a null random source make the context fall back to the
                // platform defaults.
                sslContext.init(kmf.getKeyManagers(), null, null);

                SSLServerSocketFactory ssf = sslContext.getServerSocketFactory();
                // The socket is created unbound so setReuseAddress can run before the bind below.
                SSLServerSocket serverSocket = (SSLServerSocket) ssf.createServerSocket();
                String[] cipherSuites = serverSocket.getEnabledCipherSuites();
                // Re-applies the socket's own enabled cipher suites, which leaves the set as it
                // was.
                serverSocket.setEnabledCipherSuites(cipherSuites);
                // Makes this end take the TLS server role during handshakes.
                serverSocket.setUseClientMode(false);
                controller.socksServer.serverSocket = serverSocket;
            } else {
                controller.socksServer.serverSocket = new ServerSocket();
            }

            try {
                // SO_REUSEADDR only counts when set before bind. It lets a restart rebind a port
                // whose old connections are still closing. A failure here is ignored.
                controller.socksServer.serverSocket.setReuseAddress(true);
            } catch (Exception e) {
            }

            // Binds on all interfaces. Port 0 gets a port chosen by the system, which is why the
            // log reads getLocalPort. A failed bind, such as a port already in use, goes to the
            // outer catch and stops the server.
            controller.socksServer.serverSocket.bind(new InetSocketAddress(controller.settings.port));

            try {
                // Waits 200 ms after the bind before reporting that the server is listening.
                Thread.sleep(200L);
            } catch (Exception e) {
            }

            controller.sendUpdate("Listening for connections (port: " + controller.socksServer.serverSocket.getLocalPort() + ")...", "");

            // Accept loop
            while (controller.running) {
                try {
                    // Blocks until a client connects. Accept errors are reported, including those
                    // raised while stopping, and the loop then re-checks running.
                    Socket newSocket = controller.socksServer.serverSocket.accept();
                    controller.sendUpdate("New request...", newSocket.getInetAddress().getHostAddress().toString());
                    String sessionId = SocksServer.newSessionId();
                    // Each session gets a fresh id and its own thread and shares the listener's
                    // authenticator; the loop never waits for sessions to finish.
                    SocksServer handler = new SocksServer(controller, controller.socksServer.authenticator, newSocket, sessionId);
                    new Thread(handler).start();
                } catch (Exception e) {
                    controller.sendError("Error accepting/binding socket: " + e.toString(), "");
                }
            }

            // A respawn needs running still set and the respawn setting on. controller.start then
            // launches a new thread with a new ServerStarter while this one ends.
            if (controller.running && controller.settings.respawn) {
                controller.respawn = true;
            }
            controller.running = false;
            // This goes through sendError, so it is not sent when logging is off.
            controller.sendError("Listening stopped...", "");
            if (controller.respawn) {
                controller.sendUpdate("Respawning...", "");
                controller.start();
            }

        } catch (Exception e) {
            // Top-level error handler
            String errorMessage = "Error: " + e.toString();
            controller.running = false;
            try {
                // A stop failure is ignored, for example when socksServer is still null because
                // setup failed before it was assigned.
                controller.socksServer.stop();
            } catch (Exception ex) {
            }
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }

            // Filled directly on the shared Intent rather than through sendError, so the
            // error_stop event is broadcast regardless of the logging setting.
            controller.broadcastIntent.putExtra("time", new Date().getTime());
            controller.broadcastIntent.putExtra("from", "ClassThreadSOCKS");
            controller.broadcastIntent.putExtra("server_uniqueid", controller.settings.id);
            controller.broadcastIntent.putExtra("server_name", controller.settings.name);
            controller.broadcastIntent.putExtra("server_type", controller.settings.type);
            controller.broadcastIntent.putExtra("connection_ip", "");
            controller.broadcastIntent.putExtra("data_type", "error_stop");
            controller.broadcastIntent.putExtra("data_message", errorMessage);
            controller.context.sendBroadcast(new Intent(controller.broadcastIntent));
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
    }
}
