package com.cyrobex.tdlink.bp.fragment;

import android.view.MotionEvent;
import android.view.View;

public final class ScrollTouchListener implements View.OnTouchListener {
    // Touches are consumed while the note editor is hidden
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Returning true keeps the touch from the scroll view, so it cannot scroll.
        return RecordFragment.noteEditorHidden;
    }
}
