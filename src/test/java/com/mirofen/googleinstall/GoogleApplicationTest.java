/*
 * Checks the application's startup. Robolectric runs onCreate once before the test, so the test
 * can assert the context, the download folder and the started CheckUpdateService directly. It then
 * calls onCreate twice more and counts MiPushClient registrations. The first extra call, in the
 * main process, adds one registration. After the process list is replaced by a single ":remote"
 * process with this pid, the second call adds none.
 */
package com.mirofen.googleinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.mirofen.googleinstall.service.CheckUpdateService;
import com.mirofen.googleinstall.utils.FileUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleApplicationTest {

    @Test
    public void startPreparesFoldersAndStartsTheUpdateCheck() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app, GoogleApplication.getContext());
        assertTrue(new File(FileUtils.getDownloadPath("root")).isDirectory());
        assertEquals(CheckUpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        int registrations = MiPushClient.getRegistrations();
        app.onCreate();
        assertEquals("the main process registers push", registrations + 1, MiPushClient.getRegistrations());

        // Same pid but a different process name, so the current process is no longer listed under
        // the package's own name.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":remote", android.os.Process.myPid(), null);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(other));
        app.onCreate();
        assertEquals("other processes don't", registrations + 1, MiPushClient.getRegistrations());
    }
}
