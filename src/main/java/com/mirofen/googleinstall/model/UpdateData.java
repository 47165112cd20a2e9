/*
 * Models an update check response. CheckUpdateRequestListener treats code 0 as success and offers
 * the update when versionCode exceeds the installed app's version code.
 */
package com.mirofen.googleinstall.model;

import java.io.Serializable;

/**
 * 更新APP的实体类
 */

public class UpdateData {

    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        private int versionCode;
        private String downloadUrl;
        private int isForce;  // 是否强制更新的标识
        private String updateMsg;  // 更新日志

        public int getVersionCode() {
            return versionCode;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getUpdateMsg() {
            return updateMsg;
        }

        public int getIsForce() {
            return isForce;
        }

    }
}
