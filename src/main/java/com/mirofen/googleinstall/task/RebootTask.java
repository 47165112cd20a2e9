/*
 * Reboots the device by starting a su shell, writing reboot and then exit to its stdin, and
 * waiting for the shell to end. An exit code other than 0 or 255, and failures matched by message
 * text, become exceptions with a user message. The stream is closed and the process destroyed in
 * every case.
 */
package com.mirofen.googleinstall.task;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

/**
*重启任务
*/
public class RebootTask implements BaseTask
{
	@Override
	public void onExecute() throws Throwable
	{
		Process process = null;
		DataOutputStream os = null;
		
		try
		{
			process = Runtime.getRuntime().exec("su");// 切换到root帐号
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("reboot\n");
			os.writeBytes("exit\n");
			os.flush();
			
			process.waitFor(); // 防止进程未执行完就结束进程
			int resultCode = process.exitValue(); // 0和255视为正常结束
			
			// Any code other than 0 or 255 is taken to mean that root was refused.
			if (resultCode != 0 && resultCode != 255)
			{
				Log.e("GoogleInstaller", "结果：" + resultCode + "(异常结束ֹ)");
				throw new TaskExecutor.ExecuteException("您好像拒绝了授予ROOT权限");
			}
			
			Log.i("GoogleInstaller", "结果：" + resultCode + "(正常结束ֹ)");
		}
		catch (Throwable e)
		{
			if(e instanceof TaskExecutor.ExecuteException) {
				throw e;
			} else if (e.getMessage().contains("su")) {
				e.printStackTrace();
				throw new IllegalStateException("您的设备没有ROOT无法使用");
			} else if (e.getMessage().contains("Permission denied")) {
				e.printStackTrace();
				throw new IllegalStateException("您好像拒绝了授予ROOT权限");
			} else {
				e.printStackTrace();
				throw new IllegalStateException("安装失败");
			}
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if (process != null)
			{
				process.destroy();
			}
		}
	}

}
