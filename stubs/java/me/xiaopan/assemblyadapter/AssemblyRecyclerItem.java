// Stand-in replacement for the AssemblyAdapter library: only the members this app calls, written for this project.
package me.xiaopan.assemblyadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of an {@link AssemblyRecyclerAdapter}: owns the row's view and the data bound to it.
 * onFindViews and onConfigViews run once after creation, onSetData on every bind.
 */
public abstract class AssemblyRecyclerItem<DATA> {
    private final View itemView;
    private final Holder holder;
    private DATA data;

    public AssemblyRecyclerItem(int itemLayoutId, ViewGroup parent) {
        this(LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false));
    }

    public AssemblyRecyclerItem(View itemView) {
        this.itemView = itemView;
        this.holder = new Holder(itemView, this);
    }

    protected abstract void onFindViews();

    protected abstract void onConfigViews(Context context);

    protected abstract void onSetData(int position, DATA data);

    protected View findViewById(int id) {
        return itemView.findViewById(id);
    }

    public DATA getData() {
        return data;
    }

    public View getItemView() {
        return itemView;
    }

    /** Runs the one-time setup; called by the adapter right after the item is created. */
    void init() {
        onFindViews();
        onConfigViews(itemView.getContext());
    }

    void setData(int position, DATA data) {
        this.data = data;
        onSetData(position, data);
    }

    RecyclerView.ViewHolder getViewHolder() {
        return holder;
    }

    /** The RecyclerView side of an item. */
    static class Holder extends RecyclerView.ViewHolder {
        final AssemblyRecyclerItem<?> item;

        Holder(View itemView, AssemblyRecyclerItem<?> item) {
            super(itemView);
            this.item = item;
        }
    }
}
