/*
 * Opens the system package installer for the downloaded APK named after appName, using a VIEW
 * intent with the APK MIME type.
 */
package com.mirofen.googleinstall.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mirofen.googleinstall.utils.FileUtils;

import java.io.File;

public class InstallCommonTask implements BaseTask {

	private Context context;
	private String appName;

	public InstallCommonTask(Context context, String appName) {
		this.appName = appName;
		this.context = context;
	}

	@Override
	public void onExecute() throws Throwable {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(FileUtils.getToolsDownloadPath(appName + ".apk"))),
				"application/vnd.android.package-archive");
		// NEW_TASK is required when an activity is started from a non-Activity context such as the
		// application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
