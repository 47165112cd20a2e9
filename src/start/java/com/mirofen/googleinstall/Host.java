package com.mirofen.googleinstall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part of a run under Robolectric: the phone the app runs on, with its SD card, its
 * storage and its network.
 */
public class Host {

    /** SD card mounted, room on every partition the installer checks, Wi-Fi up. */
    public static void ready() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks of 4 KiB is 409,600,000 bytes, about 390 MiB free on each partition.
        room(100000);
        network(ConnectivityManager.TYPE_WIFI);
    }

    /** Free blocks of 4 KiB on the SD card, /system/app and /data/data. */
    public static void room(int blocks) {
        Context app = RuntimeEnvironment.getApplication();
        // The SD card path depends on the app, so it is asked for at run time; each path gets the
        // same count for total, free and available blocks.
        for (String path : new String[] {app.getExternalFilesDir(null).getPath(), "/system/app/", "/data/data/"}) {
            ShadowStatFs.registerStats(path, blocks, blocks, blocks);
        }
    }

    /** The active network, connected: TYPE_WIFI or TYPE_MOBILE. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        // When the active network is mobile, Wi-Fi is still registered but disconnected, so a
        // lookup of the Wi-Fi network gets a non-null answer.
        NetworkInfo wifi = type == ConnectivityManager.TYPE_WIFI ? active : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(active);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds, for at most
     * the given time.
     */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each round advances the looper clock 50 ms and then sleeps 50 ms, so posted
            // main-thread work keeps pace with background threads running in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            // Returns false on timeout; the callers shown ignore the result and check the screen
            // themselves.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }
}
