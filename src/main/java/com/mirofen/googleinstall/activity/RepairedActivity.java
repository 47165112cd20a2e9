/*
 * Shows the outcome of a check or repair and offers follow-up actions. Callers start it through
 * launchActivity, which puts a flag string and the list of app infos into the intent. onCreate
 * unpacks both before building the views, because the message text and the reboot button's
 * visibility depend on them. The flag picks one message string. onClick handles a tap on any of
 * the eight buttons by comparing the clicked view with the stored button fields. The toolbar's up
 * arrow closes the screen through BaseActivity.
 */
package com.mirofen.googleinstall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.model.ApkInfoGson;
import com.mirofen.googleinstall.utils.CommonUtils;
import com.mirofen.googleinstall.utils.GrowingUtil;

import java.util.ArrayList;

/**
 * 检测/修复结果画面：显示结果，并提供重新检测、适配、反馈、重启和工具入口
 */
public class RepairedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent keys shared by launchActivity and handleIntent. The app-info list travels inside a
     * nested Bundle under EXTRA_BUNDLE and is stored in that Bundle under EXTRA_APK_INFO.
     */
    public static final String EXTRA_FLAG = "flag";
    public static final String EXTRA_BUNDLE = "bundle";
    public static final String EXTRA_APK_INFO = "apk_info";

    /**
     * Set once in handleIntent. Read by initView, isSystemInstall and onClick, which hands
     * apkInfos on to the feedback screen.
     */
    private String flag;
    private ArrayList<ApkInfoGson.AppInfoBean> apkInfos;

    /**
     * Kept as fields so that onClick can tell the buttons apart by identity.
     */
    private Button btnReboot;
    private Button btnRecheck;
    private Button btnMatch;
    private Button btnFeedback;
    private Button btnToolsRoot;
    private Button btnToolsGame;
    private Button btnToolsVpn;
    private Button btnToolsGoogle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repaired);
        GrowingUtil.setPageName(this, "repaired");
        // handleIntent must run before initView, which reads flag and apkInfos.
        handleIntent();
        initToolbar();
        initView();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        flag = intent.getStringExtra(EXTRA_FLAG);
        // Unpacks the list that launchActivity wrapped in its own Bundle; the cast matches the
        // ArrayList stored there.
        apkInfos = (ArrayList<ApkInfoGson.AppInfoBean>) intent.getBundleExtra(EXTRA_BUNDLE).getSerializable(EXTRA_APK_INFO);
    }

    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is cleared so the toolbar shows only the back chevron. A tap on it reaches
        // BaseActivity, which finishes the screen.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_chevron_left_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initView() {
        TextView tvMessage = (TextView) findViewById(R.id.tv_repaired_message);
        tvMessage.setText(getMessage(flag));

        btnReboot = (Button) findViewById(R.id.btn_repaired_reboot);
        btnRecheck = (Button) findViewById(R.id.btn_repaired_recheck);
        btnMatch = (Button) findViewById(R.id.btn_repaired_match);
        btnFeedback = (Button) findViewById(R.id.btn_repaired_feedback);
        btnToolsRoot = (Button) findViewById(R.id.btn_tools_root);
        btnToolsGame = (Button) findViewById(R.id.btn_tools_game);
        btnToolsVpn = (Button) findViewById(R.id.btn_tools_vpn);
        btnToolsGoogle = (Button) findViewById(R.id.btn_tools_google);

        // 系统级安装成功后需要重启
        btnReboot.setVisibility("repaired_success".equals(flag) && isSystemInstall() ? View.VISIBLE : View.GONE);

        btnReboot.setOnClickListener(this);
        btnRecheck.setOnClickListener(this);
        btnMatch.setOnClickListener(this);
        btnFeedback.setOnClickListener(this);
        btnToolsRoot.setOnClickListener(this);
        btnToolsGame.setOnClickListener(this);
        btnToolsVpn.setOnClickListener(this);
        btnToolsGoogle.setOnClickListener(this);
    }

    /**
     * True only if every app info is marked as a system app; the loop returns false at the first
     * one that isn't. An empty list yields true.
     */
    private boolean isSystemInstall() {
        for (ApkInfoGson.AppInfoBean apkInfo : apkInfos) {
            if (!apkInfo.systemApp) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the flag to a message string resource. For example, "repaired_fail_space" gives
     * R.string.repaired_fail_space, and any flag not listed falls through to
     * R.string.repaired_fail_other.
     */
    private int getMessage(String flag) {
        switch (flag) {
            case "checked_success":
                return R.string.repaired_checked_success;
            case "repaired_success":
                return R.string.repaired_success;
            case "repaired_fail_dl":
                return R.string.repaired_fail_dl;
            case "repaired_fail_space":
                return R.string.repaired_fail_space;
            case "repaired_fail_root":
                return R.string.repaired_fail_root;
            case "repaired_fail_click":
                return R.string.repaired_fail_click;
            case "repaired_fail_low_sdk":
                return R.string.repaired_fail_low_sdk;
            default:
                return R.string.repaired_fail_other;
        }
    }

    @Override
    public void onClick(View v) {
        // Recheck starts the main check screen again and finishes this one so it doesn't stay
        // underneath. Each of the four tool buttons opens ToolsActivty with its own title string.
        if (v == btnReboot) {
            CommonUtils.showRebootDialog(this);
        } else if (v == btnRecheck) {
            MainActivity.launchActivity(this);
            finish();
        } else if (v == btnMatch) {
            MatchActivity.launchActivity(this);
        } else if (v == btnFeedback) {
            FeedBackActivity.launchActivity(this, apkInfos);
        } else if (v == btnToolsRoot) {
            ToolsActivty.launchActivity(this, "ROOT工具");
        } else if (v == btnToolsGame) {
            ToolsActivty.launchActivity(this, "游戏辅助工具");
        } else if (v == btnToolsVpn) {
            ToolsActivty.launchActivity(this, "科学上网工具");
        } else if (v == btnToolsGoogle) {
            ToolsActivty.launchActivity(this, "Google全收录");
        }
    }

    /**
     * Puts the list in a separate Bundle as a Serializable before adding that Bundle to the
     * intent, which is the shape handleIntent expects.
     */
    public static void launchActivity(Context context, String flag, ArrayList<ApkInfoGson.AppInfoBean> apkInfos) {
        Intent intent = new Intent();
        intent.setClass(context, RepairedActivity.class);
        intent.putExtra(EXTRA_FLAG, flag);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_APK_INFO, apkInfos);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        context.startActivity(intent);
    }
}
