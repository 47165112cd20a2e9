/*
 * Confirms that an app really got installed and sets the bean's installed flag. Ordinary apps are
 * polled through PackageManager, and their downloaded APK is deleted once the package is found.
 * System apps are checked by looking for the copied APK under the system app directory.
 */
package com.mirofen.googleinstall.task;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mirofen.googleinstall.GoogleApplication;
import com.mirofen.googleinstall.GoogleConstants;
import com.mirofen.googleinstall.model.ApkInfoGson;
import com.mirofen.googleinstall.utils.FileUtils;

import java.io.File;

public class CheckCopyFinishedTask implements BaseTask {

	private ApkInfoGson.AppInfoBean apkFile;
	private String installDir = "/system/app/";
	private PackageInfo packageInfo;
	private PackageManager pm;


	public CheckCopyFinishedTask(ApkInfoGson.AppInfoBean apk) {
		apkFile = apk;
	}

	@Override
	public void onExecute() throws Throwable {
		File dir = new File("/system/priv-app");
		if (dir.exists()) {
			installDir = "/system/priv-app/";
		}
		if (!apkFile.systemApp) {
			long startCheckTime = System.currentTimeMillis();
			pm = GoogleApplication.getContext().getPackageManager();
			// Polls once a second for up to 120000 ms. Because the sleep follows each query, even
			// an immediate hit waits one second. A missing package makes getPackageInfo throw,
			// which leaves packageInfo null.
			do {
				try {
					packageInfo = pm.getPackageInfo(apkFile.packageName, 0);
				} catch (Exception e) {
				}
				Thread.sleep(1000);
			} while (packageInfo == null && System.currentTimeMillis() - startCheckTime <= 120000);

			apkFile.installed = packageInfo != null;
			if (!apkFile.installed) {
				throw new IllegalStateException("未点安装");
			} else {
				deleteApk();
			}
		} else {
			String appName = apkFile.appName;
			File apk;
			// Above SDK 20 each app has its own folder. For example, appName Foo gives
			// /system/priv-app/Foo/Foo.apk, and otherwise the path is /system/priv-app/Foo.apk.
			if (GoogleConstants.SDK_INT > 20) {
				apk = new File(installDir + appName + File.separator + appName + ".apk");
			} else {
				apk = new File(installDir + appName + ".apk");
			}
			// A file whose FileUtils.getFileSize is 100 or less counts as not installed.
			apkFile.installed = apk.exists() && FileUtils.getFileSize(apk) > 100;
		}
	}


	private void deleteApk() {
		File file = new File(apkFile.savePath);
		if (file.exists()) {
			file.delete();
			// 立刻进行垃圾回收
			System.gc();
		}
	}
}
