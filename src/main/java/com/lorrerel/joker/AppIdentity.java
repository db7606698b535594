/*
 * Reads the app's label from its application info, either as a resource id or as loaded text with
 * a string-resource fallback.
 */
package com.lorrerel.joker;

import android.content.Context;

/**
 * The app's name, as shared when nothing else is known.
 */
public final class AppIdentity {

    private AppIdentity() {
    }

    /**
     * @return the string resource of the app's label, the default that getAppName falls back to
     */
    static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @return the app's label, or the given string resource if the label is empty
     */
    static String getAppName(Context context, int fallbackRes) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // The fallback applies only to a positive resource id. A fallbackRes of 0 or less, such as
        // the -1 that Audio596791 holds before onCreate, skips it.
        if ((label == null || label.length() == 0) && fallbackRes > 0) {
            return context.getString(fallbackRes);
        }
        return label == null ? "" : label.toString();
    }
}
