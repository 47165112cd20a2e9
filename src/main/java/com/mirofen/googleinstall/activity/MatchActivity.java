/*
 * Drives a repair screen that checks three or four packages (three below SDK 19), asks a server
 * for their download details, downloads them one at a time, verifies each by MD5 and installs it.
 * Progress for each package is shown in its own row of icon, spinner and text. onCreate builds the
 * rows and the package list in matching order, then CheckInstalledListener marks every row and
 * queues every package. The install button's tag then chooses between a full repair, retrying the
 * download queue, or rebooting. FindApkListener fills downloadList, DownloadAPKListener removes
 * its head after each verified file and starts the next, and each install runs as a task chain
 * whose listeners count installCount down while showBottomInfo turns each outcome key into button
 * state.
 */
package com.mirofen.googleinstall.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirofen.googleinstall.GoogleConstants;
import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.callback.RebootListener;
import com.mirofen.googleinstall.model.ApkInfoGson;
import com.mirofen.googleinstall.net.JsonParams;
import com.mirofen.googleinstall.task.CheckCopyFinishedTask;
import com.mirofen.googleinstall.task.CheckInstalledTask;
import com.mirofen.googleinstall.task.InstallBeforeCheckTask;
import com.mirofen.googleinstall.task.InstallTask;
import com.mirofen.googleinstall.task.RebootTask;
import com.mirofen.googleinstall.task.TaskExecutor;
import com.mirofen.googleinstall.utils.CommonUtils;
import com.mirofen.googleinstall.utils.FileUtils;
import com.mirofen.googleinstall.utils.GoogleLog;
import com.mirofen.googleinstall.utils.GrowingUtil;
import com.mirofen.googleinstall.utils.MessageDigestUtils;
import com.mirofen.googleinstall.utils.ZipUtils;
import com.mirofen.googleinstall.widget.DrawableCenterTextView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.xiaopan.android.gohttp.DownloadHttpResponseHandler;
import me.xiaopan.android.gohttp.GoHttp;
import me.xiaopan.android.gohttp.HttpHelper;
import me.xiaopan.android.gohttp.HttpRequest;
import me.xiaopan.android.gohttp.HttpRequestFuture;
import me.xiaopan.android.gohttp.JsonHttpResponseHandler;
import me.xiaopan.android.gohttp.MethodType;

import net.lingala.zip4j.exception.ZipException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 适配界面
 */
public class MatchActivity extends BaseActivity {

    public static String TAG = "MatchActivity";

    /**
     * Read once; compared with 19 in initView, buildViewStatus and buildAppInfo so that the hidden
     * row, the status list and the package list stay in step, and with 20 in startRepair.
     */
    private int sdkInt = GoogleConstants.SDK_INT;

    /**
     * Filled by MatchActivity$$ViewBinder through ButterKnife.bind in onCreate, and set back to
     * null by its unbind.
     */
    @Bind(R.id.tv_match_label)
    DrawableCenterTextView tvMatchLabel;

    @Bind(R.id.tv_match_bottom)
    TextView tvMatchBottom;

    /**
     * Found by hand in initView; its tag ("reboot", "retry", "retry_dl" or none) selects what
     * onClick does.
     */
    private Button btnInstall;

    public static ExecutorService exec = Executors.newFixedThreadPool(10);

    /**
     * Built by buildAppInfo in the same order and with the same SDK condition as viewStatuses, so
     * index i here belongs to row i there; it is also handed to the feedback screen.
     */
    private ArrayList<ApkInfoGson.AppInfoBean> preCheckApkInfos;

    /**
     * Filled in CheckInstalledListener; the appName of each entry becomes part of the server
     * request in findApkFiles.
     */
    private ArrayList<ApkInfoGson.AppInfoBean> needDownloadApks;
    /**
     * Reassigned by every findApkFiles and downloadApk call, so only the most recent request can
     * be cancelled by showBottomInfo or onDestroy.
     */
    private HttpRequestFuture httpRequestFuture;

    private MatchActivity activity;
    /**
     * Queue of pending downloads whose head is the file currently downloading; the head is removed
     * only after its MD5 matches, so a failed head is still there for the "retry_dl" path.
     */
    private  ArrayList<DownloadApkInfo> downloadList;

