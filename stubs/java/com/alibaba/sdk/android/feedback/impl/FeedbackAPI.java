// Stand-in for the feedback SDK: it opens no feedback screen and sends nothing; it keeps and logs
// what the app hands it.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class FeedbackAPI {
    private static final String TAG = "FeedbackAPI";
    private static Map<String, String> uiCustomInfo;
    private static JSONObject appExtInfo;

    /**
     * This stub only logs the key, while the real SDK sets up anonymous feedback with it.
     */
    public static void initAnnoy(Application application, String appKey) {
        Log.d(TAG, "initAnnoy " + appKey);
    }

    public static void setUICustomInfo(Map<String, String> map) {
        uiCustomInfo = map;
        Log.d(TAG, "setUICustomInfo " + map);
    }

    public static void setAppExtInfo(JSONObject info) {
        appExtInfo = info;
        Log.d(TAG, "setAppExtInfo " + info);
    }

    public static void setCustomContact(String contact, boolean hide) {
        Log.d(TAG, "setCustomContact " + contact + " " + hide);
    }

    public static void openFeedbackActivity(Context context) {
        Log.d(TAG, "openFeedbackActivity");
    }

    public static Map<String, String> getUICustomInfo() {
        return uiCustomInfo;
    }

    public static JSONObject getAppExtInfo() {
        return appExtInfo;
    }
}
