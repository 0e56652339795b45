/*
 * Hostname verifier for DynDnsUpdater's connections: a host passes only when the platform's
 * default HttpsURLConnection verifier accepts it, and that default is looked up again on every
 * call.
 */
package com.seldetra.socksserverultimate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// Helper of DynDnsUpdater
// Implements HostnameVerifier by delegating to the platform's default verifier
final class AllowAllHostnameVerifier implements HostnameVerifier {
    final DynDnsUpdater server;

    AllowAllHostnameVerifier(DynDnsUpdater dynDnsUpdater) {
        server = dynDnsUpdater;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
