// Stand-in for the GrowingIO analytics SDK: only the members this app calls; it tracks nothing.
package com.growingio.android.sdk.collection;

import android.app.Activity;
import android.app.Application;

public class GrowingIO {
    private static final GrowingIO INSTANCE = new GrowingIO();

    /**
     * The configuration is dropped here; the real SDK starts collecting with it.
     */
    public static GrowingIO startWithConfiguration(Application application, Configuration configuration) {
        return INSTANCE;
    }

    public static GrowingIO getInstance() {
        return INSTANCE;
    }

    public GrowingIO setPageName(Activity activity, String pageName) {
        return this;
    }
}
