/*
 * Holds the serviceAll instance that created it and returns it through getService, so a bound
 * client can call that service directly.
 */
package com.seldetra.socksserverultimate;

import android.os.Binder;

public final class LocalBinder extends Binder {
    final serviceAll service;

    public LocalBinder(serviceAll owner) {
        service = owner;
    }

	/*
	 * Returns the instance of the service so it can be called by the client
	 */
	final serviceAll getService() {
		return service;
	}
}
