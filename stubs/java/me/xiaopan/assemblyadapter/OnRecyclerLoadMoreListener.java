// Stand-in replacement for the AssemblyAdapter library: only the members this app calls, written for this project.
package me.xiaopan.assemblyadapter;

/**
 * Told when the load-more footer comes into view and the next page should be loaded.
 */
public interface OnRecyclerLoadMoreListener {
    void onLoadMore(AssemblyRecyclerAdapter adapter);
}
