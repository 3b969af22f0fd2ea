/*
 * Forwards every scroll change to the most recently set listener, after the superclass has handled
 * it.
 */
package com.cyrobex.tdlink.bp.view;

import callbacks.ScrollViewListener;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports its scroll position to one listener.
 */
public class HScrollView extends HorizontalScrollView {
    /**
     * Only one listener is kept: setting another replaces it, and setting null stops the reports.
     */
    public ScrollViewListener scrollViewListener;

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
