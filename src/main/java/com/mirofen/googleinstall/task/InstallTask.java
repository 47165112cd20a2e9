/*
 * Installs one downloaded APK, either by copying it into the system app folder through a root
 * shell or by handing it to the platform package installer. For a system app on a rooted device,
 * onExecute starts su and writes a remount, the commands from doRealCmd, a remount back to
 * read-only and exit, in that order. A non-system app on SDK 19 or later opens the installer
 * screen instead. Every command goes through executeCmd, which needs the outputStream that
 * onExecute sets, and every path is quoted by shellQuote.
 */
package com.mirofen.googleinstall.task;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mirofen.googleinstall.GoogleConstants;
import com.mirofen.googleinstall.model.ApkInfoGson;
import com.mirofen.googleinstall.utils.CommonUtils;
import com.mirofen.googleinstall.utils.FileUtils;
import com.mirofen.googleinstall.utils.GoogleLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 安装任务
 */
public class InstallTask implements BaseTask {
    /**
     * Stdin of the su process, set only in the root branch of onExecute; executeCmd works only
     * while that process is open.
     */
    private DataOutputStream outputStream;
    private String TAG = "InstallTask";
    /**
     * onExecute switches this to /system/priv-app/ when that folder exists, before any command is
     * built.
     */
    private String installDir = "/system/app/";
    private int sdkInt = GoogleConstants.SDK_INT;
    private String downloadPath = "/sdcard/GoogleInstaller/download/";
    private ApkInfoGson.AppInfoBean apkFile;
    private Activity context;

    public InstallTask(Activity context, ApkInfoGson.AppInfoBean apkFile) {
        this.context = context;
        this.apkFile = apkFile;
    }

