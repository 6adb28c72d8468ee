/*
 * Image view that forces a square size. After the normal measure, it sets both sides to one
 * measured side chosen by direction, which defaults to the width. setDirection changes the rule
 * and requests a new layout so the change takes effect.
 */
package com.garviza.crisp.app.podcast.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    /** 1 uses the height for both sides, 2 the smaller side, any other value the width. */
    private int direction = 0;

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    @SuppressWarnings("UnusedParameters")
    private void init(Context context, AttributeSet attrs) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure runs first so that the measured width and height are available to
        // choose from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (direction == 1) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        } else if (direction == 2) {
            // For example, a measured 120 by 80 becomes 80 by 80.
            int d = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(d, d);
        } else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    public void setDirection(int direction) {
        this.direction = direction;
        // Without a new layout pass, the old size would stay until something else triggers
        // measuring.
        requestLayout();
    }
}
