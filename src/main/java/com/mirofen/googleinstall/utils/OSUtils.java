/*
 * Reports a ROM version string by checking system build property keys in a fixed order. Each of
 * the first three key groups returns its own chosen property, and a display id is returned only
 * when it contains the marker text checked here. Any other case, or an IOException while reading
 * properties, falls back to Build.VERSION.RELEASE.
 */
package com.mirofen.googleinstall.utils;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;

public class OSUtils {

    public static String getRomType() {
        try {
            BuildProperties prop = BuildProperties.getInstance();
            if (prop.containsKey("ro.build.version.emui")) {
                return prop.getProperty("ro.build.description");
            } else if (prop.containsKey("ro.miui.ui.version.code")
                    || prop.containsKey("ro.miui.ui.version.name")) {
                return prop.getProperty("ro.miui.ui.version.name");
            } else if (prop.containsKey("persist.sys.use.flyme.icon")
                    || prop.containsKey("ro.meizu.setupwizard.flyme")
                    || prop.containsKey("ro.flyme.published")) {
                return prop.getProperty("ro.build.display.id");
            } else if (prop.containsKey("ro.build.display.id")) {
                String display = prop.getProperty("ro.build.display.id");
                if (!TextUtils.isEmpty(display) && (display.contains("Flyme"))) {
                    return display;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Build.VERSION.RELEASE;
    }
}
