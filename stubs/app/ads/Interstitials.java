package app.ads;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: it never has an ad to show.
 */
public final class Interstitials {
    private Interstitials() {
    }

    /** Shows a full-screen ad over the activity when one is loaded; true when it did. */
    public static boolean show(Activity activity) {
        return false;
    }
}