    @Override
    public void onExecute() throws Throwable {
        if (new File("/system/priv-app").exists()) {
            installDir = "/system/priv-app/";
        }

        Process process = null;
        outputStream = null;
        CmdResultOutputThread errorOutputThread = null;
        CmdResultOutputThread infoOutputThread = null;

        try {
            if (apkFile.systemApp && CommonUtils.isRoot()) //如果是系统应用并且手机已ROOT
            {
                String cmd = "su";

                GoogleLog.d(TAG, "执行命令：" + cmd);
                // The shell is driven by writing lines to its stdin; its stderr and stdout go to
                // the two output threads started next.
                process = Runtime.getRuntime().exec(cmd);
                outputStream = new DataOutputStream(process.getOutputStream());
                errorOutputThread = new CmdResultOutputThread(process.getErrorStream(), CmdResultOutputThread.Type.ERROR);
                errorOutputThread.start();
                infoOutputThread = new CmdResultOutputThread(process.getInputStream(), CmdResultOutputThread.Type.INFO);
                infoOutputThread.start();

                cmd = "cd /";
                executeCmd(cmd);
                // /system has to be writable before doRealCmd deletes or copies anything there,
                // and is set back to read-only afterwards.
                cmd = "mount -o remount,rw /system";
                executeCmd(cmd);

                doRealCmd();
                cmd = "mount -o remount,ro /system";
                executeCmd(cmd);

                cmd = "exit";
                executeCmd(cmd);

                // Writing exit lets the shell end, so waitFor returns only after every queued
                // command has run.
                process.waitFor(); // 防止进程未执行完就结束进程
                int resultCode = process.exitValue(); // 0和255视为正常结束

                if (resultCode != 0 && resultCode != 255) {
                    GoogleLog.e(TAG, "结果：" + resultCode + "(异常结束ֹ)");
                    throw new TaskExecutor.ExecuteException("安装失败（没有取到ROOT权限）");
                }

                GoogleLog.i(TAG, "结果：" + resultCode + "(正常结束ֹ)");
            } else if (apkFile.systemApp || sdkInt < 19) // 如果是系统应用但是手机没有ROOT
            {
                throw new TaskExecutor.ExecuteException("您的设备没有ROOT，无法使用");
            } else if (sdkInt >= 19) {
                // Opens the installer screen for the file at savePath and returns at once, without
                // waiting for the user's choice.
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(new File(apkFile.savePath)),
                        "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        } catch (Exception e) {
            // ExecuteException already carries a user message and passes through unchanged. Other
            // exceptions are mapped by message text in this order, so a message naming both su and
            // Permission denied gets the no-root message; String.valueOf turns a null message into
            // "null", which matches none.
            if (e instanceof TaskExecutor.ExecuteException) {
                throw e;
            } else if (String.valueOf(e.getMessage()).contains("su")) {
                e.printStackTrace();
                throw new IllegalStateException("您的设备没有ROOT，无法使用");
            } else if (String.valueOf(e.getMessage()).contains("Permission denied")) {
                e.printStackTrace();
                throw new IllegalStateException("安装失败（没有取到ROOT权限）");
            } else if (String.valueOf(e.getMessage()).contains("No such file or directory")) {
                e.printStackTrace();
                throw new IllegalStateException("安装失败(没有找到下载目录)");
            } else {
                e.printStackTrace();
                throw new IllegalStateException("安装失败");
            }
        } finally {
            // Runs on success and failure alike; each step is skipped when the installer-intent
            // path left it null.
            if (outputStream != null) {
                try {
                    GoogleLog.d(TAG, "outputStream closed");
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (errorOutputThread != null) {
                errorOutputThread.destory();
            }

            if (infoOutputThread != null) {
                infoOutputThread.destory();
            }

            if (process != null) {
                process.destroy();
            }
        }

        GoogleLog.d(TAG, "安装结束");
    }

    /**
     * 执行真正的安装命令，根据系统版本和应用区分
     *
     * @throws IOException
     */
    private void doRealCmd() throws IOException {
        // On SDK 21 and 22, an app whose name ends in PrebuiltGmsCore is copied from an unpacked
        // folder with native libraries.
        if (sdkInt == 21 || sdkInt == 22) {
            if (apkFile.appName.endsWith("PrebuiltGmsCore")) {
                doCopyForPrebuild();
                return;
            }
        }

        // With SDK 19, appName Foo and /system/priv-app/, this sends rm -r
        // '/system/priv-app/Foo.apk', rm -r '/data/data/<package>', an empty line, cat
        // '/sdcard/GoogleInstaller/download/Foo.apk' > '/system/priv-app/Foo.apk', then chmod 777
        // on that file.
        executeCmd(getRemoveSysCmd());
        executeCmd(getRemoveDataCmd());
        executeCmd(getMkDirCmd());
        executeCmd(getCopyExtraCmd());
        executeCmd(getUpdateCmd());
    }

    /**
     * Flushes so the line reaches the shell now; it neither waits for the command nor sees its
     * result.
     */
    public void executeCmd(String cmdStr) throws IOException {
        GoogleLog.d(TAG, "ִ执行命令：" + cmdStr);
        //执行命令
        outputStream.writeBytes(cmdStr + "\n");
        outputStream.flush();
    }

    public String getRemoveSysCmd() {
        // Up to SDK 20 an app is a single .apk in the install folder; from 21 on it has its own
        // folder named after appName, and the whole folder is removed.
        if (sdkInt <= 20) {
            return "rm -r " + shellQuote(installDir + apkFile.appName + ".apk");
        } else {
            return "rm -r " + shellQuote(installDir + apkFile.appName);
        }
    }

    public String getRemoveDataCmd() {
        String path = "/data/data/";
        return "rm -r " + shellQuote(path + apkFile.packageName);
    }

    public String getCopyExtraCmd() {
        if (sdkInt <= 20) {
            return getCatCmdString(downloadPath + apkFile.appName + ".apk", apkFile.appName + ".apk");
        } else {
            return getCatCmdString(downloadPath + apkFile.appName + ".apk", apkFile.appName + File.separator + apkFile.appName + ".apk");
        }
    }

    public String getMkDirCmd() {
        // Up to SDK 20 this is an empty string, which executeCmd sends as a blank line that the
        // shell ignores.
        return sdkInt > 20 ? "mkdir " + shellQuote(installDir + apkFile.appName) : "";
    }

    public String getUpdateCmd() {
        return sdkInt <= 20 ? "chmod 777" + " " + shellQuote(installDir + apkFile.appName + ".apk") : "chmod -R 777" + " " + shellQuote(installDir + apkFile.appName);
    }

    private void doCopyForPrebuild() throws IOException {
        executeCmd(getRemoveSysCmd());
        executeCmd(getRemoveDataCmd());
        // 安装
        String cmd = "mkdir -p " + installDir + "PrebuiltGmsCore/lib/arm";
        executeCmd(cmd);

        // The source is download/<appName>/<appName>.apk, not the flat download/<appName>.apk that
        // doRealCmd uses.
        cmd = getCatCmdString(downloadPath + apkFile.appName + File.separator + apkFile.appName + ".apk", apkFile.appName + File.separator + apkFile.appName + ".apk");
        executeCmd(cmd);

        String filePath = downloadPath + apkFile.appName + "/lib/arm/";
        // Each file listed for lib/arm is copied under the same name; a null or empty list copies
        // no libraries, and the install carries on.
        List<File> files = FileUtils.getFileList(filePath);
        if (files != null && files.size() > 0) {
            for (int i = 0, count = files.size(); i < count; i++) {
                cmd = getCatCmdString(filePath + files.get(i).getName(), "PrebuiltGmsCore/lib/arm/" + files.get(i).getName());
                executeCmd(cmd);
            }
        }

        executeCmd(getUpdateCmd());
        // 删除多余文件
        cmd = "rm -r " + shellQuote(downloadPath + apkFile.appName + ".zip");
        executeCmd(cmd);
    }

    /**
     * location is relative to installDir; the shell redirection writes the file as the su user and
     * replaces any file already there.
     */
    public String getCatCmdString(String filePath, String location) {
        return "cat " + shellQuote(filePath) + " > " + shellQuote(installDir + location);
    }

    /**
     * Each embedded quote becomes '\'' so the shell reads one literal word; for example it's
     * becomes 'it'\''s'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }
}
