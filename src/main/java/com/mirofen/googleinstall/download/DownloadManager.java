package com.mirofen.googleinstall.download;

import com.mirofen.googleinstall.utils.PreferenceUtil;

/**
 * Download status of the tool apps by package name, kept in PreferenceUtil's download store.
 */
public class DownloadManager {

    /**
     * One shared instance; it keeps no state itself, so every caller sees the same
     * preference-backed statuses.
     */
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public int getDownloadStatus(String packageName) {
        return PreferenceUtil.getDownloadStatus(packageName);
    }

    public void setDownloadStatus(String packageName, int status) {
        PreferenceUtil.setDownloadStatus(packageName, status);
    }

    /**
     * Clears the whole download store, for every package at once.
     */
    public void deleteAll() {
        PreferenceUtil.clearDownloadData();
    }
}
