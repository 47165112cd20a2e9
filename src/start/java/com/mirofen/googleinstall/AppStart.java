/*
 * Runs the app the way a launcher tap would and prints what the main screen ends up showing. It
 * prepares the host, looks up the package's launch intent and creates that activity. It then polls
 * until the install button appears or the activity finishes, for up to 20 seconds. Finally it
 * prints the status text, one installed/missing line per Google component read from its check
 * icon, the button label if shown, and every activity the app asked to start.
 */
package com.mirofen.googleinstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way the launcher does, on a Robolectric host with an SD card, storage room
 * and Wi-Fi, and prints what the main screen shows once the check is done.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.ready();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launcher entry, not from a name fixed here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final Button button = (Button) activity.findViewById(R.id.btn_install);
        // waitFor's result is ignored, so after a timeout the output shows whatever state was
        // reached.
        Host.waitFor(() -> button.getVisibility() == View.VISIBLE || activity.isFinishing(), 20000);

        System.out.println("== " + launcher.getSimpleName());
        System.out.println(((TextView) activity.findViewById(R.id.tv_check_status)).getText());
        String[] rows = {"GoogleServicesFramework", "GoogleLoginService", "PrebuiltGmsCore", "Phonesky"};
        int[] icons = {R.id.iv_frame_check, R.id.iv_login_check, R.id.iv_play_service_check, R.id.iv_playstore_check};
        for (int i = 0; i < rows.length; i++) {
            ImageView icon = (ImageView) activity.findViewById(icons[i]);
            int drawable = shadowOf(icon.getDrawable()).getCreatedFromResId();
            // Only the success drawable counts as installed; any other icon prints missing.
            boolean installed = drawable == R.drawable.ic_checked_success;
            System.out.println(rows[i] + ": " + (installed ? "installed" : "missing"));
        }
        if (button.getVisibility() == View.VISIBLE) {
            System.out.println("[" + button.getText() + "]");
        }
        // Drains the queue of started intents and prints each one with its extras.
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null) {
            System.out.println("-> " + next.getComponent().getShortClassName() + " " + next.getExtras());
            next = shadowOf(app).getNextStartedActivity();
        }
    }
}
