/*
 * Drives the feedback screen from launch to upload and checks what reaches FeedbackAPI. It builds
 * four app infos and marks only the first as installed, with version code 23. It launches through
 * FeedBackActivity.launchActivity from a plain activity and builds the screen from the captured
 * intent. After checking the install labels, it picks a login answer and a VPN answer and presses
 * upload. It then reads back the extra-info JSON and the UI settings handed to FeedbackAPI, and
 * expects the screen to finish.
 */
package com.mirofen.googleinstall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.model.ApkInfoGson;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    @Test
    public void choicesAndInstallStatesReachTheFeedbackSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ApkInfoGson.AppInfoBean> apks = new ArrayList<>();
        for (String name : new String[] {"com.google.android.gsf", "com.google.android.gsf.login",
                "com.google.android.gms", "com.android.vending"}) {
            apks.add(new ApkInfoGson.AppInfoBean.Builder(name).fileName(name).build());
        }
        apks.get(0).installed = true;
        apks.get(0).versionCode = 23;
        // Under Robolectric the started activity is only recorded, so the intent is taken back
        // with getNextStartedActivity and the screen is built from it explicitly.
        FeedBackActivity.launchActivity(Robolectric.setupActivity(Activity.class), apks, "repaired_fail_dl");
        Intent intent = shadowOf(app).getNextStartedActivity();
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();

        assertEquals("已安装", ((TextView) activity.findViewById(R.id.tv_frame_install)).getText().toString());
        assertEquals("未安装", ((TextView) activity.findViewById(R.id.tv_gapk_install)).getText().toString());

        ((Spinner) activity.findViewById(R.id.spinner_login)).setSelection(2);
        RadioGroup vpn = (RadioGroup) activity.findViewById(R.id.rg_feedback_vpn);
        RadioButton first = (RadioButton) vpn.getChildAt(0);
        first.setChecked(true);
        // Runs pending main-thread work so the spinner and radio listeners have fired before
        // upload.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_feedback_show_upload).performClick();

        JSONObject json = FeedbackAPI.getAppExtInfo();
        String[] errors = activity.getResources().getStringArray(R.array.feedback_error_values);
        // Spinner index 2 maps to the third entry of feedback_error_values. The install value
        // holds one true/false entry per app info, each followed by an underscore. "0 Ver" carries
        // the first app info's version code.
        assertEquals(errors[2], json.getString("loginservice"));
        assertEquals(first.getText().toString(), json.getString("isVpn"));
        assertEquals("repaired_fail_dl", json.getString("fail_match"));
        assertEquals("false_false_false_true_", json.getString("install"));
        assertEquals(23, json.getInt("0 Ver"));
        assertEquals("#1c85fc", FeedbackAPI.getUICustomInfo().get("themeColor"));
        assertTrue(activity.isFinishing());
    }
}
