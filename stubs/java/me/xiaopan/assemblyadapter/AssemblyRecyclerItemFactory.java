// Stand-in replacement for the AssemblyAdapter library: only the members this app calls, written for this project.
package me.xiaopan.assemblyadapter;

import android.view.ViewGroup;

/**
 * Makes the rows for one kind of data in an {@link AssemblyRecyclerAdapter}.
 */
public abstract class AssemblyRecyclerItemFactory<ITEM extends AssemblyRecyclerItem<?>> {

    /** True when this factory draws the given data item. */
    public abstract boolean isTarget(Object data);

    public abstract ITEM createAssemblyItem(ViewGroup parent);
}
