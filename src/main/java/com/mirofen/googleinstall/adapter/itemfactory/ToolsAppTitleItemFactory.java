/*
 * Builds header rows for the tools list. Any String item in the adapter data is claimed by this
 * factory and shown in an ExpandableTextView from item_tools_title. Collapse state is kept per
 * adapter position in a SparseBooleanArray owned by this factory, separate from the one used for
 * app rows.
 */
package com.mirofen.googleinstall.adapter.itemfactory;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.widget.ExpandableTextView;

import me.xiaopan.assemblyadapter.AssemblyRecyclerItem;
import me.xiaopan.assemblyadapter.AssemblyRecyclerItemFactory;

/**
 * 工具列表：标题
 */

public class ToolsAppTitleItemFactory extends AssemblyRecyclerItemFactory{
    private SparseBooleanArray mConvertTextCollapsedStatus = new SparseBooleanArray();

    @Override
    public boolean isTarget(Object data) {
        // Every String in the data matches, so strings can't stand for any other row type in the
        // same adapter.
        return data instanceof String;
    }

    @Override
    public AssemblyRecyclerItem createAssemblyItem(ViewGroup parent) {
        return new ToolsAppTitleItem(R.layout.item_tools_title, parent);
    }

    class ToolsAppTitleItem extends AssemblyRecyclerItem<String>{

        private ExpandableTextView expandableTextView;

        public ToolsAppTitleItem(int itemLayoutId, ViewGroup parent) {
            super(itemLayoutId, parent);
        }

        @Override
        protected void onFindViews() {
            expandableTextView = (ExpandableTextView) findViewById(R.id.expand_text_tv);
        }

        @Override
        protected void onConfigViews(Context context) {

        }

        @Override
        protected void onSetData(int i, String s) {
            // Passes the state array and position so that a reused row reopens the text in the
            // state the user left it.
            expandableTextView.setConvertText(mConvertTextCollapsedStatus,i,s);
        }
    }
}
