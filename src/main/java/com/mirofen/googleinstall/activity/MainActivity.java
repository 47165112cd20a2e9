/*
 * Checks whether four service packages are present, shows one row of check, download and install
 * state per package, and drives the repair flow for those that are missing. onCreate builds the
 * rows and the package list, then runs a background presence check whose listener fills
 * needDownloadApks and installCount. The install button posts the missing names to a server,
 * queues the returned entries in downloadList and downloads them one at a time, checking each by
 * MD5 before handing it to an install task chain. Each final outcome opens the result screen with
 * a flag string and finishes this activity. An options menu item runs the reverse uninstall flow.
 */
package com.mirofen.googleinstall.activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.mirofen.googleinstall.task.UninstallTask;
import com.mirofen.googleinstall.utils.CommonUtils;
import com.mirofen.googleinstall.utils.FileUtils;
import com.mirofen.googleinstall.utils.GoogleLog;
import com.mirofen.googleinstall.utils.GrowingUtil;
import com.mirofen.googleinstall.utils.MessageDigestUtils;
import com.mirofen.googleinstall.utils.ZipUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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

public class MainActivity extends BaseActivity implements View.OnClickListener {

    public static String TAG = "MainActivity";
    /**
     * Taken from the top image's background in initView, so that background must be an
     * AnimationDrawable or the cast throws; it is started when the presence check begins.
     */
    private AnimationDrawable ivTopFrameDrawable;
    /**
     * Heading text that is replaced when at least one package is found missing.
     */
    private TextView tvCheckStatus;

    /**
     * Each image, spinner and text triple forms one row and is wrapped in a ViewStatus by
     * buildViewStatus; the same pattern repeats for the next three rows.
     */
    private ImageView ivFrameStatus;
    private ProgressBar pcFrame;
    private TextView tvFrame;

    private ImageView ivLoginStatus;
    private ProgressBar pcLogin;
    private TextView tvLogin;

    private ImageView ivPlayServiceStatus;
    private ProgressBar pcPlayService;
    private TextView tvPlayService;

    private ImageView ivPlayApkStatus;
    private ProgressBar pcPlayApk;
    private TextView tvPlayApk;

    private Button btnInstall;

    /**
     * Rows kept by role so that downloadApk can pick one from the server's appName; the same
     * objects also sit in viewStatuses.
     */
    private ViewStatus frameStatus;
    private ViewStatus loginStatus;
    private ViewStatus playServiceStatus;
    private ViewStatus playApkStatus;

    private MainActivity activity;

    /**
     * Rows in the same order as preCheckApkInfos, so index i in one list matches index i in the
     * other. Both lists skip the core-services entry below SDK 19, which keeps the indices
     * aligned.
     */
    private ArrayList<ViewStatus> viewStatuses;

    /**
     * Read once when the instance is created; it decides whether the core-services package and its
     * row exist, with 19 as the threshold.
     */
    private int sdkInt = GoogleConstants.SDK_INT;

    /**
     * 检查状态
     **/
    public final int CHECK_ING = 1001;
    /**
     * Status codes passed to the ViewStatus setters. Each setter switches only over its own group
     * and sends any other value to its default branch.
     */
    public final int CHECK_ED_SUCCESS = 1002;
    public final int CHECK_ED_FAIL = 1003;

    /**
     * 下载状态
     **/
    public final int DOWNLOAD_ING = 2001;
    public final int DOWNLOAD_ED_SUCCESS = 2002;
    public final int DOWNLOAD_ED_FAIL = 2003;
    /**
     * 安装
     */
    public final int INSTALL_ING = 3001;
    public final int INSTALL_ED_SUCCESS = 3002;
    public final int INSTALL_ED_FAIL = 3003;

    /**
     * Matches no case in any of the three setters, so passing it would take each setter's default
     * branch.
     */
    public final int CHECK_ED_DEFAULT = 4000;

