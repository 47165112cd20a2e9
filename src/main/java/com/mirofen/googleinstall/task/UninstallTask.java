/*
 * Removes a list of apps. Apps installed under /data get the platform uninstall screen, and on a
 * rooted device with root granted, a su shell deletes each installed app's system files and data
 * folder. onExecute opens the shell (su or sh), starts the uninstall intents, and only with root
 * writes a remount, the commands from getRemoveSysCmd and getRemoveDataCmd, a remount back to
 * read-only and exit through executeCmd. The process, its stdin and the output threads are fields
 * so executeCmd can reach the stream; they are cleared first and released in finally.
 */
package com.mirofen.googleinstall.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mirofen.googleinstall.GoogleConstants;
import com.mirofen.googleinstall.model.ApkInfoGson;
import com.mirofen.googleinstall.utils.CommonUtils;
import com.mirofen.googleinstall.utils.GoogleLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
* 卸载任务
*/
public class UninstallTask implements BaseTask
{
	private String installDir = "/system/app/";
	private int sdkInt = GoogleConstants.SDK_INT;
	
	private ArrayList<ApkInfoGson.AppInfoBean> apkFiles;
    private Context context;
	
	private DataOutputStream outputStream;
	private CmdResultOutputThread errorOutputThread;
	private CmdResultOutputThread infoOutputThread;
	private Process process;
	
	private String TAG = "UninstallTask";
	
	public UninstallTask(Context context, ArrayList<ApkInfoGson.AppInfoBean> apkFiles)
	{
		this.apkFiles = apkFiles;
        this.context = context;
	}
	
	public static Intent getUninstallApplicationIntent(String pkgName)
  {
      // The package: URI, such as package:com.example.app, names the app that the system uninstall
      // prompt offers to remove.
      return new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkgName));
  }
	
	@Override
	public void onExecute() throws Throwable
	{
		// Same folder choice as the install task; it is used only by getRemoveSysCmd up to SDK 20.
		if (new File("/system/priv-app").exists())
		{
			installDir = "/system/priv-app/";
		}
		
		process = null;
		outputStream = null;
		errorOutputThread = null;
		infoOutputThread = null;
		
		try
		{
		    // Without root, a plain sh process is opened, but no commands are written to it.
		    if (CommonUtils.isRoot() && CommonUtils.getRootAhth()) {
		        process = Runtime.getRuntime().exec("su");// 切换到root帐号
		    } else {
		        process = Runtime.getRuntime().exec("sh");// 切换到普通帐号
		    }
			outputStream = new DataOutputStream(process.getOutputStream());
			errorOutputThread = new CmdResultOutputThread(process.getErrorStream(), CmdResultOutputThread.Type.ERROR);
			errorOutputThread.start();
			infoOutputThread = new CmdResultOutputThread(process.getInputStream(), CmdResultOutputThread.Type.INFO);
			infoOutputThread.start();
			
				// try unstall by android
				for (ApkInfoGson.AppInfoBean apkFile : apkFiles)
				{
					// Only apps under /data are passed to the system uninstaller; one prompt is
					// started per matching app, without waiting for any result.
					if (apkFile.installed && apkFile.packagePath.startsWith("/data")) {
					    Intent uninstall  = getUninstallApplicationIntent(apkFile.packageName);
						uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						GoogleLog.e("卸载...", uninstall.getDataString());
						context.startActivity(uninstall);
					}
				}

			
			//卸载
			if (CommonUtils.isRoot() && CommonUtils.getRootAhth()) {
    			String	cmd = "mount -o remount,rw /system";
    			executeCmd(cmd);
    			
    	        cmd = "cd /";
                executeCmd(cmd);
                
            	for (ApkInfoGson.AppInfoBean apkFile : apkFiles)
    			{
    				// Apps not marked installed are skipped; an installed app has both its system
    				// files and its data folder removed.
    				if (!apkFile.installed){
    					continue;
    				}
    				
    				executeCmd(getRemoveSysCmd(apkFile));
    				executeCmd(getRemoveDataCmd(apkFile));
    			}
    			
    			cmd = "mount -o remount,ro /system";
    			executeCmd(cmd);
    			
    			cmd = "exit";
    			executeCmd(cmd);
    			
    			process.waitFor(); // 防止进程未执行完就结束进程
    			int resultCode = process.exitValue(); // 0和255视为正常结束
    			
    			// 0 and 255 count as success; any other code is reported as root refused.
    			if (resultCode != 0 && resultCode != 255)
    			{
    				GoogleLog.e(TAG, "结果：" + resultCode + "(异常结束ֹ)");
    				throw new TaskExecutor.ExecuteException("您好像拒绝了授予ROOT权限，这样我是没法工作的");
    			}
    			
    			GoogleLog.i(TAG, "结果：" + resultCode + "(正常结束ֹ)");
			}
			
		}
		catch (Exception e)
		{
		    // Messages are checked in order, so one that contains su gets the no-root message even
		    // if it also names the other errors.
		    if (e instanceof TaskExecutor.ExecuteException) {
                throw e;
            } else if (e.getMessage().contains("su")) {
                e.printStackTrace();
                throw new IllegalStateException("您的设备没有ROOT，无法使用");
            } else if (e.getMessage().contains("Permission denied")) {
                e.printStackTrace();
                throw new IllegalStateException("您好像拒绝了授予ROOT权限，这样我是没法工作的");
            } else if (e.getMessage().contains("No such file or directory")) {
                e.printStackTrace();
                throw new IllegalStateException("没有找到根目录");
            } else {
                e.printStackTrace();
                throw new IllegalStateException("获取ROOT权限失败");
            }
		}
		finally
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if (errorOutputThread != null)
			{
				errorOutputThread.destory();
			}
			
			if (infoOutputThread != null)
			{
				infoOutputThread.destory();
			}
			
			if (process != null)
			{
				process.destroy();
			}
		}
		
        GoogleLog.d(TAG, "卸载结束");
	}
	
	public String getRemoveSysCmd(ApkInfoGson.AppInfoBean apkFile)
	{
		if (sdkInt <= 20)
		{
			return "rm -r " + shellQuote(installDir + apkFile.packagePath);
		}
		else
		{
			// Cuts packagePath just before the last occurrence of appName, which also drops the
			// slash: /system/priv-app/Foo/Foo.apk with appName Foo gives /system/priv-app/Foo, so
			// the whole app folder is removed. If appName is not in the path, lastIndexOf gives -1
			// and substring throws.
			String path = apkFile.packagePath.substring(0, apkFile.packagePath.lastIndexOf(apkFile.appName) - 1);
			return "rm -r " + shellQuote(path);
		}
	}
	
	public String getRemoveDataCmd(ApkInfoGson.AppInfoBean apkFile)
	{
		String path = "/data/data/";
		return "rm -r " + shellQuote(path + apkFile.packageName);
	}
	
	private static String shellQuote(String arg)
	{
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	public void executeCmd(String cmdStr) throws IOException
	{
		GoogleLog.d(TAG, "ִ执行命令：" + cmdStr);
		outputStream.writeBytes(cmdStr + "\n"); // 通过管道写入命令
		outputStream.flush(); // 从内存中将所有的数据都写出去，然后清除buffer，但不关闭流
	}
	
}
