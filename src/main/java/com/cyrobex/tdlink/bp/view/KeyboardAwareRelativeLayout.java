/*
 * Infers the keyboard state from height changes across layout passes. fullHeight tracks the
 * tallest height seen; a shorter layout reports SHOW once, and a return to fullHeight reports HIDE
 * once. After that check, the layout listener is called on every pass.
 */
package com.cyrobex.tdlink.bp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that notices the soft keyboard: under adjustResize it gets shorter while the
 * keyboard shows and grows back to its full height when it hides. It also reports every layout
 * pass.
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {
    /**
     * These negative constants are the values passed to onKeyboardStateChanged.
     */
    public static final int KEYBOARD_STATE_HIDE = -2;
    public static final int KEYBOARD_STATE_SHOW = -3;

    public interface KeyboardStateListener {
        void onKeyboardStateChanged(int state);
    }

    public interface OnLayoutChangedListener {
        void onLayoutChanged();
    }

    public KeyboardStateListener keyboardListener;
    public OnLayoutChangedListener layoutListener;
    // Tallest height seen, taken as the height without keyboard
    public int fullHeight;
    public boolean keyboardShown;

    public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardStateChangedListener(KeyboardStateListener listener) {
        keyboardListener = listener;
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        layoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int height = b - t;
        // Example: a first layout of 1800 px sets fullHeight, a later layout of 1100 reports SHOW,
        // and returning to 1800 reports HIDE. A view whose first layout is already short never
        // reports SHOW for that height.
        fullHeight = Math.max(fullHeight, height);
        // keyboardShown makes each change reported only once, so further shrinking while the
        // keyboard is shown sends nothing.
        if (!keyboardShown && height < fullHeight) {
            keyboardShown = true;
            notifyKeyboard(KEYBOARD_STATE_SHOW);
        } else if (keyboardShown && height == fullHeight) {
            keyboardShown = false;
            notifyKeyboard(KEYBOARD_STATE_HIDE);
        }
        if (layoutListener != null) {
            layoutListener.onLayoutChanged();
        }
    }

    private void notifyKeyboard(int state) {
        if (keyboardListener != null) {
            keyboardListener.onKeyboardStateChanged(state);
        }
    }
}
