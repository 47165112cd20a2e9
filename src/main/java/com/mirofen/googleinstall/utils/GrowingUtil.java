/*
 * Passes an activity's page name to the GrowingIO singleton instance.
 */
package com.mirofen.googleinstall.utils;

import android.app.Activity;

import com.growingio.android.sdk.collection.GrowingIO;

public class GrowingUtil {
    public static void setPageName(Activity activity, String pageName) {
        GrowingIO.getInstance().setPageName(activity, pageName);
    }
}
