/*
 * Stand-in for the ad service, which is not part of this project: it loads no ads, so the
 * banner layout stays empty.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would fill the banner layout with an ad; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would let the ad service react to the screen coming back; the stand-in has nothing to do. */
    public static void onActivityRestart() {
    }
}