    private TextView tvFrame;
    private TextView tvLogin;
    private TextView tvPlayService;
    private TextView tvPlayApk;
    private TextView tvCheckStatus;
    private AnimationDrawable ivTopFrameDrawable;
    private ImageView ivFrameStatus;
    private ImageView ivLoginStatus;
    private ImageView ivPlayServiceStatus;
    private ImageView ivPlayApkStatus;
    private ProgressBar pcFrame;
    private ProgressBar pcLogin;
    private ProgressBar pcPlayService;
    private ProgressBar pcPlayApk;
    private ViewStatus frameStatus;
    private ViewStatus loginStatus;
    private ViewStatus playServiceStatus;
    private ViewStatus playApkStatus;
    /**
     * Rows in display order; playServiceStatus is added only from SDK 19 on.
     */
    private ArrayList<ViewStatus> viewStatuses;

    /**
     * Codes are grouped by phase, and each ViewStatus setter handles one group; any other value
     * reaches that setter's default branch, e.g. CHECK_ED_DEFAULT (4000) shows the warning icon in
     * setCheckStatus.
     */
    public final int CHECK_ING = 1001;
    public final int CHECK_ED_SUCCESS = 1002;
    public final int CHECK_ED_FAIL = 1003;

    public final int DOWNLOAD_ING = 2001;
    public final int DOWNLOAD_ED_SUCCESS = 2002;
    public final int DOWNLOAD_ED_FAIL = 2003;

    public final int INSTALL_ING = 3001;
    public final int INSTALL_ED_SUCCESS = 3002;
    public final int INSTALL_ED_FAIL = 3003;

    public final int CHECK_ED_DEFAULT = 4000;

    /**
     * Set to needDownloadApks.size() in findApkFiles and decremented once per confirmed install in
     * AfterInstalledListener; when it reaches zero the success state is shown.
     */
    private int installCount;

