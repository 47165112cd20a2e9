/*
 * A centered loading indicator: a progress spinner above a hint text, built in code and stacked
 * vertically inside the frame. loading() prepares the spinner and text and returns the view, so
 * calls can be chained as loading().show(). show and hidden switch the whole view between VISIBLE
 * and GONE.
 */
package com.mirofen.googleinstall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirofen.googleinstall.R;

/**
 * 列表加载提示：转圈 + “加载中…”
 */
public class HintView extends FrameLayout {

    private ProgressBar progressBar;
    private TextView tvHint;

    public HintView(Context context) {
        this(context, null);
    }

    public HintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        progressBar = new ProgressBar(context);
        tvHint = new TextView(context);
        content.addView(progressBar);
        content.addView(tvHint);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * 准备加载中的样子
     */
    public HintView loading() {
        progressBar.setVisibility(View.VISIBLE);
        tvHint.setText(R.string.loading);
        return this;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Only VISIBLE counts as showing; INVISIBLE and GONE both report false.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void hidden() {
        setVisibility(View.GONE);
    }
}
