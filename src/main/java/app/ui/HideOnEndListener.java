/*
 * Animation listener for the analysis screen's swipe tip: it hides the tip when the animation
 * ends, and it blocks for one second on each repeat.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import com.cyrobex.tdlink.bp.fragment.AnalysisFragment;

public final class HideOnEndListener implements Animation.AnimationListener {

    public final AnalysisFragment fragment;

    public HideOnEndListener(AnalysisFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // INVISIBLE, so the tip keeps its space in the layout.
        this.fragment.swipeTipLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Blocks the thread that delivers the repeat callback for one second; an interrupt ends the
     * wait early and is not raised again.
     */
    public void onAnimationRepeat(Animation animation) {
        try {
            Thread.sleep(1000L);
        } catch(InterruptedException ie) {}
    }
}
