package com.mirofen.googleinstall.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mirofen.googleinstall.utils.CommonUtils;

/**
 * Checks for a newer version of the app in the background.
 */
public class CheckUpdateService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CommonUtils.checkUpdate(this, true);
        // Not sticky: if the process is killed, the system does not restart the service to run the
        // check again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
