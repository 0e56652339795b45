/*
 * Holds one UiFactory, made together with the helper, for code that builds the rating dialog's
 * views.
 */
package com.seldetra.socksserverultimate;

/** Owner of the rating dialog that RateAppRunnable builds. */
final class AppRaterHelper {
	final UiFactory viewFactory = new UiFactory();
}
