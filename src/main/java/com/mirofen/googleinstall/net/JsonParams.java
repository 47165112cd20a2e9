/*
 * Builds JSON request bodies as strings and fills them with device facts. getAppDetailParams
 * combines a persistent GUID, the SDK level, ABI flags, the root flag and package names, while
 * getToolsAppList carries only a start and a size. A JSONException is printed and the partly
 * filled object is still serialized.
 */
package com.mirofen.googleinstall.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParams {

    public static String getAppDetailParams(Context context, ArrayList<String> packageNames,
                                            boolean isRoot) {
        JSONObject object = new JSONObject();
        try {
            object.put("apiVer", 1);
            object.put("guid", getGuid(context));
            object.put("type", "sdk.google");
            object.put("sdkVersion", Build.VERSION.SDK_INT);
            object.put("cup64", isCpu64());
            object.put("isRoot", isRoot);
            object.put("x86", isX86());

            JSONArray array = new JSONArray();
            // Names keep their list order, and an empty list gives an empty array. A null list
            // throws outside the catch, because only JSONException is caught.
            for (int i = 0; i < packageNames.size(); i++) {
                array.put(packageNames.get(i));
            }
            object.put("packages", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public static Boolean isCpu64() {
        // SUPPORTED_64_BIT_ABIS exists only from API 21, so the SDK test short-circuits before
        // that field is read on older devices.
        return Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_64_BIT_ABIS != null && Build
                .SUPPORTED_64_BIT_ABIS.length > 0;
    }

    public static Boolean isX86() {
        String cpuABI1 = Build.CPU_ABI;
        String cpuABI2 = Build.CPU_ABI2;
        // Any ABI string that contains "86" matches, so both x86 and x86_64 count.
        if ((cpuABI1 != null && cpuABI1.contains("86")) || (cpuABI2 != null && cpuABI2.contains
                ("86"))) {
            return true;
        }
        return false;
    }

    public static String getGuid(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String guid = sp.getString("KEY_GUID", null);
        // The first call stores a random UUID under KEY_GUID in the default preferences, and later
        // calls return that same value.
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            sp.edit().putString("KEY_GUID", guid).apply();
        }
        return guid;
    }

    public static String getToolsAppList(int start, int size) {
        JSONObject object = new JSONObject();
        try {
            object.put("start", start);
            object.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
