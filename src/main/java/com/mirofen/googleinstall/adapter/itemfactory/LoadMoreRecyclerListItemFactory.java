/*
 * Builds the footer row of a load-more list from list_footer_load_more, with three child views for
 * the loading, failed-and-retry and no-more states. The AssemblyLoadMoreRecyclerItemFactory base
 * calls showLoading, showErrorRetry and showEnd. Each of these goes through show, which leaves
 * exactly one of the three views visible. The listener given to the constructor is passed straight
 * to the base class.
 */
package com.mirofen.googleinstall.adapter.itemfactory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mirofen.googleinstall.R;

import me.xiaopan.assemblyadapter.AssemblyLoadMoreRecyclerItemFactory;
import me.xiaopan.assemblyadapter.OnRecyclerLoadMoreListener;

/**
 * 列表底部：加载中 / 加载失败点击重试 / 没有更多了
 */
public class LoadMoreRecyclerListItemFactory extends AssemblyLoadMoreRecyclerItemFactory {

    public LoadMoreRecyclerListItemFactory(OnRecyclerLoadMoreListener eventListener) {
        super(eventListener);
    }

    @Override
    public AssemblyLoadMoreRecyclerItem createAssemblyItem(ViewGroup parent) {
        return new LoadMoreListItem(R.layout.list_footer_load_more, parent);
    }

    /**
     * Holds the three state views found in onFindViews; they have to be found before any show
     * call.
     */
    public class LoadMoreListItem extends AssemblyLoadMoreRecyclerItem {
        private View loadingView;
        private View errorView;
        private View endView;

        public LoadMoreListItem(int itemLayoutId, ViewGroup parent) {
            super(itemLayoutId, parent);
        }

        @Override
        protected void onFindViews() {
            loadingView = findViewById(R.id.ll_load_more_loading);
            errorView = findViewById(R.id.tv_load_more_error);
            endView = findViewById(R.id.tv_load_more_end);
        }

        /**
         * The footer carries no item data, so configuration and data binding do nothing.
         */
        @Override
        protected void onConfigViews(Context context) {
        }

        @Override
        protected void onSetData(int position, Object o) {
        }

        /**
         * Hands the base class the error view as the view to tap for a retry.
         */
        @Override
        public View getErrorRetryView() {
            return errorView;
        }

        @Override
        public void showLoading() {
            show(loadingView);
        }

        @Override
        public void showErrorRetry() {
            show(errorView);
        }

        @Override
        public void showEnd() {
            show(endView);
        }

        /**
         * Makes the given view visible and hides the other two with GONE, so they take no space.
         * For example, show(endView) leaves only the no-more text.
         */
        private void show(View view) {
            loadingView.setVisibility(view == loadingView ? View.VISIBLE : View.GONE);
            errorView.setVisibility(view == errorView ? View.VISIBLE : View.GONE);
            endView.setVisibility(view == endView ? View.VISIBLE : View.GONE);
        }
    }
}
