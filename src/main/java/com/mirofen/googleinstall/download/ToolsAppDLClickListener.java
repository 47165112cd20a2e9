package com.mirofen.googleinstall.download;

import com.mirofen.googleinstall.model.ToolsApp;

/**
 * 工具列表：添加下载/安装回调接口
 */

public interface ToolsAppDLClickListener {
    /**
     * 开始下载
     *
     * @param toolsAppInfo
     */
    void downloadApp(ToolsApp.DataBean.ToolsAppInfo toolsAppInfo);

    /**
     * 开始安装
     *
     * @param toolsAppInfo
     */
    void installApp(ToolsApp.DataBean.ToolsAppInfo toolsAppInfo);
}
