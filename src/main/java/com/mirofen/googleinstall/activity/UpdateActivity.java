/*
 * Shows an update prompt for an UpdateData.DataBean passed in the launch intent and, on request,
 * downloads the new APK and opens the package installer. launchActivity stores the bean under
 * "data_bean" inside a "bundle" extra, and handleItent unpacks it in onCreate before initView
 * reads it. A forced update hides the cancel view and ignores outside touches. The download is
 * written to a .gak file with a progress dialog, renamed to .apk on completion, and then opened
 * with an ACTION_VIEW intent.
 */
package com.mirofen.googleinstall.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.model.UpdateData;
import com.mirofen.googleinstall.utils.CommonUtils;
import com.mirofen.googleinstall.utils.FileUtils;
import com.mirofen.googleinstall.utils.GoogleLog;
import com.mirofen.googleinstall.utils.GrowingUtil;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;

import me.xiaopan.android.gohttp.DownloadHttpResponseHandler;
import me.xiaopan.android.gohttp.GoHttp;
import me.xiaopan.android.gohttp.HttpHelper;
import me.xiaopan.android.gohttp.HttpRequest;

import org.apache.http.HttpResponse;

public class UpdateActivity extends GoogleDialogActivity {
    private UpdateData.DataBean updateBean;
    @Bind(R.id.tv_update_info)
    TextView tvUpdateInfo;
    @Bind(R.id.tv_update_cancel)
    TextView tvUpdateCancel;
    private ProgressDialog updateProgressDialog;
    /**
     * Kept so the inner listener can use this activity for resources, toasts and starting the
     * installer.
     */
    private UpdateActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_update);
        GrowingUtil.setPageName(this, "open_update");
        // Binding must run before initView writes to both views, and handleItent before initView
        // reads updateBean.
        ButterKnife.bind(this);
        handleItent();
        initView();
    }


    private void initView() {
        tvUpdateInfo.setText(updateBean.getUpdateMsg());
        // isForce 0 lets a touch outside close the prompt; any other value keeps it open and hides
        // cancel, and INVISIBLE keeps the view's layout space.
        if (updateBean.getIsForce() == 0) {
            setCanFinishOnTouchOutside(true);
        } else {
            setCanFinishOnTouchOutside(false);
            tvUpdateCancel.setVisibility(View.INVISIBLE);
        }
    }

    private void downloadUpdateApk() {

        updateProgressDialog = new ProgressDialog(this);
        updateProgressDialog.setMessage("正在下载...");
        updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateProgressDialog.setTitle("更新中");
        // The dialog cannot be cancelled by the user, its max of 100 matches the percentage
        // computed below, and it is shown only from onStarted.
        updateProgressDialog.setCancelable(false);
        updateProgressDialog.setMax(100);

        GoHttp goHttp = GoHttp.with(UpdateActivity.this);
        // The file is named after the app_name string plus ".gak", and any existing copy is
        // deleted before downloading.
        File saveFile = new File(FileUtils.getDownloadPath(activity.getString(R.string.app_name) + ".gak"));
        if (saveFile.exists()) {
            saveFile.delete();
        }
        HttpHelper downloadUpdateHelper = new HttpHelper(goHttp, updateBean.getDownloadUrl(),
                new DownloadHttpResponseHandler(saveFile),
                new DownloadUpdateListener());
        downloadUpdateHelper.progressListener(new HttpRequest.ProgressListener() {
            @Override
            public void onUpdateProgress(HttpRequest httpRequest, long totalLength, long completedLength) {
                // The division is done in double before truncating; for example 512 of 2048 bytes
                // gives 0.25 * 100 = 25.
                int percent = (int) ((double) completedLength / totalLength * 100);
                updateProgressDialog.setProgress(percent);
            }
        });
        downloadUpdateHelper.go();
    }


    private void handleItent() {
        // The keys "bundle" and "data_bean" must match those written in launchActivity.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        updateBean = (UpdateData.DataBean) bundle.getSerializable("data_bean");
    }

    @OnClick({R.id.tv_update_cancel, R.id.tv_update_update})
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.tv_update_cancel:
                finish();
                break;
            case R.id.tv_update_update:
                downloadUpdateApk();
                break;
        }
    }

    public static void launchActivity(Context context, UpdateData.DataBean updataBean) {
        Intent intent = new Intent();
        intent.setClass(context, UpdateActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers that are not activities start this screen, and
        // CLEAR_TOP reuses an existing instance already in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data_bean", updataBean);
        intent.putExtra("bundle", bundle);
        context.startActivity(intent);
    }

    private class DownloadUpdateListener implements HttpRequest.Listener<File> {

        @Override
        public void onStarted(HttpRequest httpRequest) {
            VdsAgent.showDialog(updateProgressDialog);
        }

        @Override
        public void onCanceled(HttpRequest httpRequest) {
            if (updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
            }
            httpRequest.cancel(true);
        }

        @Override
        public void onCompleted(HttpRequest httpRequest, HttpResponse httpResponse, File file, boolean cached, boolean completedCallback) {
            String appName = activity.getResources().getString(R.string.app_name);

            String TAG = "UpdateNewVersion";
            GoogleLog.d(TAG, "下载完成------" + appName);

            File oldFile = new File(file.getPath());
            File newFile = new File(FileUtils.getDownloadPath(appName + ".apk"));

            // The installer is started only if the rename works; either way the dialog is
            // dismissed by the check that follows.
            if (oldFile.renameTo(newFile)) {
                if (updateProgressDialog.isShowing()) {
                    updateProgressDialog.dismiss();
                }
                GoogleLog.d(TAG, "重命名成功");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A file URI with the package-archive MIME type makes the system offer to install
                // the downloaded APK.
                intent.setDataAndType(Uri.fromFile(newFile), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
            if (updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
            }
        }

        @Override
        public void onFailed(HttpRequest httpRequest, HttpResponse httpResponse, HttpRequest.Failure failure, boolean cached, boolean completedCallback) {
            if (updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
            }
            // The dialog is dismissed before the failure message is shown as a toast.
            CommonUtils.showToast(activity, failure.getMessage());

            httpRequest.cancel(true);
        }
    }
}
