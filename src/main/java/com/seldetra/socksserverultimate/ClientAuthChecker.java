/*
 * Decides a username/password login in two stages: the client's IP must first pass the optional
 * allow list, then the credentials must match a configured user. Both stages read the shared
 * ServerController settings on every call, so edits to those lists apply from the next login on.
 */
package com.seldetra.socksserverultimate;

import java.net.Socket;
import java.util.Iterator;

import com.seldetra.socksserverultimate.socks.socksauth.AuthCallback;

/**
 * Checks username/password authentication attempts against the
 * configured allow list and user list.
 */
final class ClientAuthChecker implements AuthCallback {
    final ServerController controller;

    ClientAuthChecker(ServerController serverController) {
        controller = serverController;
    }

    @Override
    public final boolean isAuthorized(String username, String password, Socket clientSocket) {
        // The address is compared with the entries as exact text, so a differently written form of
        // the same address does not match.
        String clientIp = clientSocket.getInetAddress().getHostAddress().toString();
        boolean isAllowed;
        boolean isUserValid = false;

        // With the allow list enabled, only clients whose IP is a listed entry may log in
        if (controller.settings.onlyAllowIps && controller.settings.allowIps.size() > 0) {
            isAllowed = false;
            Iterator<AllowIpEntry> it = controller.settings.allowIps.iterator();
            while (it.hasNext()) {
                AllowIpEntry entry = it.next();
                if (clientIp.equals(entry.ip)) {
                    isAllowed = true;
                }
            }
        } else {
            // A switched-off or empty allow list admits every client IP.
            isAllowed = true;
        }

        // Validate user credentials
        if (isAllowed) {
            // Credentials are checked only for an admitted IP; a rejected IP returns false without
            // looking at the users.
            if (controller.settings.users.size() > 0) {
                Iterator<UserEntry> it = controller.settings.users.iterator();
                while (it.hasNext()) {
                    UserEntry entry = it.next();
                    if (entry.username.equals(username) && entry.password.equals(password)) {
                        isUserValid = true;
                    }
                }
            } else {
                // With no users configured, any username and password pass once the IP is
                // admitted.
                isUserValid = true;
            }
        }

        return isUserValid;
    }
}
