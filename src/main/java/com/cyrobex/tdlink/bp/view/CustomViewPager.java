/*
 * Blocks user swipes while pagingEnabled is false by refusing both to intercept and to handle
 * touches; paging is enabled by default.
 */
package com.cyrobex.tdlink.bp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still works then.
 */
public class CustomViewPager extends ViewPager {
    public boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuiting skips the ViewPager's own handling while paging is disabled, so no drag
        // starts and touches go on to the page's children.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