    /**
     * True only when the device is rooted and root authorization is obtained; copied into every
     * package bean as systemApp, and it decides whether success offers a reboot.
     */
    private boolean isSystem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);
        // Must run before anything reads tvMatchLabel or tvMatchBottom.
        ButterKnife.bind(this);
        activity = this;
        GrowingUtil.setPageName(this, "match_more");
        initToolbar();
        initView();
        downloadList = new ArrayList<>();
        // Needs initView to have run first, because each ViewStatus keeps the views found there;
        // checkGoogleStatus comes after because its listener walks viewStatuses.
        buildViewStatus();
        checkGoogleStatus();
    }


    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24pt);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    private void initView() {
        ImageView ivTopFrame = (ImageView) findViewById(R.id.iv_top_frame);
        // The background must be an AnimationDrawable or this cast throws;
        // CheckInstalledListener.onStarted starts it.
        ivTopFrameDrawable = (AnimationDrawable) ivTopFrame.getBackground();
        tvCheckStatus = (TextView) findViewById(R.id.tv_status);
        ivFrameStatus = (ImageView) findViewById(R.id.iv_ser_frame);
        ivLoginStatus = (ImageView) findViewById(R.id.iv_login);
        ivPlayServiceStatus = (ImageView) findViewById(R.id.iv_play_service);
        ivPlayApkStatus = (ImageView) findViewById(R.id.iv_play_apk);
        pcFrame = (ProgressBar) findViewById(R.id.pc_ser_frame);
        pcLogin = (ProgressBar) findViewById(R.id.pc_login);
        pcPlayService = (ProgressBar) findViewById(R.id.pc_play_service);
        pcPlayApk = (ProgressBar) findViewById(R.id.pc_play_apk);
        tvFrame = (TextView) findViewById(R.id.tv_ser_frame);
        tvLogin = (TextView) findViewById(R.id.tv_login);
        tvPlayService = (TextView) findViewById(R.id.tv_play_service);
        tvPlayApk = (TextView) findViewById(R.id.tv_play_apk);
        // Hides the play-service row on the same SDK condition that leaves it out of
        // buildViewStatus and buildAppInfo.
        if (sdkInt < 19) {
            findViewById(R.id.play_service_item).setVisibility(View.GONE);
        }
        btnInstall = (Button) findViewById(R.id.btn_install);
        // INVISIBLE rather than GONE keeps the layout space; the button is shown once the check
        // finishes.
        btnInstall.setVisibility(View.INVISIBLE);
    }

    /**
     * 检查是否安装谷歌套件
     */
    public void checkGoogleStatus() {
        // Recomputes isSystem and preCheckApkInfos on every call, even when the SD card dialog is
        // shown instead of the check.
        buildAppInfo();
        if (!FileUtils.isExistSDCard()) {
            new AlertDialog.Builder(this, R.style.AppTheme_Info)
                    .setTitle("提示!")
                    .setMessage(R.string.sd_card_tips)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.i_know), null).show();
        } else {
            // Results of the check task arrive in CheckInstalledListener.
            new TaskExecutor(new CheckInstalledListener()).addTask(new CheckInstalledTask(this, preCheckApkInfos)).execute(0);
        }
    }

    /**
     * The order of the adds must match buildAppInfo, since CheckInstalledListener pairs both lists
     * by index.
     */
    private void buildViewStatus() {
        frameStatus = new ViewStatus(ivFrameStatus, pcFrame, tvFrame);
        loginStatus = new ViewStatus(ivLoginStatus, pcLogin, tvLogin);
        playServiceStatus = new ViewStatus(ivPlayServiceStatus, pcPlayService, tvPlayService);
        playApkStatus = new ViewStatus(ivPlayApkStatus, pcPlayApk, tvPlayApk);
        viewStatuses = new ArrayList<>();
        viewStatuses.add(frameStatus);
        viewStatuses.add(loginStatus);
        if (sdkInt >= 19) {
            viewStatuses.add(playServiceStatus);
        }
        viewStatuses.add(playApkStatus);
    }

    private void buildAppInfo() {
        // Because of short-circuit evaluation, root authorization is requested only when isRoot
        // returns true.
        isSystem = CommonUtils.isRoot() && CommonUtils.getRootAhth();
        preCheckApkInfos = new ArrayList<>();
        // Each fileName given here is the appName value that downloadApk switches on to find the
        // row.
        ApkInfoGson.AppInfoBean serviceFrameworkApkFile = new ApkInfoGson.AppInfoBean.Builder("com.google.android.gsf")
                .fileName("GoogleServicesFramework")
                .systemApp(isSystem)
                .build();
        preCheckApkInfos.add(serviceFrameworkApkFile);
        ApkInfoGson.AppInfoBean loginServiceApkFile = new ApkInfoGson.AppInfoBean.Builder("com.google.android.gsf.login")
                .fileName("GoogleLoginService")
                .systemApp(isSystem)
                .build();
        preCheckApkInfos.add(loginServiceApkFile);
        if (sdkInt >= 19) {
            ApkInfoGson.AppInfoBean preBuiltGmsCoreFile = new ApkInfoGson.AppInfoBean.Builder("com.google.android.gms")
                    .fileName("PrebuiltGmsCore")
                    .systemApp(isSystem)
                    .build();
            preCheckApkInfos.add(preBuiltGmsCoreFile);
        }
        ApkInfoGson.AppInfoBean playStoreApkFile = new ApkInfoGson.AppInfoBean.Builder("com.android.vending")
                .fileName("Phonesky")
                .systemApp(isSystem)
                .build();
        preCheckApkInfos.add(playStoreApkFile);
    }

    /**
     * Runs its checks before contacting the server; e.g. rooted on SDK 23 shows a toast and
     * continues, while unrooted on SDK 19 shows low_sdk_root and returns, which through
     * showBottomInfo's default branch re-enables the button with tag "retry".
     */
    private void startRepair() {
        // The "root" directory under the download path is where unZipPrebuilt extracts to; repair
        // does not start without it.
        if (!new File(FileUtils.getDownloadPath("root")).exists()) {
            CommonUtils.showToast(activity, getString(R.string.repair_fail_no_root_dir));
        } else {
            if (CommonUtils.isRoot()) {
                if (sdkInt > 20) {
                    CommonUtils.showToast(activity, "ROOT安装更加稳定,失败后可以授权之后重试");
                }
            } else {
                if (sdkInt <= 20) {
                    showBottomInfo("low_sdk_root");
                    CommonUtils.showToast(activity, getString(R.string.require_root_authority));
                    return;
                }
            }
            // Wi-Fi proceeds directly, mobile data asks first, and no connection shows net_wrong.
            if (CommonUtils.isOnline(activity)) {
                if (CommonUtils.isWifiConnected(activity)) {
                    findApkFiles();
                } else {
                    new AlertDialog.Builder(activity, R.style.AppTheme_Info)
                            .setTitle("提示!")
                            .setMessage(R.string.use_gprs_tips)
                            .setPositiveButton(R.string.use_gprs_continue, new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    findApkFiles();
                                }
                            }).setNegativeButton(R.string.use_gprs_back, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            dialog.dismiss();
                            // Declining restores the button that onClick disabled and relabelled
                            // before calling startRepair.
                            btnInstall.setEnabled(true);
                            btnInstall.setText(R.string.repair);
                        }
                    }).setCancelable(false).show();
                }
            } else {
                showBottomInfo("net_wrong");
            }
        }
    }

    /**
     * Resets the queue and the install countdown, then POSTs the package names as JSON in the form
     * field "param"; the reply is parsed into ApkInfoGson and handed to FindApkListener.
     */
    private void findApkFiles() {
        downloadList.clear();
        installCount = needDownloadApks.size();
        ArrayList<String> findApkNames = new ArrayList<>();
        for (ApkInfoGson.AppInfoBean appInfoBean : needDownloadApks) {
            findApkNames.add(appInfoBean.appName);
        }
        String params = JsonParams.getAppDetailParams(activity, findApkNames, CommonUtils.isRoot());
        GoogleLog.w("params", params);
        List<BasicNameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("param", params));
        try {
            httpRequestFuture = GoHttp.with(getBaseContext())
                    .newRequest("http://www.apkserver.example:8080/service/api/google/getGoogleApks", new JsonHttpResponseHandler(ApkInfoGson.class), new FindApkListener())
                    .entity(new UrlEncodedFormEntity(pairs))
                    .method(MethodType.POST).go();
        } catch (UnsupportedEncodingException e) {
            // If the form entity can't be built, no request is sent and httpRequestFuture keeps
            // its previous value.
            e.printStackTrace();
        }
    }

    /**
     * Downloads one queued package into its .gak save file, choosing the row to update from the
     * package's appName.
     */
    private void downloadApk(DownloadApkInfo downloadApkInfo) {
        ApkInfoGson.AppInfoBean appInfoBean = downloadApkInfo.appInfoBean;
        ViewStatus viewStatus = new ViewStatus();
        switch (appInfoBean.appName) {
            case "GoogleServicesFramework":
                viewStatus = frameStatus;
                break;
            case "GoogleLoginService":
                viewStatus = loginStatus;
                break;
            case "PrebuiltGmsCore":
                viewStatus = playServiceStatus;
                break;
            case "Phonesky":
                viewStatus = playApkStatus;
                break;
            default:
                break;
        }
        GoHttp goHttp = GoHttp.with(getBaseContext());
        HttpHelper downloadHelper = new HttpHelper(goHttp, downloadApkInfo.appInfoBean.apkUrl, new DownloadHttpResponseHandler(downloadApkInfo.saveFile), new DownloadAPKListener(downloadApkInfo.appInfoBean, viewStatus));
        // The anonymous progress listener can capture only an effectively final local, and
        // viewStatus is reassigned in the switch above.
        final ViewStatus finalViewStatus = viewStatus;
        downloadHelper.progressListener(new HttpRequest.ProgressListener() {
            @Override
            public void onUpdateProgress(HttpRequest httpRequest, long totalLength, long completedLength) {
                // Worked example: 512 of 2048 bytes gives 0.25 * 100 = 25, shown as " 25%"; the
                // int cast truncates. With totalLength 0, the double division gives NaN (cast to
                // 0) or infinity (cast to Integer.MAX_VALUE).
                int percent = (int) ((double) completedLength / totalLength * 100.0);
                finalViewStatus.tvStatus.setText(" " + percent + "%");
            }
        });
        httpRequestFuture = downloadHelper.go();
    }



    /**
     * Turns an outcome key into the bottom text, button label, enabled state and tag, and stores
     * the key in failMatchInfo for the feedback screen.
     */
    public void showBottomInfo(String failStatus) {
      failMatchInfo = failStatus;
        tvMatchBottom.setVisibility(View.VISIBLE);
        switch (failStatus){
            case "repaired_success":
                // For a system install the button gets tag "reboot"; the break inside the if skips
                // the non-system branch.
                if (isSystem) {
                    btnInstall.setEnabled(true);
                    btnInstall.setTag("reboot");
                    btnInstall.setText("立即重启");
                    tvMatchBottom.setText("重启后即可使用谷歌服务");
                    break;
                }
                // For a non-system install, success hides the button and leaves only the feedback
                // text.
                btnInstall.setVisibility(View.INVISIBLE);
                SpannableString spannableString = new SpannableString("仍然无法使用?上报机型,帮助我们进行适配");
                // Colours the characters from index 7 up to, but not including, 20 of that string
                // in js_blue.
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.js_blue)), 7, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvMatchBottom.setText(spannableString);
                break;
            case "repaired_fail_dl":
                // Cancels any running request; tag "retry_dl" keeps downloadList, so a retry
                // resumes at the queue head without asking the server again.
                if(httpRequestFuture!=null&&!httpRequestFuture.isFinished()){
                    httpRequestFuture.cancel(true);
                }
                btnInstall.setEnabled(true);
                btnInstall.setText("点击重试");
                btnInstall.setTag("retry_dl");
                tvMatchBottom.setTextColor(getResources().getColor(R.color.js_blue));
                tvMatchBottom.setText("上报机型,帮助我们进行适配");

                break;
            // Covers every other key used in this file, e.g. net_wrong, low_sdk_root,
            // repaired_fail_root, repaired_fail_space, repaired_fail_click and
            // repaired_fail_other; tag "retry" makes the next click run startRepair from the
            // server lookup.
            default:
                if(httpRequestFuture!=null&&!httpRequestFuture.isFinished()){
                    httpRequestFuture.cancel(true);
                }
                btnInstall.setEnabled(true);
                btnInstall.setText("点击重试");
                btnInstall.setTag("retry");
                tvMatchBottom.setTextColor(getResources().getColor(R.color.js_blue));
                tvMatchBottom.setText("上报机型,帮助我们进行适配");
                break;
        }
    }

    /**
     * One row on the screen; each setter decides which of the icon, spinner and text is visible
     * and what the text says.
     */
    class ViewStatus {
        private ProgressBar progress;
        private ImageView ivStatus;
        public TextView tvStatus;

        public ViewStatus(ImageView ivStatus, ProgressBar progress, TextView textView) {
            this.ivStatus = ivStatus;
            this.progress = progress;
            this.tvStatus = textView;
        }

        /**
         * Leaves all three views null; downloadApk uses it only as a starting value before its
         * switch replaces it.
         */
        public ViewStatus() {
        }

        public void setCheckStatus(int status) {
            switch (status) {
                case CHECK_ING:
                    ivStatus.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    break;
                case CHECK_ED_SUCCESS:
                    ivStatus.setImageResource(R.drawable.complele_icon);
                    ivStatus.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    break;
                case CHECK_ED_FAIL:
                    ivStatus.setImageResource(R.drawable.failed_icon);
                    ivStatus.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    break;
                default:
                    ivStatus.setImageResource(R.drawable.ic_warning);
                    ivStatus.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        /**
         * While downloading, the text view also receives the percentage written by downloadApk's
         * progress listener.
         */
        public void setDownloadStatus(int status) {
            switch (status) {
                case DOWNLOAD_ING:
                    ivStatus.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("下载中");
                    break;
                case DOWNLOAD_ED_SUCCESS:
                    ivStatus.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("安装中");
                    break;
                case DOWNLOAD_ED_FAIL:
                    ivStatus.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("下载失败");
                    break;
                default:
                    // A status outside the download group shows the failed icon.
                    ivStatus.setImageResource(R.drawable.failed_icon);
                    ivStatus.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        public void setInstallStatus(int status) {
            switch (status) {
                case INSTALL_ING:
                    ivStatus.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("安装中");
                    break;
                case INSTALL_ED_SUCCESS:
                    ivStatus.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("安装成功");
                    break;
                case INSTALL_ED_FAIL:
                    ivStatus.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("安装失败");
                    break;
                // Any status outside the install group shows the same text as INSTALL_ING.
                default:
                    ivStatus.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("安装中");
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels only a request that is still running, and only the one httpRequestFuture last
        // held.
        if(httpRequestFuture!=null&&!httpRequestFuture.isFinished()){
            httpRequestFuture.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Receives the outcome of CheckInstalledTask.
     */
    class CheckInstalledListener implements TaskExecutor.ExecutorListener {

        @Override
        public void onStarted() {
            // Starts the top animation and puts every row into the spinner state.
            ivTopFrameDrawable.start();
            for (ViewStatus status : viewStatuses) {
                status.setCheckStatus(CHECK_ING);
            }
        }

        @Override
        public void onFinished(Throwable throwable) {
            // Only a null throwable updates the screen.
            if (throwable == null) {
                // Touches views, so it goes through runOnUiThread, which runs at once on the main
                // thread and posts otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every pre-check package is queued, and every row gets CHECK_ED_DEFAULT,
                        // the warning icon; viewStatuses.get(i) matches because both lists share
                        // order and size.
                        needDownloadApks = new ArrayList<>();
                        for (int i = 0; i < preCheckApkInfos.size(); i++) {
                            viewStatuses.get(i).setCheckStatus(CHECK_ED_DEFAULT);
                            needDownloadApks.add(preCheckApkInfos.get(i));
                            installCount++;
                        }
                        tvMatchLabel.setVisibility(View.VISIBLE);
                        tvCheckStatus.setText("已为您找到适配方案!");
                        btnInstall.setVisibility(View.VISIBLE);
                        btnInstall.setText(R.string.repair);
                    }
                });

            }

        }
    }

    private class FindApkListener implements HttpRequest.Listener<ApkInfoGson> {

        /**
         * Built once per listener, i.e. once per findApkFiles call; the isShowing checks below
         * keep it from being shown twice at once.
         */
        private AlertDialog requestFailDialog = new AlertDialog.Builder(activity, R.style.AppTheme_Info)
                .setMessage("对不起！寻找失败，你可以选择“重试”重新寻找")
                .setTitle("寻找失败")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // Posts findApkFiles to the looper of the thread running the click, so it
                        // runs after the dialog callback returns.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                findApkFiles();
                            }
                        });
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // Cancelling restores the button so the user can start the repair
                            // again.
                            btnInstall.setEnabled(true);
                            btnInstall.setText(R.string.repair);
                    }
                }).create();

        @Override
        public void onStarted(HttpRequest httpRequest) {

        }

        @Override
        public void onCompleted(HttpRequest httpRequest, HttpResponse httpResponse, ApkInfoGson apkGson, boolean isCache, boolean isContinueCallback) {
            if (apkGson != null) {
                // Unchecked cast; getData must return an ArrayList or this throws
                // ClassCastException.
                ArrayList<ApkInfoGson.AppInfoBean> datas = (ArrayList<ApkInfoGson.AppInfoBean>) apkGson.getData();
                if (datas != null && datas.size() > 0) {
                    for (ApkInfoGson.AppInfoBean appInfoBean : datas) {
                        // Server beans get the local isSystem value and installed set to false
                        // before anything is downloaded.
                        appInfoBean.systemApp = isSystem;
                        appInfoBean.installed = false;
                        String gpkName = appInfoBean.appName + ".gak";
                        File saveFile = new File(FileUtils.getDownloadPath(gpkName));
                        // A leftover .gak from an earlier run is deleted so the download starts
                        // from an empty file.
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                        DownloadApkInfo downloadApkInfo = new DownloadApkInfo(appInfoBean, saveFile);
                        downloadList.add(downloadApkInfo);
                    }
                    // Only the head is started here; DownloadAPKListener starts each next entry
                    // after a verified file.
                    downloadApk(downloadList.get(0));
                } else {
                    if(!requestFailDialog.isShowing()){
                        requestFailDialog.show();
                    }
                    btnInstall.setEnabled(true);
                    btnInstall.setText(R.string.repair);
                }
            } else {
                // A null parsed body is treated as a failure with a null Failure.
                onFailed(httpRequest, httpResponse, null, isCache, isContinueCallback);
            }
        }

        @Override
        public void onFailed(HttpRequest httpRequest, HttpResponse httpResponse, HttpRequest.Failure failure, boolean isCache, boolean isContinueCallback) {
            if(!requestFailDialog.isShowing()){
                requestFailDialog.show();
            }
            // net_wrong goes to showBottomInfo's default branch, which cancels the request and
            // re-enables the button with tag "retry".
            showBottomInfo("net_wrong");
        }

        @Override
        public void onCanceled(HttpRequest httpRequest) {

        }
    }

    /**
     * One listener per downloaded file, tied to the bean and row chosen in downloadApk.
     */
    private class DownloadAPKListener implements HttpRequest.Listener<File> {
        private ApkInfoGson.AppInfoBean appInfoBean;
        ViewStatus viewStatus;


        public DownloadAPKListener(ApkInfoGson.AppInfoBean appInfoBean, ViewStatus viewStatus) {
            this.appInfoBean = appInfoBean;
            this.viewStatus = viewStatus;
        }

        @Override
        public void onStarted(HttpRequest httpRequest) {
            viewStatus.setDownloadStatus(DOWNLOAD_ING);
        }

        @Override
        public void onCompleted(HttpRequest httpRequest, HttpResponse httpResponse, File file, boolean isCache, boolean isContinueCallback) {
            String md5 = null;
            File oldFile = new File(file.getPath());
            GoogleLog.d(TAG, "下载完成------" + appInfoBean.appName);
            File newFile;
            // Chooses the final name from the URL suffix, e.g. appName PrebuiltGmsCore with an
            // apkUrl ending in ".zip" becomes PrebuiltGmsCore.zip, which is then extracted below.
            if (appInfoBean.apkUrl.endsWith(".zip")) {
                newFile = new File(FileUtils.getDownloadPath(appInfoBean.appName + ".zip"));
            } else {
                newFile = new File(FileUtils.getDownloadPath(appInfoBean.appName + ".apk"));
            }
            // The MD5 is computed only if the rename succeeds; otherwise md5 stays null and the
            // comparison below fails.
            if (oldFile.renameTo(newFile)) {
                md5 = MessageDigestUtils.getFileMD5(newFile);
                GoogleLog.d(TAG, "重命名成功");
            }
            // Compared ignoring case, so upper- and lower-case hex digests of the same bytes
            // match.
            if (md5 != null && md5.equalsIgnoreCase(appInfoBean.md5)) {
                viewStatus.setDownloadStatus(DOWNLOAD_ED_SUCCESS);
                // Only this archive is extracted, into the "root" directory that startRepair
                // checks for.
                if (newFile.getName().equals("PrebuiltGmsCore.zip")) {
                    unZipPrebuilt(newFile);
                }
                appInfoBean.size = newFile.length();
                appInfoBean.savePath = newFile.getPath();
                // The pre-install check and the install run one after the other on
                // AsyncTask.THREAD_POOL_EXECUTOR, so the next download below starts without
                // waiting for this install.
                new TaskExecutor(new InstallListener(appInfoBean, viewStatus)).addTask(new InstallBeforeCheckTask(activity, appInfoBean))
                        .addTask(new InstallTask(activity, appInfoBean))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // On a mismatch the renamed file is deleted and the queue head stays, so
                // "retry_dl" downloads the same package again.
                newFile.delete();
                onFailed(httpRequest, httpResponse, new HttpRequest.Failure(new Exception("MD5验证失败")), isCache, isContinueCallback);
                return;
            }
            // The size check keeps remove(0) from throwing on an empty list; after removal, any
            // remaining entry is downloaded next.
            if(downloadList.size()>0){
                downloadList.remove(0);
            }
            if(downloadList.size()>0){
                downloadApk(downloadList.get(0));
            }
        }

        @Override
        public void onFailed(HttpRequest httpRequest, HttpResponse httpResponse, HttpRequest.Failure failure, boolean isCache, boolean isContinueCallback) {
            // repaired_fail_dl then cancels the request and offers the "retry_dl" button.
            viewStatus.setDownloadStatus(DOWNLOAD_ED_FAIL);
            showBottomInfo("repaired_fail_dl");
        }

        @Override
        public void onCanceled(HttpRequest httpRequest) {
            // Reached when showBottomInfo or onDestroy cancels this request; the row shows the
            // download-failed text.
            viewStatus.setDownloadStatus(DOWNLOAD_ED_FAIL);
        }
    }

    public void unZipPrebuilt(File zipFile) {
        try {
            // Extracts into the download "root" directory, with progress messages delivered to
            // UnZipHandler on the main thread; a ZipException is only printed.
            ZipUtils.unZip(zipFile, FileUtils.getDownloadPath("root"), new UnZipHandler(Looper
                    .getMainLooper()), false, "");
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs extraction progress: what 10001 carries a PERCENT int and what 10003 an ERROR
     * string in the message's data bundle.
     */
    class UnZipHandler extends Handler {

        public UnZipHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    GoogleLog.d(TAG, "开始解压...");
                    break;
                case 10001:
                    int percent = msg.getData().getInt("PERCENT");
                    GoogleLog.d(TAG, percent + "%");
                    break;
                case 10002:
                    GoogleLog.d(TAG, "解压完成");
                    break;
                case 10003:
                    String error = msg.getData().getString("ERROR");
                    GoogleLog.d(TAG, "解压失败\n" + error);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pairs a package bean with the temporary .gak file it downloads into.
     */
    class DownloadApkInfo{
        private ApkInfoGson.AppInfoBean appInfoBean;
        private File saveFile;

        public DownloadApkInfo(ApkInfoGson.AppInfoBean appInfoBean, File saveFile) {
            this.appInfoBean = appInfoBean;
            this.saveFile = saveFile;
        }
    }

    /**
     * Receives the result of CheckCopyFinishedTask; success needs both a null throwable and
     * appInfoBean.installed set to true.
     */
    private class AfterInstalledListener implements TaskExecutor.ExecutorListener {
        private ApkInfoGson.AppInfoBean appInfoBean;
        private ViewStatus viewStatus;

        public AfterInstalledListener(ApkInfoGson.AppInfoBean appInfoBean, ViewStatus viewStatus) {
            this.appInfoBean = appInfoBean;
            this.viewStatus = viewStatus;
        }


        @Override
        public void onStarted() {
            viewStatus.setInstallStatus(INSTALL_ING);
        }

        @Override
        public void onFinished(Throwable throwable) {
            if(throwable==null){
                if(appInfoBean.installed){
                    // Countdown example: with three packages, installCount goes 3 → 2 → 1 → 0, and
                    // the third confirmed install shows repaired_success.
                    installCount--;
                    viewStatus.setInstallStatus(INSTALL_ED_SUCCESS);
                    GoogleLog.d(TAG, appInfoBean.appName + "已安装");
                    if(installCount==0){
                        showBottomInfo("repaired_success");
                    }
                }else{
                    viewStatus.setInstallStatus(INSTALL_ED_FAIL);
                    GoogleLog.d(TAG, appInfoBean.appName + "未安装");
                }
            }else{
                // Chooses the outcome by searching the throwable's message text, so getMessage
                // must not be null here.
                if(throwable.getMessage().contains("未点安装")){
                    viewStatus.setInstallStatus(INSTALL_ED_FAIL);
                    GoogleLog.d(TAG, appInfoBean.appName + "未点安装");
                    showBottomInfo("repaired_fail_click");
                }else{
                    if(CommonUtils.isRoot()){
                        viewStatus.setInstallStatus(INSTALL_ED_FAIL);
                        GoogleLog.d(TAG, appInfoBean.appName + "提示ROOT-失败");
                        showBottomInfo("repaired_fail_root");
                    }else{
                        GoogleLog.d(TAG, appInfoBean.appName + "未知原因");
                        viewStatus.setInstallStatus(INSTALL_ED_FAIL);
                        showBottomInfo("repaired_fail_other");
                    }
                }
            }
        }
    }

    /**
     * Receives the result of the pre-install check and install tasks for one package.
     */
    private class InstallListener implements TaskExecutor.ExecutorListener {
        ViewStatus viewStatus;
        ApkInfoGson.AppInfoBean appInfoBean;

        public InstallListener(ApkInfoGson.AppInfoBean appInfoBean, ViewStatus viewStatus) {
            this.viewStatus = viewStatus;
            this.appInfoBean = appInfoBean;
        }

        @Override
        public void onStarted() {
            viewStatus.setInstallStatus(INSTALL_ING);
        }

        @Override
        public void onFinished(Throwable throwable) {
            if (throwable == null) {
                // Waits 2000 ms on a Handler bound to the calling thread's looper, then runs
                // CheckCopyFinishedTask and reports to AfterInstalledListener; new Handler() needs
                // that thread to have a Looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewStatus.setInstallStatus(INSTALL_ING);
                        new TaskExecutor(new AfterInstalledListener(appInfoBean, viewStatus)).addTask(new CheckCopyFinishedTask(appInfoBean)).execute(0);
                    }
                }, 2000);
            } else {
                // A message containing "ROOT" maps to the root failure, the low-space text maps to
                // repaired_fail_space, and anything else depends on isRoot.
                if (throwable.getMessage().contains("ROOT")) {
                    showBottomInfo("repaired_fail_root");
                } else if (throwable.getMessage().contains("剩余空间不足")) {
                    showBottomInfo("repaired_fail_space");
                } else {
                    if (CommonUtils.isRoot()) {
                        showBottomInfo("repaired_fail_root");
                    } else {
                        showBottomInfo("repaired_fail_other");
                    }
                }
            }
        }
    }

    @OnClick({R.id.btn_install,R.id.tv_match_bottom})
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.btn_install:
                // The tag decides: "reboot" runs RebootTask, "retry" runs a full repair,
                // "retry_dl" restarts the queue head, and no tag (first press) runs a full repair
                // without hiding the bottom text.
                if("reboot".equals(btnInstall.getTag())){
                    new TaskExecutor(new RebootListener(activity)).addTask(new RebootTask()).execute(0);
                } else if("retry".equals(btnInstall.getTag())){
                    tvMatchBottom.setVisibility(View.GONE);
                    tvMatchLabel.setVisibility(View.GONE);
                    btnInstall.setText("修复中...");
                    btnInstall.setEnabled(false);
                    startRepair();
                }else if("retry_dl".equals(btnInstall.getTag())){
                    tvMatchBottom.setVisibility(View.GONE);
                    tvMatchLabel.setVisibility(View.GONE);
                    btnInstall.setText("修复中...");
                    btnInstall.setEnabled(false);
                    // Only the queue head is restarted; later entries follow through
                    // DownloadAPKListener as before.
                    if(downloadList!=null&&downloadList.size()>0){
                        downloadApk(downloadList.get(0));
                    }
                }else{
                    tvMatchLabel.setVisibility(View.GONE);
                    btnInstall.setText("修复中...");
                    btnInstall.setEnabled(false);
                    startRepair();
                }

                break;
            case R.id.tv_match_bottom:
                // Sends the package list and the last outcome key from showBottomInfo to the
                // feedback screen.
                FeedBackActivity.launchActivity(activity, preCheckApkInfos,failMatchInfo);
                break;
        }
    }
/**
 * Holds the last key passed to showBottomInfo; null until its first call.
 */
private String failMatchInfo;

    /**
     * Starts this screen with an explicit intent and no extras.
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MatchActivity.class);
        context.startActivity(intent);
    }

}
