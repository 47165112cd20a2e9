/*
 * Models the tools list response: a code, and data holding a title, a description and a list of
 * ToolsAppInfo entries. Only getters are provided. ToolsAppInfo exposes public fields that row
 * binding reads directly.
 */
package com.mirofen.googleinstall.model;

import java.util.List;

/**
 * 工具列表的model类
 */

public class ToolsApp {

    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String title;
        private String description;
        private List<ToolsAppInfo> list;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public List<ToolsAppInfo> getList() {
            return list;
        }

        /**
         * packageName keys the download status lookup, and an empty installDesc hides the install
         * note.
         */
        public static class ToolsAppInfo {

            public String icon;
            public String name;
            public String shortDesc;
            public String packageName;
            public String apkUrl;
            public String md5;
            public String installDesc;
        }
    }
}
