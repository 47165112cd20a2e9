/*
 * Builds app storage paths under the external storage root and does small file jobs: listing a
 * directory, creating a single directory, checking that external storage is mounted and reading a
 * file's size. The path helpers only build strings and create nothing, so pair them with
 * createPathDir when the folder must exist.
 */
package com.mirofen.googleinstall.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtils {

    /**
     * 从path中获取文件列表
     *
     * @param path
     * @return
     */
    public static List<File> getFileList(String path) {
        File f = new File(path);
        // Returns null, not an empty list, when the path is missing or when listFiles gives null,
        // as it does for a plain file; callers must check for null.
        if (!f.exists()) {
            return null;
        }
        File[] files = f.listFiles();
        if (files == null) {
            return null;
        }
        List<File> resultList = new ArrayList<>();
        Collections.addAll(resultList, files);
        return resultList;
    }

    /**
     * 创建文件夹
     *
     * @param path
     */
    public static void createPathDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // mkdir creates only the last path component, so the parent must already exist; its
            // result is not checked, and the log line is written either way.
            file.mkdir();
            GoogleLog.d("Splash", "创建文件夹:" + path);
        }
    }

    /**
     * 获取Download文件路径
     *
     * @return
     */
    public static String getDownloadPath(final String filepath) {
        String filename;
        // Any value ending in root, such as root itself, maps to the download folder; otherwise
        // apps gives <external>/GoogleInstaller/download/apps.
        if (filepath.endsWith("root")) {
            filename = "GoogleInstaller/download";
        } else {
            filename = "GoogleInstaller/download" + File.separator + filepath;
        }
        return Environment.getExternalStorageDirectory().getPath() + File.separator + filename;
    }

    /**
     * 获取ToolsDownload文件路径
     *
     * @return
     */
    public static String getToolsDownloadPath(final String filepath) {
        String filename;
        if (filepath.endsWith("root")) {
            filename = "GoogleInstaller";
        } else {
            filename = "GoogleInstaller" + File.separator + filepath;
        }
        return Environment.getExternalStorageDirectory().getPath() + File.separator + filename;
    }

    /**
     * SD卡是否可用
     *
     * @return
     */
    public static boolean isExistSDCard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 取得文件大小
     *
     * @param f
     * @return
     * @throws Exception
     */
    @SuppressWarnings({"unused", "resource"})
    public static long getFileSize(File f) throws Exception {
        long size = 0;
        // A missing file yields 0; otherwise the size is the stream's available() count, read
        // right after opening.
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            size = fis.available();
            fis.close();
        } else {
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }
}
