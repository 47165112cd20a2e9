/*
 * Describes the apks the app handles. ApkInfoGson holds a list of AppInfoBean entries, and Builder
 * creates single entries from a package name. Builder sets only the name and the system flag
 * besides the package. The other public fields stay at their defaults until callers assign them
 * directly.
 */
package com.mirofen.googleinstall.model;

import java.io.Serializable;
import java.util.List;

/**
 * apk的model类
 */

public class ApkInfoGson {
    private List<AppInfoBean> data;

    public List<AppInfoBean> getData() {
        return data;
    }

    public static class AppInfoBean implements Serializable {
        public String packageName;
        public String apkUrl;
        public String appName;
        public long size;
        public String md5;
        public boolean systemApp;
        public boolean installed;  // 是否安装，标志用
        public String savePath;
        public String packagePath; // apk在手机中的存储路径
        public int versionCode;// 版本号

        /**
         * Copies four fields from the builder. apkUrl, md5, savePath, packagePath, versionCode and
         * installed keep their Java defaults.
         */
        public AppInfoBean(Builder builder) {
            packageName = builder.packageName;
            appName = builder.appName;
            size = builder.size;
            systemApp = builder.systemApp;
        }

        public static class Builder {
            private final String packageName;
            private String appName;
            private long size;
            /**
             * Entries count as system apps unless systemApp(false) is called.
             */
            private boolean systemApp = true;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            /**
             * The file name given here becomes appName.
             */
            public Builder fileName(String fileName) {
                this.appName = fileName;
                return this;
            }

            public Builder systemApp(boolean systemApp) {
                this.systemApp = systemApp;
                return this;
            }

            public AppInfoBean build() {
                return new AppInfoBean(this);
            }
        }
    }
}
