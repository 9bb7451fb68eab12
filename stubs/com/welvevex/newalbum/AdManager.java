/*
 * Both ad calls have empty bodies, so no ad is loaded, shown or refreshed.
 */
package com.welvevex.newalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads and shows nothing.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
