/*
 * Serializable holder for the list of servers; it starts empty and its elements are untyped.
 */
package com.seldetra.socksserverultimate;

import java.io.Serializable;
import java.util.ArrayList;

public final class ServerList implements Serializable {
    public ArrayList servers;

    public ServerList() {
        this.servers = new ArrayList();
    }
}
