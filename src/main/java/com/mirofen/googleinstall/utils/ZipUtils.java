/*
 * Extracts a zip archive, which may be password protected, into a target folder while a separate
 * thread reports progress to a Handler. unZip validates the archive and rejects entries that
 * resolve outside the target. It then starts the reporter and extracts on the calling thread. Both
 * threads share the archive's ProgressMonitor, which the reporter polls until it reaches 100
 * percent, which unZip sets after success, or shows an error, which unZip records before
 * rethrowing.
 */
package com.mirofen.googleinstall.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;

public class ZipUtils {

    private static String TAG = "ZipUtils";

    /**
     * 解压
     *
     * @param mSourceZip
     * @param mTargetFolder
     * @param handler
     * @throws ZipException
     */

    public static void unZip(final File mSourceZip, final String mTargetFolder, final Handler handler,
                             final boolean isDeleteZip, String password) throws ZipException {
        GoogleLog.d(TAG, "开始解压");
        ZipFile zipFile = new ZipFile(mSourceZip);
        zipFile.setFileNameCharset("GBK");
        if (!zipFile.isValidZipFile()) {
            throw new ZipException("valid exception");
        }
        File targetFolder = new File(mTargetFolder);
        if (targetFolder.isDirectory()) {
            if (!targetFolder.exists()) {
                targetFolder.mkdir();
            }
        }
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }
        // Runs before the reporter starts, so a rejected entry throws before any handler message
        // is sent and before anything is extracted.
        checkEntryPaths(zipFile, mTargetFolder);
        final ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (handler == null) {
                        return;
                    }
                    // 10000 开始, 10001 进度, 10002 完成, 10003 出错
                    handler.sendEmptyMessage(10000);
                    while (true) {
                        // Every 50 ms a 10001 message carries the current percentage under
                        // PERCENT; reaching 100 sends 10002 and ends the loop, so completion is
                        // preceded by a progress message at 100.
                        Thread.sleep(50);
                        int percentDone = progressMonitor.getPercentDone();
                        Bundle bundle = new Bundle();
                        bundle.putInt("PERCENT", percentDone);
                        Message msg = new Message();
                        msg.what = 10001;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        if (percentDone >= 100) {
                            handler.sendEmptyMessage(10002);
                            break;
                        }
                        // An error recorded on the monitor is rethrown here so that the catch
                        // below sends 10003 with its message under ERROR.
                        if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                            throw new ZipException(progressMonitor.getException().getMessage());
                        }
                    }
                } catch (InterruptedException | ZipException e) {
                    e.printStackTrace();
                    Bundle bundle = new Bundle();
                    bundle.putString("ERROR", e.getMessage());
                    Message msg = new Message();
                    msg.what = 10003;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } finally {
                    // Because deletion sits in finally, with isDeleteZip it follows either the
                    // completion report or the error report.
                    if (isDeleteZip) {
                        mSourceZip.delete();
                    }
                }
            }
        });
        thread.start();

        // Extraction runs synchronously on the caller, so unZip returns only after all entries are
        // written or an exception is thrown; hidden-file attributes from the archive are not
        // applied.
        zipFile.setRunInThread(false);
        UnzipParameters parameters = new UnzipParameters();
        parameters.setIgnoreHiddenFileAttribute(true);
        try {
            zipFile.extractAll(mTargetFolder, parameters);
        } catch (ZipException e) {
            // Marking the monitor as failed lets the polling thread stop and report the error, and
            // the exception still reaches the caller.
            progressMonitor.endProgressMonitorError(e);
            throw e;
        }
        // zip4j leaves the percentage below 100 when it extracts on the calling thread
        progressMonitor.setPercentDone(100);
    }

    private static void checkEntryPaths(ZipFile zipFile, String targetFolder) throws ZipException {
        try {
            String basePath = new File(targetFolder).getCanonicalPath();
            // Appending the separator stops a sibling such as /data/outx from passing as inside
            // /data/out.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            List<?> headers = zipFile.getFileHeaders();
            if (headers == null) {
                return;
            }
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                String entryPath = new File(targetFolder, name).getCanonicalPath();
                // Canonical paths resolve .. segments, so with target /sdcard/x an entry ../a.apk
                // becomes /sdcard/a.apk and is rejected; an entry that resolves to the target
                // itself is allowed.
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                    throw new ZipException("invalid entry: " + name);
                }
            }
        } catch (IOException e) {
            throw new ZipException(e.getMessage());
        }
    }

}
