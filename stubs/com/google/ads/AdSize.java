// Stand-in for the ad SDK (com.google.ads), which is not rebuilt: only the size the app names.
package com.google.ads;

public class AdSize {

    /**
     * Holds no dimensions, unlike the SDK's 320 by 50 BANNER.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
