/*
 * Checks RepairedActivity's result screens. A download failure hides reboot and routes each button
 * to its own screen, while a success offers a reboot that goes through su. launch() builds the
 * screen from the intent its launchActivity starts, carrying the flag and the two system apps
 * built in setUp.
 */
package com.mirofen.googleinstall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.mirofen.googleinstall.Host;
import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.model.ApkInfoGson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RepairedActivityTest {

    private Application app;
    private ArrayList<ApkInfoGson.AppInfoBean> apks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.ready();
        apks = new ArrayList<>();
        // Two system apps, each with its file name equal to its package name, form the list the
        // screen receives and passes on to feedback.
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            apks.add(new ApkInfoGson.AppInfoBean.Builder(name).fileName(name).systemApp(true).build());
        }
    }

    private RepairedActivity launch(String flag) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Going through launchActivity and building from the captured intent tests the real
        // extras, not hand-made ones.
        RepairedActivity.launchActivity(from, flag, apks);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RepairedActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RepairedActivity.class, intent).setup().get();
    }

    @Test
    public void failureShowsItsMessageAndEachButtonOpensItsScreen() {
        RepairedActivity activity = launch("repaired_fail_dl");
        TextView message = (TextView) activity.findViewById(R.id.tv_repaired_message);
        assertEquals(app.getString(R.string.repaired_fail_dl), message.getText().toString());
        // With a failure flag, the reboot button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_repaired_reboot).getVisibility());

        // Each row holds a button id, the expected target screen and the expected page_name extra,
        // which is null where the target gets none. The four tool buttons open the same
        // ToolsActivty with different page names.
        Object[][] buttons = {
                {R.id.btn_repaired_match, MatchActivity.class, null},
                {R.id.btn_repaired_feedback, FeedBackActivity.class, null},
                {R.id.btn_tools_root, ToolsActivty.class, "ROOT工具"},
                {R.id.btn_tools_game, ToolsActivty.class, "游戏辅助工具"},
                {R.id.btn_tools_vpn, ToolsActivty.class, "科学上网工具"},
                {R.id.btn_tools_google, ToolsActivty.class, "Google全收录"},
                {R.id.btn_repaired_recheck, MainActivity.class, null},
        };
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            // Reads the screen this click started, in click order.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
            assertEquals(button[2], next.getStringExtra("page_name"));
            if (button[1] == FeedBackActivity.class) {
                // Feedback also gets the apk list in a bundle under apk_info.
                assertEquals(apks, next.getBundleExtra("bundle").getSerializable("apk_info"));
            }
        }
        // Finishing is sticky, so this shows only that some click in the loop finished the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemInstallOffersTheRebootThroughSu() throws Exception {
        // The su log path comes from SU_LOG. Deleting the log first means the wait below sees only
        // this test's commands.
        final File log = new File(System.getenv("SU_LOG"));
        log.delete();
        RepairedActivity activity = launch("repaired_success");
        TextView message = (TextView) activity.findViewById(R.id.tv_repaired_message);
        assertEquals(app.getString(R.string.repaired_success), message.getText().toString());
        View reboot = activity.findViewById(R.id.btn_repaired_reboot);
        assertEquals(View.VISIBLE, reboot.getVisibility());

        reboot.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for the exit line, because the log is written after the click returns.
        Host.waitFor(() -> log.exists() && read(log).contains("exit"), 10000);
        // Exactly two lines, reboot then exit, in that order.
        assertEquals(Arrays.asList("reboot", "exit"), Files.readAllLines(log.toPath(), StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        // Reads the whole log as UTF-8 for the wait condition above.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