    /**
     * Every package to check, rebuilt by buildAppInfo on each check. The check listener reads each
     * entry's installed flag after the check task runs, and the result screen receives this list.
     */
    private ArrayList<ApkInfoGson.AppInfoBean> preCheckApkInfos;
    /**
     * The entries of preCheckApkInfos that are not installed, in the same order. It stays null
     * until the first check finishes, which the uninstall menu item relies on.
     */
    private ArrayList<ApkInfoGson.AppInfoBean> needDownloadApks;
    /**
     * Download queue: the head entry is the one in flight and is removed only after its file
     * passes the MD5 check.
     */
    private ArrayList<DownloadApkInfo> downloadList;

    /**
     * Handle of the most recent request; each new request overwrites it, and onDestroy cancels it
     * if it is still running.
     */
    private HttpRequestFuture httpRequestFuture;
    /**
     * Packages still waiting for a confirmed install. The check adds one per missing package and
     * each confirmed install subtracts one, so reaching zero opens the success screen. Example:
     * two missing gives 2, then two successes bring it to 0.
     */
    private int installCount = 0;
    /**
     * True only when the device is rooted and root access was granted. It is copied into each
     * entry's systemApp and decides whether a successful uninstall offers a reboot.
     */
    private boolean isSystem = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: initView must find the views before buildViewStatus wraps them,
        // and downloadList and the rows must exist before the check listener indexes them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        GrowingUtil.setPageName(this, "check_start");

        initToolbar();
        initView();

