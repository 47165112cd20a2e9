/*
 * Stores app flags in two private SharedPreferences files, one for settings and one for per-APK
 * download status, both opened through GoogleApplication.getContext(). Writes use commit, which
 * saves synchronously before returning.
 */
package com.mirofen.googleinstall.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirofen.googleinstall.GoogleApplication;

/**
 * PreferenceUtil
 */
public class PreferenceUtil {

    private static SharedPreferences getSharedPreferences(String name) {
        return GoogleApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * 第一次启动
     *
     * @param isFirst
     */
    public static void setFirstStart(boolean isFirst) {
        SharedPreferences sp = getSharedPreferences("setting");
        sp.edit().putBoolean("first_start", isFirst).commit();
    }

    public static boolean getFirstStart() {
        SharedPreferences sp = getSharedPreferences("setting");
        // Defaults to true, so a fresh install counts as a first start until setFirstStart(false)
        // is stored.
        boolean isFirst = sp.getBoolean("first_start", true);
        return isFirst;
    }


    /**
     * 记录下载状态，默认为0
     *
     * @param apkname
     * @param isDownload
     */
    public static void setDownloadStatus(String apkname, int isDownload) {
        SharedPreferences sp = getSharedPreferences("download");
        sp.edit().putInt(apkname, isDownload).commit();
    }

    public static int getDownloadStatus(String apkname) {
        SharedPreferences sp = getSharedPreferences("download");
        // Each APK name is its own key; unknown names read as 0, and clearDownloadData resets all
        // of them at once.
        int isDownload = sp.getInt(apkname, 0);
        return isDownload;
    }

    public static void clearDownloadData() {
        getSharedPreferences("download").edit().clear().commit();
    }

}
