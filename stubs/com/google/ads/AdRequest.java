// Stand-in for the ad SDK (com.google.ads), which is not rebuilt: a request that is never sent.
package com.google.ads;

public class AdRequest {

    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    /**
     * The id is dropped here; the SDK records it so that device is served test ads.
     */
    public void addTestDevice(String deviceId) {
    }
}
