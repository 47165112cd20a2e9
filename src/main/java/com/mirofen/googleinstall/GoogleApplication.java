/*
 * Sets up the app process in onCreate: analytics scenario type, GrowingIO tracking, the feedback
 * SDK, Xiaomi push and its log bridge, the download folders and the update service. Push
 * registration runs only when shouldInit finds that the current pid belongs to the process named
 * after the package, so any other process of the app skips it. The Application instance is kept in
 * a static field so getContext can hand a Context to code that has none of its own.
 */
package com.mirofen.googleinstall;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.mirofen.googleinstall.utils.CommonUtils;
import com.mirofen.googleinstall.utils.FileUtils;
import com.mirofen.googleinstall.utils.GoogleLog;
import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class GoogleApplication extends Application {

  String TAG = "GoogleApplication";
  /**
   * Set once in onCreate and never cleared, so getContext returns null only before the Application
   * has been created.
   */
  private static Context mContext;

  @Override public void onCreate() {
    super.onCreate();
    mContext = this;
    MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

    GrowingIO.startWithConfiguration(this,
        new Configuration("YOUR_GROWINGIO_PROJECT_ID").setURLScheme("growing.YOUR_GROWINGIO_URL_SCHEME")
            .useID()
            .trackAllFragments());

    FeedbackAPI.initAnnoy(this, "YOUR_FEEDBACK_APP_KEY");

    //只在主进程初始化小米推送
    if (shouldInit()) {
      MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
    }

    // Routes the push SDK's own log lines through GoogleLog under this class's TAG, both with and
    // without a throwable.
    LoggerInterface newLogger = new LoggerInterface() {
      @Override public void log(String content, Throwable t) {
        GoogleLog.d(TAG, content, t);
      }

      @Override public void log(String content) {
        GoogleLog.d(TAG, content);
      }
    };
    Logger.setLogger(this, newLogger);

    // The download folders, parent first, and the background update check.
    FileUtils.createPathDir(FileUtils.getToolsDownloadPath("root"));
    FileUtils.createPathDir(FileUtils.getDownloadPath("root"));
    CommonUtils.initUpdateService(this);
  }

  /**
   * 因为只在主进程初始化小米推送，所以判断当前是否为主进程
   *
   * @return true表示在主进程
   */
  private boolean shouldInit() {
    // Walks the running processes and returns true only for an entry matching both this pid and
    // the package name. A matching pid under a different process name, such as a separate process
    // declared for a component, gives false.
    ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
    List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
    String mainProcessName = getPackageName();
    int myPid = android.os.Process.myPid();
    for (ActivityManager.RunningAppProcessInfo info : processInfos) {
      if (info.pid == myPid && mainProcessName.equals(info.processName)) {
        return true;
      }
    }
    return false;
  }

  public static Context getContext() {
    return mContext;
  }
}
