// Stand-in replacement for the AssemblyAdapter library: only the members this app calls, written for this project.
package me.xiaopan.assemblyadapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the load-more footer of an {@link AssemblyRecyclerAdapter}. The adapter decides which
 * state the footer shows (loading, error with retry, or end) and calls the listener.
 */
public abstract class AssemblyLoadMoreRecyclerItemFactory
        extends AssemblyRecyclerItemFactory<AssemblyLoadMoreRecyclerItemFactory.AssemblyLoadMoreRecyclerItem> {
    private final OnRecyclerLoadMoreListener loadMoreListener;

    public AssemblyLoadMoreRecyclerItemFactory(OnRecyclerLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    OnRecyclerLoadMoreListener getLoadMoreListener() {
        return loadMoreListener;
    }

    /** The footer is placed by the adapter, never picked for a data item. */
    @Override
    public boolean isTarget(Object data) {
        return false;
    }

    @Override
    public abstract AssemblyLoadMoreRecyclerItem createAssemblyItem(ViewGroup parent);

    /** The footer row; it has no data of its own. */
    public abstract static class AssemblyLoadMoreRecyclerItem extends AssemblyRecyclerItem<Object> {

        public AssemblyLoadMoreRecyclerItem(int itemLayoutId, ViewGroup parent) {
            super(itemLayoutId, parent);
        }

        public AssemblyLoadMoreRecyclerItem(View itemView) {
            super(itemView);
        }

        /** The view whose tap retries after a failed load; may be null. */
        public abstract View getErrorRetryView();

        public abstract void showLoading();

        public abstract void showErrorRetry();

        public abstract void showEnd();
    }
}
