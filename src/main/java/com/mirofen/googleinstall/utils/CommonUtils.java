/*
 * Groups static helpers for root detection, toasts, app version lookup, connectivity checks, and
 * the self-update and reboot flows. initUpdateService starts CheckUpdateService only while a
 * network is active. stopService stops that service only when isServiceRunning finds it among the
 * running services. checkUpdate sends a GET request whose JSON body is parsed into UpdateData and
 * handed, with the isService flag, to CheckUpdateRequestListener; showUpdateDialog opens
 * UpdateActivity for a chosen update. showRebootDialog asks for confirmation and, on yes, runs a
 * RebootTask through a TaskExecutor. No method keeps state between calls.
 */
package com.mirofen.googleinstall.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.activity.UpdateActivity;
import com.mirofen.googleinstall.callback.CheckUpdateRequestListener;
import com.mirofen.googleinstall.callback.RebootListener;
import com.mirofen.googleinstall.model.UpdateData;
import com.mirofen.googleinstall.service.CheckUpdateService;
import com.mirofen.googleinstall.task.RebootTask;
import com.mirofen.googleinstall.task.TaskExecutor;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;

import me.xiaopan.android.gohttp.GoHttp;
import me.xiaopan.android.gohttp.JsonHttpResponseHandler;
import me.xiaopan.android.gohttp.MethodType;

public class CommonUtils {

    /**
     * 判断当前 Android 设备是否已经root
     *
     * @return
     */
    public static boolean isRoot() {
        // Only checks whether an su binary exists at either of two fixed paths; nothing is
        // executed, and any exception while checking leaves the result false.
        boolean ishave = false;
        try {
            ishave = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        } catch (Exception e) {
        }
        return ishave;
    }

    /**
     * 显示吐丝
     *
     * @param context
     * @param text
     */
    public static void showToast(final Context context, final String text) {
        // Shown with short duration; display goes through VdsAgent.showToast rather than a direct
        // show() call, and the resource-id overload below does the same.
        VdsAgent.showToast(Toast.makeText(context, text, Toast.LENGTH_SHORT));
    }

    /**
     * 显示吐丝
     *
     * @param context
     * @param resId
     */
    public static void showToast(final Context context, final int resId) {
        VdsAgent.showToast(Toast.makeText(context, resId, Toast.LENGTH_SHORT));
    }

    /**
     * 获取版本名称
     *
     * @param context
     * @return
     */
    public static String getSelfVersionName(Context context) {
        String verName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            verName = pi.versionName;
            // A null or empty versionName yields an empty string, as a lookup failure does, so
            // callers never receive null.
            if (verName != null && verName.length() > 0) {

            } else {
                verName = "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return verName;
    }

    /**
     * 获取版本号
     *
     * @param ctx 上下文信息
     */
    public static int getSelfVersionCode(Context ctx) {
        // Stays 0 when the package lookup throws, so 0 means the code could not be read.
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pi.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Try to get root access
     *
     * @return true if the app is rooted, else false
     */
    synchronized public static boolean getRootAhth() {
        // Synchronized so that concurrent callers run one su process at a time. It starts su,
        // writes exit to its stdin and blocks in waitFor until the process ends; only exit status
        // 0 counts as root access, and any other status or an exception returns false.
        Process process = null;
        DataOutputStream os = null;
        try {
            String cmd = "su";
            process = Runtime.getRuntime().exec(cmd);
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("exit\n");
            os.flush();
            int i = process.waitFor();
            if (i == 0) {
                return true;
            }
        } catch (Exception e) {
            GoogleLog.d("*** DEBUG ***", "Unexpected error - Here is what I know: " + e.getMessage());
        } finally {
            // Cleanup runs on every path, including the early return true, and closes the stream
            // before destroying the process.
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 判断是否有网络连接
     *
     * @param context
     * @return
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True only when there is an active network that reports connected; no active network
        // gives false.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * 检查是否为WIFI连接
     *
     * @param mContext
     * @return
     */
    public static boolean isWifiConnected(Context mContext) {
        ConnectivityManager m = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks at the Wi-Fi network specifically, so it can be false while isOnline is true over
        // another network type.
        NetworkInfo netInfo = m.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * 启动检查更新服务
     *
     * @param context
     */
    public static void initUpdateService(Context context) {
        // When offline, nothing is started and no error is reported.
        if (isOnline(context)) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(context, CheckUpdateService.class);
            context.startService(serviceIntent);
        }
    }

    /**
     * 检查更新
     *
     * @param context
     * @param isService
     */
    public static void checkUpdate(final Context context, boolean isService) {
        String url = "http://www.appserver.example:8080/app/api/self/version";

        GoHttp mGoHttp = GoHttp.with(context);
        // The response body is mapped to UpdateData and delivered to CheckUpdateRequestListener,
        // which receives isService unchanged.
        mGoHttp.newRequest(url, new JsonHttpResponseHandler(UpdateData.class), new CheckUpdateRequestListener(context, isService)).method(MethodType.GET).go();

        GoogleLog.d("CheckUpdateService", "检查更新");
    }

    /**
     * 显示更新对话框
     *
     * @param context
     * @param updateBean
     */
    public static void showUpdateDialog(Context context, UpdateData.DataBean updateBean) {
        UpdateActivity.launchActivity(context, updateBean);
    }

    /**
     * 停止检查更新服务
     *
     * @param context
     */
    public static void stopService(Context context) {
        // Stopping is skipped unless the service appears in the running list, so this relies on
        // isServiceRunning finding it.
        if (CommonUtils.isServiceRunning(context, CheckUpdateService.class.getName())) {
            Intent serviceIntent = new Intent(context, CheckUpdateService.class);
            context.stopService(serviceIntent);
        }
    }

    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first 30 running services are examined, so a match beyond them reports
            // false; entries are compared by fully qualified class name, and any exception also
            // yields false.
            ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager.getRunningServices(30);
            if (serviceList != null) {
                int size = serviceList.size();
                for (int i = 0; i < size; i++) {
                    if (serviceList.get(i).service.getClassName().equals(className)) {
                        isRunning = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }
        return isRunning;
    }

    /**
     * 显示重启提示
     */
    public static void showRebootDialog(final Context context) {
        // The dialog cannot be dismissed by back press or an outside touch, so the user must pick
        // yes or no; no has a null listener and only closes the dialog.
        new AlertDialog.Builder(context, R.style.theme_custom_applovin_dialog).setMessage(R.string.reboot_message).setTitle(R.string.reboot_prompt)
                .setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                // After the VdsAgent click hook, yes queues a single RebootTask on a new
                // TaskExecutor started with execute(0), with a RebootListener built from the
                // dialog's context.
                VdsAgent.onClick(this, dialog, whichButton);
                //重启
                new TaskExecutor(new RebootListener(context)).addTask(new RebootTask()).execute(0);
            }
        })
                .setNegativeButton(R.string.no, null).setCancelable(false)
                .show();
    }
}
