// Stand-in for the ad SDK (com.google.ads), which is not rebuilt: a plain "Ad" placeholder, no network.
package com.google.ads;

import android.app.Activity;
import android.widget.TextView;

public class AdView extends TextView {

    /**
     * Size and ad unit id are ignored; the SDK view sizes itself to the banner and requests ads
     * for that unit.
     */
    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        setText("Ad");
    }

    public void loadAd(AdRequest request) {
        // Nothing to load: the placeholder stays.
    }
}
