/*
 * Both ad methods have empty bodies.
 */
package com.lorrerel.joker;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: shows no ad. The screens' ad calls land here and do nothing but
 * keep the ad area empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would show an ad in the layout; the stand-in leaves it empty.
     */
    static void load(Activity activity, LinearLayout layout) {
    }

    /**
     * Would refresh the ads shown.
     */
    static void refresh() {
    }
}
