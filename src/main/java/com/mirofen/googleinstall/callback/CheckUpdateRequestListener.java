/*
 * Handles the result of an update check request. A successful response whose versionCode is higher
 * than the running app's schedules the update dialog on the main thread. Otherwise the user may be
 * told the app is current. isService marks a background check, for which that up-to-date toast is
 * suppressed. The start, failure and cancel callbacks do nothing.
 */
package com.mirofen.googleinstall.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.model.UpdateData;
import com.mirofen.googleinstall.utils.CommonUtils;

import me.xiaopan.android.gohttp.HttpRequest;

import org.apache.http.HttpResponse;

/**
 * 检查更新回调监听类
 */

public class CheckUpdateRequestListener implements HttpRequest.Listener<UpdateData> {

    private Context context;
    private boolean isService;

    public CheckUpdateRequestListener(Context context, boolean isService) {
        this.context = context;
        this.isService = isService;
    }


    @Override
    public void onStarted(HttpRequest request) {

    }

    @Override
    public void onCompleted(HttpRequest request, HttpResponse response, UpdateData data,
                            boolean forCache, boolean fromCache) {
        // A null body or a non-zero code ends here silently, with neither dialog nor toast.
        if (data != null && data.getCode() == 0) {
            final UpdateData.DataBean dataBean = data.getData();
            if (dataBean != null && dataBean.getVersionCode() > CommonUtils.getSelfVersionCode(context)) {
                // Posted to the main looper so the dialog is shown on the UI thread, whatever
                // thread delivers the result. It appears 3000 ms later, using the captured context
                // at that time.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showUpdateDialog(context, dataBean);
                    }
                }, 3000);
            } else {
                // Also reached when the response carries no data bean.
                if(!isService){
                    CommonUtils.showToast(context, R.string.toast_is_new_version);
                }
            }
        }
    }

    @Override
    public void onFailed(HttpRequest request, HttpResponse response, HttpRequest.Failure failure,
                         boolean forCache, boolean fromCache) {

    }

    @Override
    public void onCanceled(HttpRequest request) {

    }
}
