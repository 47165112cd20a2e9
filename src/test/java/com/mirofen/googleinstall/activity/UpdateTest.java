/*
 * Tests the self-update path against a Backend serving a version file and update.apk.
 * CheckUpdateService and MainActivity's menu read the version, and UpdateActivity downloads the
 * apk and hands it to the installer. nextUpdateScreen() polls for the next started activity,
 * because these screens open only after background work.
 */
package com.mirofen.googleinstall.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.mirofen.googleinstall.Backend;
import com.mirofen.googleinstall.Host;
import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.model.UpdateData;
import com.mirofen.googleinstall.service.CheckUpdateService;
import com.mirofen.googleinstall.utils.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Served as self/update.apk; the forced-update test compares the saved file with these bytes.
     */
    private static final byte[] UPDATE = "the new version".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.ready();
        backend = new Backend();
        backend.put("self/update.apk", UPDATE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private Intent nextUpdateScreen() throws Exception {
        // One-element array lets the lambda store what it polled; null comes back if nothing
        // starts within ten seconds.
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    @Test
    public void theServiceOpensTheUpdateForANewerVersion() throws Exception {
        // versionCode 2 makes the service open UpdateActivity, with the parsed bean in a bundle
        // under data_bean.
        backend.put("self/version.properties", "versionCode=2\nupdateMsg=新版本\nisForce=0\n");
        // Calling create and then startCommand runs the service's check in the order the system
        // would.
        Robolectric.buildService(CheckUpdateService.class).create().startCommand(0, 1);
        Intent update = nextUpdateScreen();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        UpdateData.DataBean bean = (UpdateData.DataBean) update.getBundleExtra("bundle").getSerializable("data_bean");
        assertEquals(2, bean.getVersionCode());
    }

    @Test
    public void theMenuSaysWhenTheVersionIsTheLatest() throws Exception {
        // With versionCode 1, the menu check shows the latest-version toast instead of an update
        // screen.
        backend.put("self/version.properties", "versionCode=1\nupdateMsg=\nisForce=0\n");
        MainActivity activity = MainActivityTest.checked();
        shadowOf(activity).clickMenuItem(R.id.action_checkupdate);
        String latest = app.getString(R.string.toast_is_new_version);
        // The result of waitFor is ignored; on timeout, the assert below fails instead.
        Host.waitFor(() -> latest.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(latest, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aForcedUpdateDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        // isForce 1 marks the update as forced, and the screen then hides its cancel button.
        UpdateData.DataBean bean = new Gson().fromJson("{\"versionCode\":2,\"isForce\":1,\"updateMsg\":\"新版本\","
                + "\"downloadUrl\":\"http://www.appserver.example:8080/files/self/update.apk\"}", UpdateData.DataBean.class);
        UpdateActivity.launchActivity(app, bean);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_update_cancel).getVisibility());
        activity.findViewById(R.id.tv_update_update).performClick();
        // A ProgressDialog shows while the apk downloads.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 10000);
        Intent install = nextUpdateScreen();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The apk is saved under the download path, named after the app_name string. Its bytes
        // equal UPDATE, so the Backend served the download.
        File apk = new File(FileUtils.getDownloadPath(app.getString(R.string.app_name) + ".apk"));
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(UPDATE, Files.readAllBytes(apk.toPath()));
        // The progress dialog is closed once the installer has been started.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
