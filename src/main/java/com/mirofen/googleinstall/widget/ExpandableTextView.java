/*
 * A vertical layout holding a content TextView and a toggle TextView, both built in code.
 * applyState limits the content to 3 lines when collapsed or leaves it unlimited when expanded,
 * and sets the toggle label to match. In a list, setConvertText restores the state for the row's
 * position from a SparseBooleanArray owned by the caller. onClick writes each toggle back to that
 * array, so a recycled view shows the state its row had.
 */
package com.mirofen.googleinstall.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirofen.googleinstall.R;

/**
 * 可展开的文本：默认收起只显示几行，点击在展开/收起之间切换。
 * 收起状态按列表位置记在调用方的 SparseBooleanArray 里，复用时恢复。
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private static final int COLLAPSED_LINES = 3;

    private TextView tvContent;
    private TextView tvToggle;
    private boolean collapsed = true;
    private SparseBooleanArray collapsedStatus;
    private int position;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tvContent = new TextView(context);
        tvContent.setEllipsize(TextUtils.TruncateAt.END);
        tvToggle = new TextView(context);
        tvToggle.setTextColor(getResources().getColor(R.color.js_blue));
        addView(tvContent);
        addView(tvToggle);
        setOnClickListener(this);
        applyState();
    }

    public void setConvertText(SparseBooleanArray collapsedStatus, int position, String text) {
        this.collapsedStatus = collapsedStatus;
        this.position = position;
        // A position that was never toggled defaults to collapsed.
        collapsed = collapsedStatus.get(position, true);
        tvContent.setText(text);
        applyState();
    }

    @Override
    public void onClick(View v) {
        collapsed = !collapsed;
        // Before setConvertText is called there is no array to record in, so a tap changes only
        // this view.
        if (collapsedStatus != null) {
            collapsedStatus.put(position, collapsed);
        }
        applyState();
    }

    private void applyState() {
        tvContent.setMaxLines(collapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
        tvToggle.setText(collapsed ? R.string.expand : R.string.collapse);
    }
}
