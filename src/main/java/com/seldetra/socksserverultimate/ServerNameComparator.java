/*
 * Both arguments are cast to ServerConfig before comparing. Any other element type throws
 * ClassCastException, and a null name throws NullPointerException.
 */
package com.seldetra.socksserverultimate;

import java.util.Comparator;

// Comparator to sort servers by name (case-insensitive)
final class ServerNameComparator implements Comparator {
    final DataAccess dataAccess;

    ServerNameComparator(DataAccess owner) {
        dataAccess = owner;
    }

    @Override
    public final int compare(Object first, Object second) {
        ServerConfig lhs = (ServerConfig) first;
        ServerConfig rhs = (ServerConfig) second;
        return lhs.name.compareToIgnoreCase(rhs.name);
    }
}
