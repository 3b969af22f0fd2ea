/*
 * A touch listener that moves input focus to the touched view on press or release and never
 * consumes the event.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives a touched web view the focus, so its text fields get the soft keyboard. Returns false so
 * the web view still scrolls and follows links.
 */
public class WebViewTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        // Move events are ignored, and a view that already has focus is left alone.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !view.hasFocus()) {
            view.requestFocus();
        }
        return false;
    }
}
