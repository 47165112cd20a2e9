/*
 * Drives the repair flow end to end under Robolectric against a local Backend. MainActivity and
 * MatchActivity start downloads, and play() acts as the device: it drains every started activity,
 * installs each apk handed to the installer and keeps the other screens in started. Tests chain
 * play() into Host.waitFor conditions, so each poll drains new intents before it checks rows,
 * buttons or finishing state. The fields heldBack and installs let a test hold one component back
 * and count hand-offs. Cases cover success, a changed Phonesky download, zero room, an unserved
 * component list, mobile-data confirmation, and MatchActivity's retry and report paths.
 */
package com.mirofen.googleinstall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.mirofen.googleinstall.Backend;
import com.mirofen.googleinstall.Host;
import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RepairTest {

    private Application app;
    private Backend backend;
    /**
     * Every non-installer intent that play() drained, kept in start order; started.get(0) is the
     * first result screen a test reads.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * File name, without its extension, whose installer hand-off play() counts but does not
     * install.
     */
    private String heldBack = "";
    /**
     * Counts every installer hand-off, held back or not; a test resets it to zero before the run
     * it measures.
     */
    private int installs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.ready();
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Plays the device: each apk handed to the installer gets installed, but for the held back
     * component; other screens are kept.
     */
    private boolean play() {
        // Drains until getNextStartedActivity returns null, so each call handles all intents
        // queued since the previous call.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                // Strips everything from the first dot, so a path ending in Phonesky.apk gives
                // Phonesky. The name must appear in Backend.COMPONENTS, because indexOf would give
                // -1 and the PACKAGES lookup would throw.
                String name = new File(next.getData().getPath()).getName().replaceAll("\\..*", "");
                installs++;
                if (!name.equals(heldBack)) {
                    // Installs the package at the same index in PACKAGES as the name's index in
                    // COMPONENTS.
                    MainActivityTest.install(app, Backend.PACKAGES[Arrays.asList(Backend.COMPONENTS).indexOf(name)]);
                }
            } else {
                started.add(next);
            }
        }
        // Always true, so it can lead a waitFor condition joined with && and drain intents on
        // every poll.
        return true;
    }

    private String status(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean installed(Activity activity, int... rows) {
        // True only when every given row shows the success text; with no rows, allMatch gives
        // true.
        return Arrays.stream(rows).allMatch(id -> status(activity, id).equals("安装成功"));
    }

    /** Plays the device until the rows settle; returns the first result screen's flag. */
    private String repairedFlag(Activity activity, int... rows) throws Exception {
        // The return of waitFor is ignored here. If it times out, started may be empty and get(0)
        // throws.
        Host.waitFor(() -> play() && activity.isFinishing() && installed(activity, rows), 60000);
        return started.get(0).getStringExtra(RepairedActivity.EXTRA_FLAG);
    }

    @Test
    public void repairInstallsEveryMissingComponent() throws Exception {
        backend.components();
        MainActivity activity = MainActivityTest.checked();
        activity.findViewById(R.id.btn_install).performClick();
        // All four status rows must read the success text, and the first result screen must carry
        // repaired_success.
        assertEquals("repaired_success", repairedFlag(activity, R.id.tv_frame_status, R.id.tv_login_status,
                R.id.tv_play_service_status, R.id.tv_playstore_status));
        // After success, the GmsCore apk is still on disk in its subfolder, while the top-level
        // Phonesky apk has been deleted.
        assertTrue(new File(FileUtils.getDownloadPath("PrebuiltGmsCore/PrebuiltGmsCore.apk")).isFile());
        assertFalse("installed apks are removed", new File(FileUtils.getDownloadPath("Phonesky.apk")).exists());
    }

    @Test
    public void aWrongMd5FailsTheRepair() throws Exception {
        backend.components();
        MainActivity activity = MainActivityTest.checked();
        activity.findViewById(R.id.btn_install).performClick();
        // Phonesky's bytes change after the list was read, so its downloaded file no longer
        // matches the listed md5.
        changePhoneskyOnceDownloading(activity, R.id.tv_frame_status);
        // Only the three rows other than the Play Store row must reach success; that row shows the
        // download-failure text instead.
        assertEquals("repaired_fail_dl", repairedFlag(activity, R.id.tv_frame_status, R.id.tv_login_status,
                R.id.tv_play_service_status));
        assertEquals("下载失败", status(activity, R.id.tv_playstore_status));
    }

    /**
     * One main-thread task at a time until the first download starts: the list is answered and
     * Phonesky's download has not begun when its bytes change.
     */
    private void changePhoneskyOnceDownloading(Activity activity, int firstRow) throws Exception {
        // Wall-time cap of ten seconds, because the loop may sleep rather than run tasks.
        long end = System.currentTimeMillis() + 10000;
        while (!status(activity, firstRow).equals("下载中") && System.currentTimeMillis() < end) {
            // An idle main looper means background threads have not posted yet, so it sleeps.
            // Otherwise exactly one task runs, and the check between tasks catches the first row
            // turning to the downloading text before later downloads move on.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        backend.put("google/Phonesky.apk", "not what was listed");
    }

    @Test
    public void aShortSdCardEndsOnTheSpaceResult() throws Exception {
        backend.components();
        MainActivity activity = MainActivityTest.checked();
        // Room is set to zero before the click, and the run then ends on the space result.
        Host.room(0);
        activity.findViewById(R.id.btn_install).performClick();
        // Waits only for the first non-installer screen; no status row needs to settle.
        Host.waitFor(() -> play() && !started.isEmpty(), 60000);
        assertEquals("repaired_fail_space", started.get(0).getStringExtra(RepairedActivity.EXTRA_FLAG));
    }

    @Test
    public void anEmptyAnswerOffersTheRetry() throws Exception {
        // backend.components() is not called here. The click then ends on a retry dialog whose
        // message contains 寻找失败, and the install button is enabled again.
        MainActivity activity = MainActivityTest.checked();
        Button button = (Button) activity.findViewById(R.id.btn_install);
        button.performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        TextView message = (TextView) retry.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("寻找失败"));
        assertTrue(button.isEnabled());
    }

    @Test
    public void mobileDataAsksFirst() throws Exception {
        // On a mobile network the click asks for confirmation first. The dialog is read right
        // after the click without waiting, because it shows synchronously.
        Host.network(ConnectivityManager.TYPE_MOBILE);
        MainActivity activity = MainActivityTest.checked();
        Button button = (Button) activity.findViewById(R.id.btn_install);
        button.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) confirm.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.dialog_message_confirm_download), message.getText().toString());
        // Declining sets the button text back to the too_download string.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(app.getString(R.string.too_download), button.getText().toString());
    }

    /**
     * Starts MatchActivity through its own launchActivity from a plain activity, then builds the
     * screen from the captured intent so its extras are the real ones. It waits up to 20 s for the
     * install button to show before callers click it.
     */
    private MatchActivity matchChecked() throws Exception {
        backend.components();
        MatchActivity.launchActivity(Robolectric.setupActivity(Activity.class));
        MatchActivity activity = Robolectric.buildActivity(MatchActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Button button = (Button) activity.findViewById(R.id.btn_install);
        Host.waitFor(() -> button.isShown(), 20000);
        return activity;
    }

    @Test
    public void matchRetriesTheDownloadWhoseMd5Failed() throws Exception {
        MatchActivity activity = matchChecked();
        Button button = (Button) activity.findViewById(R.id.btn_install);
        button.performClick();
        // tv_ser_frame is the Match screen's first row, so the bytes change once that row shows
        // the downloading text.
        changePhoneskyOnceDownloading(activity, R.id.tv_ser_frame);
        Host.waitFor(() -> play() && button.isEnabled(), 60000);
        // After the md5 failure, the button is enabled again with the retry label.
        assertEquals("点击重试", button.getText().toString());
        // These bytes replace the changed ones, and the test then expects the retry to succeed.
        backend.put("google/Phonesky.apk", "Phonesky");
        button.performClick();
        TextView bottom = (TextView) activity.findViewById(R.id.tv_match_bottom);
        // The bottom text only appears when the repair has ended, so the Play Store row is checked
        // after it.
        Host.waitFor(() -> play() && bottom.getText().toString().startsWith("仍然无法使用"), 60000);
        assertEquals("安装成功", status(activity, R.id.tv_play_apk));
    }

    @Test
    public void matchRetryWaitsForEveryComponent() throws Exception {
        MatchActivity activity = matchChecked();
        Button button = (Button) activity.findViewById(R.id.btn_install);
        // Phonesky is served as 8192 bytes and the room is cut to 1. The first run then ends on
        // retry, with the other three rows installed.
        backend.put("google/Phonesky.apk", new byte[8192]);
        Host.room(1);
        button.performClick();
        int[] others = {R.id.tv_ser_frame, R.id.tv_login, R.id.tv_play_service};
        Host.waitFor(() -> play() && button.isEnabled() && installed(activity, others), 60000);
        assertEquals("点击重试", button.getText().toString());
        // Room is raised for the retry, and Phonesky's hand-off is held back so the screen can be
        // seen waiting for it.
        Host.room(100000);
        heldBack = "Phonesky";
        installs = 0;
        button.performClick();
        // Four installer hand-offs, Phonesky's among them, which play() counts but does not
        // install.
        Host.waitFor(() -> play() && installs == 4, 60000);
        Host.waitFor(() -> play() && installed(activity, others), 60000);
        TextView bottom = (TextView) activity.findViewById(R.id.tv_match_bottom);
        // With Phonesky's package still absent, the bottom link stays hidden even though the other
        // rows succeeded.
        assertFalse("Phonesky is not installed yet", bottom.isShown());
        // Installing the Play Store package by hand is what lets the screen reach its end text.
        MainActivityTest.install(app, "com.android.vending");
        Host.waitFor(() -> bottom.getText().toString().startsWith("仍然无法使用"), 60000);
        assertEquals("安装成功", status(activity, R.id.tv_play_apk));
    }

    @Test
    public void matchRepairsAndOffersTheReport() throws Exception {
        MatchActivity activity = matchChecked();
        Button button = (Button) activity.findViewById(R.id.btn_install);
        button.performClick();
        TextView bottom = (TextView) activity.findViewById(R.id.tv_match_bottom);
        // A successful Match repair shows the report link.
        Host.waitFor(() -> play() && bottom.isShown(), 60000);
        assertEquals("仍然无法使用?上报机型,帮助我们进行适配", bottom.getText().toString());
        bottom.performClick();
        // Lets butterknife's click debouncing enable clicks again for the tests after this one.
        shadowOf(Looper.getMainLooper()).idle();
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), feedback.getComponent().getClassName());
        // The report screen receives the repair flag under fail_match_info.
        assertEquals("repaired_success", feedback.getStringExtra("fail_match_info"));
    }
}
