// Stand-in replacement for the AssemblyAdapter library: only the members this app calls, written for this project.
package me.xiaopan.assemblyadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter whose rows come from item factories: each data item is drawn by the first
 * factory whose isTarget is true. With a load-more factory set, a footer row follows the data
 * (only while there is data) and asks the listener for the next page when it is bound.
 */
public class AssemblyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_LOAD_MORE = Integer.MAX_VALUE;

    private List dataList;
    private final List<AssemblyRecyclerItemFactory<?>> itemFactories = new ArrayList<AssemblyRecyclerItemFactory<?>>();
    private AssemblyLoadMoreRecyclerItemFactory loadMoreFactory;
    private AssemblyLoadMoreRecyclerItemFactory.AssemblyLoadMoreRecyclerItem loadMoreItem;

    private boolean loadMoreEnd;
    private boolean loadMoreFailed;
    private boolean loadMoreRunning;
    /** Data count when the running load started; a change means its data have arrived. */
    private int loadStartCount;

    public AssemblyRecyclerAdapter(List dataList) {
        this.dataList = dataList;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onDataMaybeArrived();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onDataMaybeArrived();
            }
        });
    }

    public void addItemFactory(AssemblyRecyclerItemFactory<?> itemFactory) {
        itemFactories.add(itemFactory);
    }

    public void setLoadMoreItem(AssemblyLoadMoreRecyclerItemFactory loadMoreFactory) {
        this.loadMoreFactory = loadMoreFactory;
        loadMoreItem = null;
        loadMoreEnd = false;
        loadMoreFailed = false;
        loadMoreRunning = false;
    }

    @SuppressWarnings("unchecked")
    public void addAll(Collection collection) {
        if (collection == null || collection.isEmpty()) {
            return;
        }
        if (dataList == null) {
            dataList = new ArrayList();
        }
        dataList.addAll(collection);
        loadMoreRunning = false;
        loadMoreFailed = false;
        notifyDataSetChanged();
    }

    /** With true the footer shows its end state and no more pages are asked for. */
    public void setLoadMoreEnd(boolean end) {
        loadMoreEnd = end;
        loadMoreRunning = false;
        if (loadMoreItem != null) {
            if (end) {
                loadMoreItem.showEnd();
            } else if (loadMoreFailed) {
                loadMoreItem.showErrorRetry();
            } else {
                loadMoreItem.showLoading();
            }
        }
    }

    /** True when a load-more factory is set and the footer row is shown. */
    public boolean hasLoadMoreFooter() {
        return loadMoreFactory != null && getDataCount() > 0;
    }

    /** The running load failed: the footer shows its error state until the retry view is tapped. */
    public void loadMoreFailed() {
        loadMoreFailed = true;
        loadMoreRunning = false;
        if (loadMoreItem != null && !loadMoreEnd) {
            loadMoreItem.showErrorRetry();
        }
    }

    @Override
    public int getItemCount() {
        return getDataCount() + (hasLoadMoreFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooterPosition(position)) {
            return VIEW_TYPE_LOAD_MORE;
        }
        Object data = dataList.get(position);
        for (int i = 0; i < itemFactories.size(); i++) {
            if (itemFactories.get(i).isTarget(data)) {
                return i;
            }
        }
        throw new IllegalStateException("No item factory for position " + position + ": "
                + (data != null ? data.getClass().getName() : "null"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOAD_MORE) {
            final AssemblyLoadMoreRecyclerItemFactory.AssemblyLoadMoreRecyclerItem item =
                    loadMoreFactory.createAssemblyItem(parent);
            item.init();
            View retryView = item.getErrorRetryView();
            if (retryView != null) {
                retryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryLoadMore(item);
                    }
                });
            }
            return item.getViewHolder();
        }
        AssemblyRecyclerItem<?> item = itemFactories.get(viewType).createAssemblyItem(parent);
        item.init();
        return item.getViewHolder();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AssemblyRecyclerItem<Object> item = (AssemblyRecyclerItem<Object>) ((AssemblyRecyclerItem.Holder) holder).item;
        if (isFooterPosition(position)) {
            bindLoadMore((AssemblyLoadMoreRecyclerItemFactory.AssemblyLoadMoreRecyclerItem) item, position);
        } else {
            item.setData(position, dataList.get(position));
        }
    }

    private void bindLoadMore(AssemblyLoadMoreRecyclerItemFactory.AssemblyLoadMoreRecyclerItem item, int position) {
        loadMoreItem = item;
        item.setData(position, null);
        if (loadMoreEnd) {
            item.showEnd();
        } else if (loadMoreFailed) {
            item.showErrorRetry();
        } else {
            item.showLoading();
            if (!loadMoreRunning) {
                startLoadMore();
            }
        }
    }

    private void retryLoadMore(AssemblyLoadMoreRecyclerItemFactory.AssemblyLoadMoreRecyclerItem item) {
        if (!loadMoreFailed || loadMoreEnd || loadMoreRunning) {
            return;
        }
        loadMoreFailed = false;
        item.showLoading();
        startLoadMore();
    }

    private void startLoadMore() {
        OnRecyclerLoadMoreListener listener = loadMoreFactory.getLoadMoreListener();
        if (listener == null) {
            return;
        }
        loadMoreRunning = true;
        loadStartCount = getDataCount();
        listener.onLoadMore(this);
    }

    private void onDataMaybeArrived() {
        if (loadMoreRunning && getDataCount() != loadStartCount) {
            loadMoreRunning = false;
        }
    }

    private boolean isFooterPosition(int position) {
        return hasLoadMoreFooter() && position == getDataCount();
    }

    private int getDataCount() {
        return dataList != null ? dataList.size() : 0;
    }
}
