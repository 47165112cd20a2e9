/*
 * Shows a paged list of tool apps for one category named by the launch intent, and lets each app
 * be downloaded and installed. onCreate calls deleteAll on the shared DownloadManager, reads the
 * page name, sets up the toolbar and list, and then posts the first page request to the endpoint
 * that the name selects. FindAppsListener fills the adapter: the first page adds a header string
 * and its items, and later pages are appended while the start offset advances. Download and
 * install callbacks record numeric status codes per package name in DownloadManager and refresh
 * the adapter. onDestroy cancels only the most recent HTTP request future.
 */
package com.mirofen.googleinstall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.adapter.itemfactory.LoadMoreRecyclerListItemFactory;
import com.mirofen.googleinstall.adapter.itemfactory.RecommendToolsItemFactory;
import com.mirofen.googleinstall.adapter.itemfactory.ToolsAppTitleItemFactory;
import com.mirofen.googleinstall.download.DownloadManager;
import com.mirofen.googleinstall.download.ToolsAppDLClickListener;
import com.mirofen.googleinstall.model.ToolsApp;
import com.mirofen.googleinstall.net.JsonParams;
import com.mirofen.googleinstall.task.InstallCommonTask;
import com.mirofen.googleinstall.task.TaskExecutor;
import com.mirofen.googleinstall.utils.CommonUtils;
import com.mirofen.googleinstall.utils.FileUtils;
import com.mirofen.googleinstall.utils.GoogleLog;
import com.mirofen.googleinstall.utils.GrowingUtil;
import com.mirofen.googleinstall.utils.MessageDigestUtils;
import com.mirofen.googleinstall.widget.HintView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import me.xiaopan.android.gohttp.DownloadHttpResponseHandler;
import me.xiaopan.android.gohttp.GoHttp;
import me.xiaopan.android.gohttp.HttpHelper;
import me.xiaopan.android.gohttp.HttpRequest;
import me.xiaopan.android.gohttp.HttpRequestFuture;
import me.xiaopan.android.gohttp.JsonHttpResponseHandler;
import me.xiaopan.android.gohttp.MethodType;
import me.xiaopan.assemblyadapter.AssemblyRecyclerAdapter;
import me.xiaopan.assemblyadapter.OnRecyclerLoadMoreListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ToolsActivty extends BaseActivity implements ToolsAppDLClickListener, OnRecyclerLoadMoreListener {
    /**
     * Intent extra key written by launchActivity and read back in handleIntent.
     */
    private static String PAGE_NAME = "page_name";
    private static String TAG = "ToolsActivity";
    @Bind(R.id.tv_toolbar_title)
    TextView tvToolbarTitle;
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.rv_tools_list)
    RecyclerView rvToolsList;
    /**
     * Kept so the inner listener classes can pass this activity as the Context for toasts and the
     * install task.
     */
    private ToolsActivty activity;
    /**
     * Backing list for mAdapter; on the first page it receives one title/description String
     * followed by ToolsAppInfo items.
     */
    private List<Object> datas;
    /**
     * Offset of the next page to request; it grows by the number of items each successful page
     * returns.
     */
    private int start = 0;
    /**
     * Page size sent with each request and also the threshold for spotting the last page: a
     * shorter page ends loading.
     */
    private int size = 20;
    /**
     * False until the first page has been handled; it chooses between filling datas with a header
     * plus items and appending through mAdapter.addAll.
     */
    private boolean isLoadMore = false;
    private AssemblyRecyclerAdapter mAdapter;
    private String pageName;
    /**
     * Holds only the latest request, whether a list page or an app download, and that is the one
     * onDestroy cancels.
     */
    private HttpRequestFuture httpRequestFuture;
    private DownloadManager downloadManager;
    private String baseUrl;
    private String description;
    @Bind(R.id.hint_view)
    HintView hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);
        // Binding must come before handleIntent, which writes to tvToolbarTitle.
        ButterKnife.bind(this);
        activity = this;
        downloadManager = DownloadManager.getInstance();
        downloadManager.deleteAll();
        // handleIntent has to run before initData, which compares pageName to choose baseUrl.
        handleIntent();
        initToolbar();
        initView();
        initData();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        pageName = intent.getStringExtra(PAGE_NAME);
        GrowingUtil.setPageName(this, pageName);
        tvToolbarTitle.setText(pageName);
    }

    private void initToolbar() {
        // The toolbar's own title is blanked because the page name is shown in tvToolbarTitle
        // instead.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back_mtrl_am_alpha);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initView() {
        rvToolsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvToolsList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Shows the loading hint, sets baseUrl by exact match of pageName against four category
     * titles, builds the adapter with two item factories and a load-more footer, then requests the
     * first page.
     */
    private void initData() {
        // The hint stays up until onCompleted, onFailed or onCanceled hides it.
        hintView.loading().show();
        datas = new ArrayList<>();
        //ROOT工具
        if (pageName.equals("ROOT工具")) baseUrl = "http://www.app-tools.example:8080/appstore/api/application/root/list";
        //游戏辅助工具
        if (pageName.equals("游戏辅助工具")) baseUrl = "http://www.app-tools.example:8080/appstore/api/application/assistant/list";
        //科学上网工具
        if (pageName.equals("科学上网工具")) baseUrl = "http://www.app-tools.example:8080/appstore/api/application/vpn/list";
        //Google全收录
        if (pageName.equals("Google全收录")) baseUrl = "http://www.app-tools.example:8080/appstore/api/application/google/list";

        mAdapter = new AssemblyRecyclerAdapter(datas);
        mAdapter.addItemFactory(new ToolsAppTitleItemFactory());
        mAdapter.addItemFactory(new RecommendToolsItemFactory(this));

        // The footer factory is given this activity, which implements OnRecyclerLoadMoreListener,
        // so scrolling to the footer ends up in onLoadMore.
        mAdapter.setLoadMoreItem(new LoadMoreRecyclerListItemFactory(this));
        rvToolsList.setAdapter(mAdapter);

        loadData();
    }


    /**
     * Sends one form field "param" holding the JSON built from the current start and size, POSTed
     * to baseUrl, with the result parsed into ToolsApp and passed to FindAppsListener.
     */
    private void loadData() {
        String params = JsonParams.getToolsAppList(start, size);
        GoogleLog.w("params", params);
        List<BasicNameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("param", params));
        // If building the form entity throws, only the stack trace is printed and no listener
        // callback runs for this page.
        try {
            httpRequestFuture = GoHttp.with(getBaseContext())
                    .newRequest(baseUrl, new JsonHttpResponseHandler(ToolsApp.class), new FindAppsListener())
                    .entity(new UrlEncodedFormEntity(pairs))
                    .method(MethodType.POST)
                    .go();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onLoadMore(AssemblyRecyclerAdapter assemblyRecyclerAdapter) {
        // By the time the footer asks, isLoadMore is true, so this page is appended from the
        // current start offset.
        loadData();
    }

    class FindAppsListener implements HttpRequest.Listener<ToolsApp> {

        @Override
        public void onStarted(HttpRequest httpRequest) {

        }

        @Override
        public void onCanceled(HttpRequest httpRequest) {
            if (hintView.isShowing()) {
                hintView.hidden();
            }
        }

        @Override
        public void onCompleted(HttpRequest httpRequest, HttpResponse httpResponse, ToolsApp toolsApp, boolean cached, boolean completedCallback) {


            if (hintView.isShowing()) {
                hintView.hidden();
            }

            // Only a non-null response whose code is 0 is treated as data; anything else falls
            // through to onFailed with a null failure.
            if (toolsApp != null) {
                if (toolsApp.getCode() == 0) {
                    List<ToolsApp.DataBean.ToolsAppInfo> tempData = toolsApp.getData().getList();

                    // A null list still refreshes the adapter but leaves start and isLoadMore as
                    // they were.
                    if (null != tempData) {
                        if (isLoadMore) {
                            if (tempData.size() > 0) {
                                mAdapter.addAll(tempData);
                                // Example with size 20: a full page moves start from 20 to 40 and
                                // keeps load-more open, while a page of 7 moves it to 27 and marks
                                // the end.
                                start = start + tempData.size();
                                if (tempData.size() < size)
                                    mAdapter.setLoadMoreEnd(true);
                            } else {
                                //全部加载完毕，显示END
                                mAdapter.setLoadMoreEnd(true);
                            }
                        } else {
                            // The header string, title and description joined by a newline, is
                            // added only here, and isLoadMore then turns true, so it appears once.
                            description = toolsApp.getData().getDescription();
                            datas.add(toolsApp.getData().getTitle() + "\n" + description);
                            if (tempData.size() > 0) {
                                datas.addAll(tempData);
                                start = start + tempData.size();
                                if (tempData.size() < size)
                                    mAdapter.setLoadMoreEnd(true);
                            } else {
                                //全部加载完毕，显示END
                                mAdapter.setLoadMoreEnd(true);
                            }
                            isLoadMore = true;
                        }
                    }
                    refreshAdapter();
                    return;
                }
            }
            // Passing null for failure is fine here because this onFailed does not read it.
            onFailed(httpRequest, httpResponse, null, cached, completedCallback);
        }

        @Override
        public void onFailed(HttpRequest httpRequest, HttpResponse httpResponse, HttpRequest.Failure failure, boolean cached, boolean completedCallback) {

            if (hintView.isShowing()) {
                hintView.hidden();
            }
            // The same toast is shown for network failures and for responses rejected in
            // onCompleted.
            CommonUtils.showToast(activity, R.string.network_busy);
            // loadMoreFailed is called only when the adapter reports a load-more footer.
            if (mAdapter != null && mAdapter.hasLoadMoreFooter()) {
                mAdapter.loadMoreFailed();
            }
        }
    }


    /**
     * Saves to "<name>.gak" in the tools download folder, deleting any earlier copy first, and
     * replaces httpRequestFuture with this download.
     */
    @Override
    public void downloadApp(ToolsApp.DataBean.ToolsAppInfo appInfo) {
        //如果以前下载过则删除这个重新下载
        String gakName = appInfo.name + ".gak";
        File saveFile = new File(FileUtils.getToolsDownloadPath(gakName));
        if (saveFile.exists()) {
            saveFile.delete();
        }
        GoHttp goHttp = GoHttp.with(getBaseContext());
        HttpHelper httpHelper = new HttpHelper(goHttp, appInfo.apkUrl,
                new DownloadHttpResponseHandler(saveFile),
                new DownloadAPKListener(appInfo));
        httpRequestFuture = httpHelper.go();

    }

    @Override
    public void installApp(ToolsApp.DataBean.ToolsAppInfo appInfo) {
        new TaskExecutor(new InstallListener())
                .addTask(new InstallCommonTask(activity, appInfo.name))
                .execute(0);
        // Status 3001 is set right after the install task is started, not when it finishes;
        // InstallListener only reports errors.
        updateDownloadStatus(appInfo, 3001);
        refreshAdapter();
    }

    private void refreshAdapter() {
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 下载应用程序监听器
     */
    private class DownloadAPKListener implements HttpRequest.Listener<File> {
        /**
         * The app this download belongs to: its packageName keys the status, its name names the
         * files, and its md5 is checked.
         */
        private ToolsApp.DataBean.ToolsAppInfo appInfo;

        public DownloadAPKListener(ToolsApp.DataBean.ToolsAppInfo appInfo) {
            this.appInfo = appInfo;
        }

        @Override
        public void onStarted(HttpRequest httpRequest) {
            GoogleLog.d(TAG, "正在下载------" + appInfo.name);
            // Each download moves through status 2001 at start, then 2003 after a successful check
            // or 2004 on any failure.
            updateDownloadStatus(appInfo, 2001);
        }

        @Override
        public void onCanceled(HttpRequest httpRequest) {

        }

        @Override
        public void onCompleted(HttpRequest httpRequest, HttpResponse httpResponse, File file, boolean cached, boolean completedCallback) {

            GoogleLog.d(TAG, "下载完成------" + appInfo.name);

            //把gak重命名成apk
            String md5 = null;
            File oldFile = new File(file.getPath());
            File newFile = new File(FileUtils.getToolsDownloadPath(appInfo.name + ".apk"));
            // The MD5 is computed only if the .gak file is renamed to "<name>.apk"; a failed
            // rename leaves md5 null and takes the failure branch.
            if (oldFile.renameTo(newFile)) {
                md5 = MessageDigestUtils.getFileMD5(newFile);
                GoogleLog.d(TAG, "重命名成功" + newFile.getPath());
            }
            // The comparison ignores case; on a mismatch both the renamed and the original file
            // are deleted when they exist.
            if (null != md5 && md5.equalsIgnoreCase(appInfo.md5)) {
                GoogleLog.d(TAG, "md5校验成功" + newFile.getPath());
                updateDownloadStatus(appInfo, 2003);
            } else {
                GoogleLog.d(TAG, "md5校验失败" + newFile.getPath());
                if (newFile.exists()) {
                    newFile.delete();
                }
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                updateDownloadStatus(appInfo, 2004);
            }
        }

        @Override
        public void onFailed(HttpRequest httpRequest, HttpResponse httpResponse, HttpRequest.Failure failure, boolean cached, boolean completedCallback) {
            // Network failure records 2004 and shows the failure's message.
            updateDownloadStatus(appInfo, 2004);
            CommonUtils.showToast(activity, failure.getMessage());
        }
    }

    /**
     * Reports only install errors, through a toast of the throwable's message; success needs no
     * action here.
     */
    private class InstallListener implements TaskExecutor.ExecutorListener {

        @Override
        public void onStarted() {

        }

        @Override
        public void onFinished(Throwable throwable) {
            if (throwable != null) {
                CommonUtils.showToast(activity, throwable.getMessage());
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the latest stored future is cancelled, and only if it is not already cancelled.
        if (httpRequestFuture != null && !httpRequestFuture.isCanceled())
            httpRequestFuture.cancel(true);
    }

    /**
     * pageName must equal one of the four category titles checked in initData for a list endpoint
     * to be chosen.
     */
    public static void launchActivity(Context context, String pageName) {
        Intent intent = new Intent();
        intent.putExtra(PAGE_NAME, pageName);
        intent.setClass(context, ToolsActivty.class);
        context.startActivity(intent);
    }


    /**
     * Records the status under the app's package name in DownloadManager and then redraws the
     * list.
     */
    public void updateDownloadStatus(ToolsApp.DataBean.ToolsAppInfo appInfo, int status) {
        downloadManager.setDownloadStatus(appInfo.packageName, status);
        refreshAdapter();
    }
}
