/*
 * Draws the text and its left compound drawable as one block centered across the view's width, by
 * shifting the canvas before the normal TextView drawing.
 */
package com.mirofen.googleinstall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 左侧图标和文字一起居中显示的 TextView
 */
public class DrawableCenterTextView extends TextView {

    public DrawableCenterTextView(Context context) {
        super(context);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawableLeft = getCompoundDrawables()[0];
        if (drawableLeft != null) {
            float textWidth = getPaint().measureText(getText().toString());
            // Block width is text width plus drawable padding plus drawable width. For example,
            // with a 300 px view, 100 px of text, 8 px padding and a 24 px icon, the block is 132
            // px and the canvas moves right by (300 - 132) / 2 = 84. The view's own padding is not
            // part of the sum.
            float bodyWidth = textWidth + getCompoundDrawablePadding() + drawableLeft.getIntrinsicWidth();
            canvas.save();
            canvas.translate((getWidth() - bodyWidth) / 2, 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
