// Stand-in for the Xiaomi push SDK: registers with no server; it only counts the registrations.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static int registrations;

    public static void registerPush(Context context, String appId, String appKey) {
        registrations++;
    }

    public static int getRegistrations() {
        return registrations;
    }
}
