/*
 * Adds nothing to ViewPager yet: both constructors pass straight through, so building it from code
 * or inflating it from a layout behaves exactly as the base class does.
 */
package com.garviza.crisp.app;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the main screen (booster page, then podcast page).
 */
public class CrispViewPager extends ViewPager {
    public CrispViewPager(Context context) {
        super(context);
    }

    public CrispViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
