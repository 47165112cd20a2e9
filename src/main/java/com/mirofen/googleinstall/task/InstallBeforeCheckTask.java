/*
 * Checks free space before an install and throws TaskExecutor.ExecuteException at the first
 * location that is short. The copy directory is checked first, then the system app partition (only
 * for system apps), then /data/data. Each check multiplies the StatFs available blocks by the
 * block size and compares the result with the bean's size.
 */
package com.mirofen.googleinstall.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.StatFs;

import com.mirofen.googleinstall.model.ApkInfoGson;
import com.mirofen.googleinstall.utils.GoogleLog;

import java.io.File;

public class InstallBeforeCheckTask implements BaseTask {

    private Context context;
    private ApkInfoGson.AppInfoBean apkFile;

    public InstallBeforeCheckTask(Context context, ApkInfoGson.AppInfoBean apkFile) {
        this.context = context;
        this.apkFile = apkFile;
    }

    @Override
    public void onExecute() throws Throwable {
        // The first failing check aborts the rest, so the order decides which message is reported.
        File dir = getDir(context);
        checkSdCardSpace(dir, apkFile);
        if (apkFile.systemApp) {
            checkSystemSpace(apkFile);
        }
        checkDataSpace(apkFile);
    }


    /**
     * 用于安装前的拷贝
     */
    public static File getDir(Context context) {
        // Falls back to internal files storage when external storage is unavailable, and throws
        // IllegalStateException if neither directory exists.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (dir == null) {
            throw new IllegalStateException("初始化拷贝目录失败");
        }
        return dir;
    }

    /**
     * 判断SD卡是否有足够的空间存放拷贝apk
     */
    private void checkSdCardSpace(File dir, ApkInfoGson.AppInfoBean apkFile) throws TaskExecutor.ExecuteException {
        StatFs statFs = new StatFs(dir.getPath());
        // 文件系统中每一个存储区块的大小
        long blockSize = statFs.getBlockSize();
        // 可用的区块数量
        long availableBlocks = statFs.getAvailableBlocks();
        // 可用空间长度 = 区块大小 * 可用的区快数量
        long availableLength = availableBlocks * blockSize;

        // Integer division truncates the logged value, so 1,572,864 bytes prints as 1M.
        GoogleLog.d("GoogleInstaller", "SD卡存储剩余可用空间：" + availableLength / 1024 / 1024 +
                "M");

        // 需要空间
        long needLength = apkFile.size;
        GoogleLog.d("GoogleInstaller", "拷贝到SD卡需要空间：" + needLength / 1024 / 1024 + "M");
        // Equality also fails, so a 10 MB APK with exactly 10 MB free is rejected. The copy always
        // needs the full size, even when the app is already installed.
        if (needLength >= availableLength) {
            throw new TaskExecutor.ExecuteException("SD卡 剩余空间不足，无法安装");
        }
    }

    /**
     * 判断系统盘(/system/app)是否有足够的空间
     */
    private void checkSystemSpace(ApkInfoGson.AppInfoBean apkFile) throws TaskExecutor.ExecuteException {
        StatFs statFs;
        if (new File("/system/priv_app/").exists()) {
            statFs = new StatFs("/system/priv_app/");
        } else {
            statFs = new StatFs("/system/app/");
        }

        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Both factors are long, so the product cannot overflow int. For example, 4096 x 250000 =
        // 1,024,000,000 bytes.
        long availableLength = availableBlocks * blockSize;
        GoogleLog.d("GoogleInstaller", "/system/app/ 剩余可用空间：" + availableLength / 1024 /
                1024 + "M");
        long needLength = 0;
        // An already installed app needs no new space here. With a need of 0, the check still
        // fails when available space is exactly 0, since 0 >= 0.
        if (!apkFile.installed) {
            needLength += apkFile.size;
        }
        GoogleLog.d("GoogleInstaller", "/system/app/ 需要空间：" + needLength / 1024 / 1024 +
                "M");
        if (needLength >= availableLength) {
            throw new TaskExecutor.ExecuteException("/system/app 剩余空间不足，无法安装");
        }
    }

    /**
     * 判断系统盘(/data/data)是否有足够的空间
     */
    @SuppressLint("SdCardPath")
    private void checkDataSpace(ApkInfoGson.AppInfoBean apkFile) throws TaskExecutor.ExecuteException {
        StatFs statFs = new StatFs("/data/data/");
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        long availableLength = availableBlocks * blockSize;
        GoogleLog.d("GoogleInstaller", "/data/data/ 剩余可用空间：" + availableLength / 1024 /
                1024 + "M");
        long needLength = 0;
        // Same rule as the system check: only an app that is not yet installed counts its size
        // against /data/data.
        if (!apkFile.installed) {
            needLength += apkFile.size;
        }
        GoogleLog.d("GoogleInstaller", "/data/data/ 需要空间：" + needLength / 1024 / 1024 + "M");
        if (needLength >= availableLength) {
            throw new TaskExecutor.ExecuteException("/data/data/ 剩余空间不足，无法安装");
        }
    }
}
