/*
 * Tests the main check screen on a prepared host. Each test first sets up an SD card, storage room
 * and Wi-Fi, then registers installs of chosen Google packages with the package manager. checked()
 * creates the screen and polls for up to 20 seconds until the check ends, either with the install
 * button shown or with the screen finishing. The cases are a partial install, a full install that
 * leads to the result screen, a missing SD card, uninstalling through the menu with and without
 * installed packages, and the about screen.
 */
package com.mirofen.googleinstall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirofen.googleinstall.Host;
import com.mirofen.googleinstall.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Package names of the four components, in the same order as Backend lists them.
     */
    static final String[] PACKAGES = {"com.google.android.gsf", "com.google.android.gsf.login",
            "com.google.android.gms", "com.android.vending"};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.ready();
    }

    /**
     * Registers a package with an apk path under /data/app, which the check then reports as
     * installed.
     */
    static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.publicSourceDir = "/data/app/" + packageName + "-1/base.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static MainActivity checked() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Button button = (Button) activity.findViewById(R.id.btn_install);
        // waitFor's result is ignored here; each test's own assertions catch a check that never
        // ended.
        Host.waitFor(() -> button.getVisibility() == View.VISIBLE || activity.isFinishing(), 20000);
        return activity;
    }

    @Test
    public void missingComponentsOfferTheRepair() throws Exception {
        // Only the framework package is present, so its icon shows success, the Play Store icon
        // shows failure, and the button offers the download.
        install(app, "com.google.android.gsf");
        MainActivity activity = checked();
        Button button = (Button) activity.findViewById(R.id.btn_install);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app.getString(R.string.too_download), button.getText().toString());
        ImageView frame = (ImageView) activity.findViewById(R.id.iv_frame_check);
        ImageView store = (ImageView) activity.findViewById(R.id.iv_playstore_check);
        assertEquals(R.drawable.ic_checked_success, shadowOf(frame.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_checked_fail, shadowOf(store.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void allInstalledLeadsToTheResultScreen() throws Exception {
        for (String packageName : PACKAGES) {
            install(app, packageName);
        }
        // With all four packages present, the screen finishes by itself and starts
        // RepairedActivity with the flag checked_success.
        MainActivity activity = checked();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RepairedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("checked_success", next.getStringExtra(RepairedActivity.EXTRA_FLAG));
    }

    @Test
    public void noSdCardShowsTheDialog() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // No waiting is needed: the SD card dialog is already showing once setup returns.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.answer_not_sdcard), message.getText().toString());
    }

    @Test
    public void uninstallAsksTheSystemToDeleteInstalledApps() throws Exception {
        install(app, "com.android.vending");
        MainActivity activity = checked();
        shadowOf(activity).clickMenuItem(R.id.action_uninstall);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda hand back the intent. The poll discards started
        // intents that aren't ACTION_DELETE and gives up after 10 seconds.
        final Intent[] delete = new Intent[1];
        Host.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_DELETE.equals(next.getAction())) {
                delete[0] = next;
            }
            return delete[0] != null;
        }, 10000);
        // The delete request names the installed package as a package: URI.
        assertEquals("package:com.android.vending", delete[0].getDataString());
    }

    @Test
    public void uninstallWithNothingInstalledOnlySaysSo() throws Exception {
        // The check runs with no packages registered, so the uninstall action has nothing to
        // remove.
        MainActivity activity = checked();
        shadowOf(activity).clickMenuItem(R.id.action_uninstall);
        assertEquals(app.getString(R.string.message_already_uninstall_gao), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainActivity activity = checked();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The about menu item starts AboutActivity, which is built here from the captured intent
        // so its version label can be read.
        Intent next = shadowOf(app).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());
    }
}
