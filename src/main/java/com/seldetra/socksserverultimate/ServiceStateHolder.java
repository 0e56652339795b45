/*
 * Holds one flag, false by default, for whether serviceAll is bound.
 */
package com.seldetra.socksserverultimate;

/** Run-time state of serviceAll: whether an activity is bound to it. */
final class ServiceStateHolder {
	boolean bound = false;
}
