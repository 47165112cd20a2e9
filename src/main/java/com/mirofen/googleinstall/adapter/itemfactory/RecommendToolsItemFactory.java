/*
 * Builds the recycler rows for the recommended tools list. The factory claims every
 * ToolsApp.DataBean.ToolsAppInfo item and inflates item_tools_app for it. Each AppItem finds its
 * views once and wires the button click once, then rebinds on every onSetData. The button's label,
 * enabled state and tag come from the DownloadManager status of the item's package, and the click
 * handler reads that tag back to choose installApp or downloadApp on the listener given to the
 * constructor. One SparseBooleanArray is shared by all rows and keeps each install note's
 * collapsed state by position.
 */
package com.mirofen.googleinstall.adapter.itemfactory;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.download.DownloadManager;
import com.mirofen.googleinstall.download.ToolsAppDLClickListener;
import com.mirofen.googleinstall.model.ToolsApp;
import com.mirofen.googleinstall.picasso.ImageLoader;
import com.mirofen.googleinstall.picasso.ImageLoaderUtil;
import com.mirofen.googleinstall.widget.ExpandableTextView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import me.xiaopan.assemblyadapter.AssemblyRecyclerItem;
import me.xiaopan.assemblyadapter.AssemblyRecyclerItemFactory;

/**
 * 推荐工具列表
 */
public class RecommendToolsItemFactory extends AssemblyRecyclerItemFactory {

    /**
     * May be null; the button still shows the download state, but clicks then do nothing.
     */
    private ToolsAppDLClickListener listener;
    /**
     * Shared by every AppItem this factory creates and keyed by adapter position, so a row's
     * expanded or collapsed install note survives view recycling.
     */
    private SparseBooleanArray mConvertTextCollapsedStatus = new SparseBooleanArray();

    public RecommendToolsItemFactory(ToolsAppDLClickListener dlClickListener) {
        listener = dlClickListener;
    }

    @Override
    public boolean isTarget(Object data) {
        return data instanceof ToolsApp.DataBean.ToolsAppInfo;
    }

    @Override
    public AssemblyRecyclerItem createAssemblyItem(ViewGroup parent) {
        return new AppItem(R.layout.item_tools_app, parent);
    }

    class AppItem extends AssemblyRecyclerItem<ToolsApp.DataBean.ToolsAppInfo> {

        private TextView tvDowlnload, tvAppName, tvAppShortDes;
        private ImageView ivAppIcon;
        private ExpandableTextView expandView;  // 展开详情

        public AppItem(int itemLayoutId, ViewGroup parent) {
            super(itemLayoutId, parent);
        }

        @Override
        protected void onFindViews() {
            tvAppName = (TextView) findViewById(R.id.tv_app_title);
            ivAppIcon = (ImageView) findViewById(R.id.iv_app_icon);
            tvAppShortDes = (TextView) findViewById(R.id.tv_app_short_des);
            expandView = (ExpandableTextView) findViewById(R.id.expand_text_view);
            tvDowlnload = (TextView) findViewById(R.id.tv_download);

        }

        @Override
        protected void onConfigViews(Context context) {
            tvDowlnload.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // getData() is read at click time, so the click acts on whatever item the
                    // recycled row shows now. Only the exact tag "install", set for status 2003,
                    // installs. A null tag, including after a failed download (2004), starts a
                    // download.
                    if (listener != null) {
                        if ("install".equals(v.getTag())) {
                            listener.installApp(getData());
                        } else {
                            listener.downloadApp(getData());
                        }
                    }
                }
            });
        }

        @Override
        protected void onSetData(int i, ToolsApp.DataBean.ToolsAppInfo o) {
            // Clears the tag left by an earlier binding of this recycled row. Without it, a row
            // once in the installable state would keep calling installApp after its status
            // changed.
            tvDowlnload.setTag(null);
            // 下载状态：2001、2002 下载中，2003 可安装，2004 下载失败
            switch (DownloadManager.getInstance().getDownloadStatus(o.packageName)) {
                case 2001:
                    tvDowlnload.setText("下载中");
                    tvDowlnload.setEnabled(false);
                    break;
                case 2002:
                    tvDowlnload.setText("下载中");
                    tvDowlnload.setEnabled(false);
                    break;
                case 2003:
                    tvDowlnload.setText("安装");
                    tvDowlnload.setEnabled(true);
                    tvDowlnload.setTag("install");
                    break;
                case 2004:
                    tvDowlnload.setText("下载失败");
                    tvDowlnload.setEnabled(true);
                    break;
                // Any other status, such as a package never downloaded, offers a fresh download
                // with no tag.
                default:
                    tvDowlnload.setText("下载");
                    tvDowlnload.setEnabled(true);
                    break;
            }

            tvAppName.setText(o.name);
            // A null or empty installDesc hides the expandable note entirely; otherwise the text
            // gets a heading line before it.
            if (TextUtils.isEmpty(o.installDesc)) {
                expandView.setVisibility(View.GONE);
            } else {
                expandView.setVisibility(View.VISIBLE);
                expandView.setConvertText(mConvertTextCollapsedStatus, i, "安装说明\n" + o.installDesc);
            }
            tvAppShortDes.setText(o.shortDesc);
            // The default icon is shown while the icon URL loads, and each rebinding starts a new
            // load for the row's current item.
            ImageLoader imageLoader = new ImageLoader.Builder().url(o.icon).place(R.drawable.default_icon).imgView(ivAppIcon).build();
            ImageLoaderUtil.getInstance().loadImage(imageLoader);

        }
    }
}
