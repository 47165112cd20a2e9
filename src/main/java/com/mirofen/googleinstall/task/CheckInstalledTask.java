/*
 * Waits 3 seconds, then queries PackageManager and updates installed, versionCode and packagePath
 * on each given bean in place.
 */
package com.mirofen.googleinstall.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mirofen.googleinstall.model.ApkInfoGson;

import java.util.ArrayList;

public class CheckInstalledTask implements BaseTask {

	private ArrayList<ApkInfoGson.AppInfoBean> apkFiles;
	private Context context;

	public CheckInstalledTask(Context context, ArrayList<ApkInfoGson.AppInfoBean> files) {
		this.context = context;
		this.apkFiles = files;
	}

	@Override
	public void onExecute() throws Throwable {
		PackageInfo packageInfo;
		PackageManager pm = context.getPackageManager();
		Thread.sleep(3000);
		for (ApkInfoGson.AppInfoBean appInfo : apkFiles) {
			try {
				// getPackageInfo throws for an unknown package, so the catch is what marks absent
				// apps as not installed. For a found app, the fields are overwritten with current
				// values.
				packageInfo = pm.getPackageInfo(appInfo.packageName, 0);
				if (packageInfo != null) {
					appInfo.installed = true;
					appInfo.versionCode = packageInfo.versionCode;
					appInfo.packagePath = packageInfo.applicationInfo.publicSourceDir;
				}
			} catch (Exception e) {
				e.printStackTrace();
				appInfo.installed = false;
			}
		}
	}
}