        downloadList = new ArrayList<>();
        buildViewStatus();
        checkGoogleStatus();
    }

    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        mToolbar.setTitle("");
        mToolbar.setLogo(getResources().getDrawable(R.drawable.ic_toolbar_logo));
        setSupportActionBar(mToolbar);
    }

    private void initView() {
        ImageView ivTopFrame = (ImageView) findViewById(R.id.iv_top_frame);
        ivTopFrameDrawable = (AnimationDrawable) ivTopFrame.getBackground();

        tvCheckStatus = (TextView) findViewById(R.id.tv_check_status);

        ivFrameStatus = (ImageView) findViewById(R.id.iv_frame_check);
        ivLoginStatus = (ImageView) findViewById(R.id.iv_login_check);
        ivPlayServiceStatus = (ImageView) findViewById(R.id.iv_play_service_check);
        ivPlayApkStatus = (ImageView) findViewById(R.id.iv_playstore_check);

        pcFrame = (ProgressBar) findViewById(R.id.pc_frame_check);
        pcLogin = (ProgressBar) findViewById(R.id.pc_login_check);
        pcPlayService = (ProgressBar) findViewById(R.id.pc_play_service_check);
        pcPlayApk = (ProgressBar) findViewById(R.id.pc_playstore_check);

        tvFrame = (TextView) findViewById(R.id.tv_frame_status);
        tvLogin = (TextView) findViewById(R.id.tv_login_status);
        tvPlayService = (TextView) findViewById(R.id.tv_play_service_status);
        tvPlayApk = (TextView) findViewById(R.id.tv_playstore_status);
        // Below SDK 19 the core-services row is hidden, which matches its absence from both lists.
        if (sdkInt < 19) {
            findViewById(R.id.ll_play_service).setVisibility(View.GONE);
        }

        btnInstall = (Button) findViewById(R.id.btn_install);
        // Kept invisible until the check finds a missing package; INVISIBLE keeps the layout space
        // reserved.
        btnInstall.setVisibility(View.INVISIBLE);
        btnInstall.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean flag = true;
        switch (id) {
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.action_checkupdate:
                CommonUtils.checkUpdate(this, false);
                break;
            case R.id.action_uninstall:
                // Uninstall is offered only after a check has run and at least one package was
                // found installed, meaning fewer are missing than were checked. Example: four
                // checked and one missing gives sizes 1 and 4, which differ, so uninstall starts;
                // before any check both lists may be null and the toast is shown instead.
                if (needDownloadApks != null && preCheckApkInfos != null &&
                        needDownloadApks.size() != preCheckApkInfos.size()) {
                    startUnistall();
                } else {
                    CommonUtils.showToast(activity, R.string.message_already_uninstall_gao);
                }
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    /**
     * 检查谷歌工具是否安装
     */
    public void checkGoogleStatus() {
        // The package list, and with it the root state, is rebuilt on every call.
        buildAppInfo();

        // Without external storage only a notice is shown and no check runs, so the rows keep
        // their initial state.
        if (!FileUtils.isExistSDCard()) {
            new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                    .setTitle("提示!")
                    .setMessage(R.string.answer_not_sdcard)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.answer_confirm_store), null)
                    .show();
        } else {
            // Runs the presence check in the background; CheckInstalledListener updates the rows
            // and decides the next step.
            new TaskExecutor(new CheckInstalledListener())
                    .addTask(new CheckInstalledTask(this, preCheckApkInfos))
                    .execute(0);
        }
    }

    private void buildViewStatus() {
        // The order in which rows are added must equal the order of entries in buildAppInfo,
        // because results are matched by index.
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

        // Rooted with access granted marks every entry below as a system app; otherwise all are
        // normal installs.
        isSystem = CommonUtils.isRoot() && CommonUtils.getRootAhth();
        preCheckApkInfos = new ArrayList<>();
        // Entries are added in display order: framework, login, core services (only at SDK 19 or
        // higher), then store.
        ApkInfoGson.AppInfoBean serviceFrameworkApkFile = new ApkInfoGson.AppInfoBean.Builder("com.google.android.gsf")
                .fileName("GoogleServicesFramework").systemApp(isSystem).build();
        preCheckApkInfos.add(serviceFrameworkApkFile);

        ApkInfoGson.AppInfoBean loginServiceApkFile = new ApkInfoGson.AppInfoBean.Builder("com.google.android.gsf.login")
                .fileName("GoogleLoginService").systemApp(isSystem).build();
        preCheckApkInfos.add(loginServiceApkFile);

        if (sdkInt >= 19) {
            ApkInfoGson.AppInfoBean preBuiltGmsCoreFile = new ApkInfoGson.AppInfoBean.Builder("com.google.android.gms")
                    .fileName("PrebuiltGmsCore").systemApp(isSystem).build();
            preCheckApkInfos.add(preBuiltGmsCoreFile);
        }

        ApkInfoGson.AppInfoBean playStoreApkFile = new ApkInfoGson.AppInfoBean.Builder("com.android.vending")
                .fileName("Phonesky").systemApp(isSystem).build();
        preCheckApkInfos.add(playStoreApkFile);
    }


    /**
     * 启动修复完成画面
     */
    private void launchRepaired(String flag) {
        // Passes the checked package list and the outcome flag to the result screen and finishes,
        // so every path that calls this ends this activity.
        RepairedActivity.launchActivity(activity, flag, preCheckApkInfos);
        finish();
    }

    /**
     * 开始修复
     */
    private void startRepair() {
        // The 'root' download path is where the core-services archive is unpacked later. If it
        // does not exist, the user is asked to update and nothing starts.
        if (!(new File(FileUtils.getDownloadPath("root")).exists())) {
            CommonUtils.showToast(activity, getString(R.string.toast_please_update));
            return;
        }
        // A rooted device above SDK 20 only gets a hint, and a device that is not rooted at SDK 20
        // or lower fails at once with the low-SDK flag. Every other combination continues to the
        // network step.
        if (CommonUtils.isRoot()) {
            if (sdkInt > 20) {
                CommonUtils.showToast(activity, "ROOT安装更加稳定,失败后可以授权之后重试");
            }
        } else if (sdkInt <= 20) {
            launchRepaired("repaired_fail_low_sdk");
            return;
        }
        // When offline, the flow goes straight to the download-failure screen. On Wi-Fi the search
        // starts at once; on other connections the user is asked to confirm first.
        if (CommonUtils.isOnline(activity)) {
            if (CommonUtils.isWifiConnected(activity)) {
                // The button is disabled while the search runs so a second tap cannot start a
                // parallel run; the cancel choice and the search-failure paths enable it again.
                btnInstall.setText("修复中...");
                btnInstall.setEnabled(false);
                findApkFiles();
            } else {
                new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                        .setTitle(R.string.dialog_title_confirm_download)
                        .setMessage(R.string.dialog_message_confirm_download)
                        .setPositiveButton(R.string.dialog_message_continue_download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                btnInstall.setText("修复中...");
                                btnInstall.setEnabled(false);
                                findApkFiles();
                            }
                        })
                        .setNegativeButton(R.string.dialog_message_cancle_download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.dismiss();
                                btnInstall.setEnabled(true);
                                btnInstall.setText(R.string.too_download);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } else {
            launchRepaired("repaired_fail_dl");
        }
    }

    /**
     * 请求获取谷歌工具的详细下载地址
     */
    private void findApkFiles() {
        // Sends only the missing packages' names, with the root state, as the single form field
        // 'param' in a POST. The JSON reply is parsed into ApkInfoGson and handed to a new
        // FindApkListener.
        ArrayList<String> findApkNames = new ArrayList<>();
        for (ApkInfoGson.AppInfoBean appInfoBean : needDownloadApks) {
            findApkNames.add(appInfoBean.appName);
        }

        String params = JsonParams.getAppDetailParams(activity, findApkNames, CommonUtils.isRoot());
        GoogleLog.w("params", params);
        List<BasicNameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("param", params));
        // Building a UrlEncodedFormEntity declares UnsupportedEncodingException; here it is only
        // printed.
        try {
            httpRequestFuture = GoHttp.with(getBaseContext()).newRequest("http://api.example:8080/store/api/google/getGoogleApks", new JsonHttpResponseHandler(ApkInfoGson.class), new FindApkListener()).entity(new UrlEncodedFormEntity(pairs)).method(MethodType.POST).go();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the server's list of files to download. One retry dialog is built per listener, and
     * isShowing is checked before each show, so repeated failures do not stack dialogs.
     */
    private class FindApkListener implements HttpRequest.Listener<ApkInfoGson> {

        private AlertDialog requestFailDialog;

        public FindApkListener() {
            requestFailDialog = new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                    .setMessage("对不起！寻找失败，你可以选择“重试”重新寻找")
                    .setTitle("寻找失败")
                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry posts findApkFiles to a Handler on the current thread's
                            // looper, which starts a new request with a new listener and a new
                            // dialog.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    findApkFiles();
                                }
                            });

                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_message_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            btnInstall.setEnabled(true);
                            btnInstall.setText(getString(R.string.too_download));
                        }
                    })
                    .create();
        }

        @Override
        public void onStarted(HttpRequest request) {
        }

        @Override
        public void onCompleted(HttpRequest request, HttpResponse response, ApkInfoGson data, boolean cached, boolean completedCallback) {
            // A null parsed body is treated the same as a failed request.
            if (data != null) {
                ArrayList<ApkInfoGson.AppInfoBean> datas = (ArrayList<ApkInfoGson.AppInfoBean>) data.getData();
                if (datas != null && datas.size() > 0) {
                    for (ApkInfoGson.AppInfoBean appInfoBean : datas) {
                        // Server entries take the local root state and start as not installed,
                        // because the install step later decides the flag.
                        appInfoBean.systemApp = isSystem;
                        appInfoBean.installed = false;
                        // Each download first goes to '<appName>.gak'; a file left from an earlier
                        // run is deleted so the download starts from an empty target.
                        String gpkName = appInfoBean.appName + ".gak";
                        File saveFile = new File(FileUtils.getDownloadPath(gpkName));
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }

                        DownloadApkInfo downloadApkInfo = new DownloadApkInfo(appInfoBean, saveFile);
                        downloadList.add(downloadApkInfo);
                    }

                    // Only the head of the queue is started here; DownloadAPKListener starts each
                    // following entry after the one before it passes its MD5 check.
                    downloadApk(downloadList.get(0));
                } else {
                    // An empty or missing list also counts as a failed search.
                    if (!requestFailDialog.isShowing())
                        requestFailDialog.show();
                    btnInstall.setEnabled(true);
                    btnInstall.setText(getString(R.string.too_download));
                }
            } else {
                onFailed(request, response, null, cached, completedCallback);
            }
        }

        @Override
        public void onFailed(HttpRequest request, HttpResponse response, HttpRequest.Failure failure, boolean cached, boolean completedCallback) {
            // The button keeps working after a failure so the user can start the search again.
            if (!requestFailDialog.isShowing())
                requestFailDialog.show();
            btnInstall.setText("点击重试");
            btnInstall.setEnabled(true);
        }

        @Override
        public void onCanceled(HttpRequest request) {
        }
    }

    /**
     * Pairs a server entry with its temporary .gak download target.
     */
    class DownloadApkInfo {
        private ApkInfoGson.AppInfoBean appInfoBean;
        private File saveFile;

        public DownloadApkInfo(ApkInfoGson.AppInfoBean appInfoBean, File saveFile) {
            this.appInfoBean = appInfoBean;
            this.saveFile = saveFile;
        }
    }

    /**
     * Picks the row by appName. A name outside the four known ones keeps the placeholder from the
     * no-argument constructor, whose views are null.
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
            default:
                break;
        }
        GoHttp goHttp = GoHttp.with(getBaseContext());
        HttpHelper downloadHelper = new HttpHelper(goHttp, downloadApkInfo.appInfoBean.apkUrl,
                new DownloadHttpResponseHandler(downloadApkInfo.saveFile), new DownloadAPKListener(downloadApkInfo.appInfoBean, viewStatus));
        // Copied to a final local so the anonymous progress listener can capture it.
        final ViewStatus finalViewStatus = viewStatus;
        downloadHelper.progressListener(new HttpRequest.ProgressListener() {
            @Override
            public void onUpdateProgress(HttpRequest request, long total, long completed) {
                // Dividing as doubles before scaling avoids integer division, which would give 0
                // until the download ends. Example: 512 of 2048 bytes gives 0.25 times 100, so the
                // row shows ' 25%'.
                int percent = (int) ((double) completed / total * 100);
                finalViewStatus.tvStatus.setText(" " + percent + "%");
            }
        });
        // Replaces the previous handle, so onDestroy can cancel only the latest download.
        httpRequestFuture = downloadHelper.go();
    }

    /**
     * Per-file download callback: it checks the file, starts its install and then starts the next
     * queued download.
     */
    private class DownloadAPKListener implements HttpRequest.Listener<File> {
        private ApkInfoGson.AppInfoBean appInfoBean;
        ViewStatus viewStatus;

        public DownloadAPKListener(ApkInfoGson.AppInfoBean appInfoBean, ViewStatus viewStatus) {
            this.appInfoBean = appInfoBean;
            this.viewStatus = viewStatus;
        }

        @Override
        public void onStarted(HttpRequest request) {
            viewStatus.setDownloadStatus(DOWNLOAD_ING);
        }

        @Override
        public void onCompleted(HttpRequest httpRequest, HttpResponse httpResponse, File file, boolean cached, boolean completedCallback) {
            File oldFile = new File(file.getPath());
            String md5 = null;
            GoogleLog.d(TAG, "下载完成------" + appInfoBean.appName);
            File newFile;
            // The final name keeps the URL's kind: a URL ending in '.zip' becomes '<appName>.zip',
            // and anything else becomes '<appName>.apk'.
            if (appInfoBean.apkUrl.endsWith(".zip")) {
                newFile = new File(FileUtils.getDownloadPath(appInfoBean.appName + ".zip"));
            } else {
                newFile = new File(FileUtils.getDownloadPath(appInfoBean.appName + ".apk"));
            }
            // The MD5 is computed only after a successful rename. A failed rename leaves md5 null,
            // so the check below fails and the file is treated as bad.
            if (oldFile.renameTo(newFile)) {
                md5 = MessageDigestUtils.getFileMD5(newFile);
                GoogleLog.d(TAG, "重命名成功");
            }

            // The hex digests are compared case-insensitively against the value from the server.
            if (md5 != null && md5.equalsIgnoreCase(appInfoBean.md5)) {
                viewStatus.setDownloadStatus(DOWNLOAD_ED_SUCCESS);
                // Only the core-services archive is unpacked, into the 'root' download path, and
                // this happens before its install starts.
                if (newFile.getName().equals("PrebuiltGmsCore.zip")) {
                    unZipPrebuilt(newFile);
                }
                // Size and final path are recorded on the bean, which the install tasks receive.
                appInfoBean.size = newFile.length();
                appInfoBean.savePath = newFile.getPath();
                // The pre-install check and then the install run in order on the shared thread
                // pool, so an install can overlap the next download.
                new TaskExecutor(new InstallListener(appInfoBean, viewStatus))
                        .addTask(new InstallBeforeCheckTask(activity, appInfoBean))
                        .addTask(new InstallTask(activity, appInfoBean))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // A file that fails the check is deleted and routed to onFailed, which ends the
                // whole run; the queue is not advanced.
                newFile.delete();
                onFailed(httpRequest, httpResponse, new HttpRequest.Failure(new Exception("MD5验证失败")), cached, completedCallback);
                return;
            }
            // Removes the finished head and starts the next entry, if any; an empty queue ends the
            // download phase.
            if (downloadList.size() > 0) {
                downloadList.remove(0);
            }
            if (downloadList.size() > 0) {
                downloadApk(downloadList.get(0));
            }
        }

        @Override
        public void onFailed(HttpRequest request, HttpResponse response, HttpRequest.Failure failure, boolean cached, boolean completedCallback) {
            viewStatus.setDownloadStatus(DOWNLOAD_ED_FAIL);
            // Any single download failure ends the whole run with the download-failure flag.
            launchRepaired("repaired_fail_dl");
        }

        @Override
        public void onCanceled(HttpRequest request) {
        }
    }

    /**
     * 安装结果回调，成功后检查复制是否完成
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
        public void onFinished(Throwable t) {
            // On success, waits 2000 ms through a Handler on the current thread's looper, then
            // runs the copy-finished check for the same package and row.
            if (t == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewStatus.setInstallStatus(INSTALL_ING);
                        new TaskExecutor(new AfterInstalledListener(appInfoBean, viewStatus))
                                .addTask(new CheckCopyFinishedTask(appInfoBean))
                                .execute(0);

                    }
                }, 2000);
            } else {
                // Failures are routed by message text: text containing 'ROOT' gives the root flag
                // and the insufficient-space text gives the space flag. Any other message gives
                // the root flag on a rooted device and the generic flag otherwise.
                if (t.getMessage().contains("ROOT")) {
                    launchRepaired("repaired_fail_root");
                } else if (t.getMessage().contains("剩余空间不足")) {
                    launchRepaired("repaired_fail_space");
                } else if (CommonUtils.isRoot()) {
                    launchRepaired("repaired_fail_root");
                } else {
                    launchRepaired("repaired_fail_other");
                }

            }
        }
    }

    /**
     * Decides the final state of one package after the copy check has run.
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
        public void onFinished(Throwable t) {
            if (t == null) {
                // Only an entry whose installed flag is set after the check counts toward
                // installCount; a not-installed result only marks the row as failed and does not
                // end the run.
                if (appInfoBean.installed) {
                    installCount--;
                    viewStatus.setInstallStatus(INSTALL_ED_SUCCESS);
                    GoogleLog.d(TAG, appInfoBean.appName + "已安装");
                    // The last confirmed install opens the success screen; earlier ones only
                    // update their rows.
                    if (installCount == 0) {
                        launchRepaired("repaired_success");
                    }
                } else {
                    viewStatus.setInstallStatus(INSTALL_ED_FAIL);
                    GoogleLog.d(TAG, appInfoBean.appName + "未安装");
                }
            } else {
                // A message meaning the user never tapped install gets its own flag. Other errors
                // are split by root state in the same way as InstallListener.
                if (t.getMessage().contains("未点安装")) {
                    viewStatus.setInstallStatus(INSTALL_ED_FAIL);
                    GoogleLog.d(TAG, appInfoBean.appName + "未点安装");
                    launchRepaired("repaired_fail_click");
                } else if (CommonUtils.isRoot()) {
                    viewStatus.setInstallStatus(INSTALL_ED_FAIL);
                    GoogleLog.d(TAG, appInfoBean.appName + "提示ROOT-失败");
                    launchRepaired("repaired_fail_root");
                } else {
                    GoogleLog.d(TAG, appInfoBean.appName + "未知原因");
                    viewStatus.setInstallStatus(INSTALL_ED_FAIL);
                    launchRepaired("repaired_fail_other");
                }
            }
        }
    }

    /**
     * 谷歌工具组件在系统已安装检测
     */
    class CheckInstalledListener implements TaskExecutor.ExecutorListener {
        @Override
        public void onStarted() {
            // The animation starts and every listed row shows its spinner while the check runs.
            ivTopFrameDrawable.start();
            for (ViewStatus status : viewStatuses) {
                status.setCheckStatus(CHECK_ING);
            }
        }

        @Override
        public void onFinished(Throwable t) {
            if (t == null) {
                // Builds the results on the UI thread because the same block updates views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        needDownloadApks = new ArrayList<>();

                        boolean isAllInstall = true;
                        // Index i addresses both preCheckApkInfos and viewStatuses, which works
                        // only because both were built in the same order.
                        for (int i = 0; i < preCheckApkInfos.size(); i++) {
                            if (preCheckApkInfos.get(i).installed) {
                                viewStatuses.get(i).setCheckStatus(CHECK_ED_SUCCESS);
                            } else {
                                isAllInstall = false;
                                viewStatuses.get(i).setCheckStatus(CHECK_ED_FAIL);
                                needDownloadApks.add(preCheckApkInfos.get(i));
                                // Counts each missing package once per check; the install
                                // listeners count it back down.
                                installCount++;
                            }
                        }
                        // Nothing missing goes straight to the result screen with the checked
                        // flag. Otherwise the button is tagged 'repair' and shown so the user can
                        // start the repair.
                        if (isAllInstall) {
                            btnInstall.setVisibility(View.INVISIBLE);
                            launchRepaired("checked_success");
                        } else {
                            tvCheckStatus.setText(R.string.too_review_);
                            btnInstall.setTag("repair");
                            btnInstall.setVisibility(View.VISIBLE);
                            btnInstall.setText(R.string.too_download);

                        }
                    }
                });
            }
        }
    }

    /**
     * Drives one row's icon, spinner and text. Every branch of every setter sets all three
     * visibilities, so no earlier state stays visible.
     */
    class ViewStatus {
        private ImageView ivStatus;
        private ProgressBar progress;
        public TextView tvStatus;

        public ViewStatus() {
        }

        public ViewStatus(ImageView ivStatus, ProgressBar progress, TextView textView) {
            this.ivStatus = ivStatus;
            this.progress = progress;
            this.tvStatus = textView;
        }

        /**
         * 设置检查状态
         */
        public void setCheckStatus(int checkStatus) {
            switch (checkStatus) {
                case CHECK_ING:
                    ivStatus.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    break;
                case CHECK_ED_SUCCESS:
                    ivStatus.setImageResource(R.drawable.ic_checked_success);
                    ivStatus.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    break;
                case CHECK_ED_FAIL:
                    ivStatus.setImageResource(R.drawable.ic_checked_fail);
                    ivStatus.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    break;
                default:
                    // An unmatched check code shows the download-failure icon.
                    ivStatus.setImageResource(R.drawable.ic_downloading_fail);
                    ivStatus.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        /**
         * 设置下载状态
         */
        public void setDownloadStatus(int downloadStatus) {
            switch (downloadStatus) {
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
                    // An unmatched download code shows the check-failure icon.
                    ivStatus.setImageResource(R.drawable.ic_checked_fail);
                    ivStatus.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    break;
            }

        }

        /**
         * 设置安装状态
         */
        public void setInstallStatus(int installStatus) {
            switch (installStatus) {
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
                default:
                    // An unmatched install code looks the same as INSTALL_ING.
                    ivStatus.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("安装中");
                    break;
            }
        }
    }

    /**
     * 卸载
     */
    private void startUnistall() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle("卸载谷歌服务包");
        builder.setMessage("是否卸载谷歌市场及服务框架，卸载后部分游戏可能无法正常启动。");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After confirmation, kills running processes whose name equals a checked package
                // name, and only then runs the uninstall task over the whole list.
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcessInfos = manager
                        .getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo info : appProcessInfos) {
                    for (ApkInfoGson.AppInfoBean apkFile : preCheckApkInfos) {
                        // The match is by exact name, so a process whose name adds a suffix to the
                        // package name is not matched.
                        if (apkFile.packageName.equals(info.processName)) {
                            Log.d("RunningAppProcessInfo", "Kill process：" + info.processName + "; " + info.pid + "; " + info.uid);
                            android.os.Process.killProcess(info.pid);
                        }
                    }
                }
                new TaskExecutor(new UninstallLisntener())
                        .addTask(new UninstallTask(activity, preCheckApkInfos))
                        .execute(0);
            }
        });
        builder.setNegativeButton(R.string.dialog_message_cancel, null).show();
    }

    /**
     * Shows a blocking progress dialog while the uninstall task runs, then reports the result.
     */
    private class UninstallLisntener implements TaskExecutor.ExecutorListener {
        private ProgressDialog dialog;

        @Override
        public void onStarted() {
            dialog = new ProgressDialog(activity);
            dialog.setMessage("正在卸载，请稍后…");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        public void onFinished(final Throwable t) {
            // Closing the dialog and showing the result are delayed by 2000 ms through a Handler
            // on the current thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (t != null) {
                        // On error, the task's message is shown, and retry opens the confirmation
                        // dialog again.
                        new AlertDialog.Builder(activity, R.style.AlertDialogCustom).setMessage(t.getMessage()).setTitle(R.string.action_uninstall_gao).setPositiveButton(R.string.title_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startUnistall();
                            }
                        }).setNegativeButton(R.string.dialog_message_cancel, null).show();
                    } else {
                        // After a successful uninstall, a reboot is offered only when the packages
                        // were treated as system apps; otherwise nothing more is shown.
                        if (isSystem) {
                            new AlertDialog.Builder(activity, R.style.AlertDialogCustom).setMessage(R.string.dialog_message_reboot_uninstall_app).setTitle(R.string.dialog_title_reboot_uninstall_app).setPositiveButton(R.string.dialog_message_reboot_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new TaskExecutor(new RebootListener(activity)).addTask(new RebootTask()).execute(0);
                                }
                            }).setNegativeButton(R.string.dialog_message_reboot_not_now, null).setCancelable(false).show();
                        }
                    }

                }
            }, 2000);

        }
    }

    @Override
    protected void onDestroy() {
        // Cancels only the latest request handle, and only if it has not finished.
        if (httpRequestFuture != null && !httpRequestFuture.isFinished()) {
            httpRequestFuture.cancel(true);
        }
        // Cancels this instance's timer and clears the static quit flag so a new instance starts
        // in the single-press state.
        timer.cancel();
        isQuit = false;
        super.onDestroy();
    }

    /**
     * 解压
     **/
    public void unZipPrebuilt(File file) {
        try {
            // Unzip progress messages go to UnZipHandler on the main looper. A ZipException is
            // printed and the method returns normally.
            ZipUtils.unZip(file, FileUtils.getDownloadPath("root"), new UnZipHandler(Looper.getMainLooper()), false, "");
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs unzip progress; the comment on each case gives the meaning of its what code.
     */
    class UnZipHandler extends Handler {
        public UnZipHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000://开始解压
                    GoogleLog.d(TAG, "开始解压...");
                    break;
                case 10001: //解压中
                    // The percentage is read from the message's Bundle under 'PERCENT', and an
                    // error text is read under 'ERROR'.
                    int percent = msg.getData().getInt("PERCENT");
                    GoogleLog.d(TAG, percent + "%");
                    break;
                case 10002://解压完成
                    GoogleLog.d(TAG, "解压完成");
                    break;
                case 10003://解压出错
                    String error = msg.getData().getString("ERROR");
                    GoogleLog.d(TAG, "解压失败\n" + error);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts this screen from any Context without extras.
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Static, so it is shared across instances; it stays true for 2000 ms after the first back
     * press.
     */
    private static Boolean isQuit = false;
    /**
     * One Timer per activity instance, cancelled in onDestroy.
     */
    Timer timer = new Timer();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press sets the flag and schedules its reset. A second press within
            // 2000 ms stops the service, finishes and ends the process with System.exit.
            if (isQuit == false) {
                isQuit = true;
                CommonUtils.showToast(this, "再按一次返回键退出程序");
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        isQuit = false;
                    }
                };
                timer.schedule(task, 2000);
            } else {
                CommonUtils.stopService(this);
                finish();
                System.exit(0);
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the install button is registered with this listener, so any tap here starts the
        // repair checks.
        if (v == btnInstall) {
            startRepair();
        }
    }
}
