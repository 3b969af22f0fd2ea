/*
 * Hides the record tip when its animation finishes: the tip layout is made invisible and then the
 * fragment is dismissed.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import com.cyrobex.tdlink.bp.fragment.RecordTipFragment;

public final class RecordTipAnimationListener implements Animation.AnimationListener {

    public final RecordTipFragment fragment;

    public RecordTipAnimationListener(RecordTipFragment recordTipFragment) {
        this.fragment = recordTipFragment;
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationEnd(Animation animation) {
        RecordTipFragment recordTipFragment = this.fragment;
        // INVISIBLE, so the layout keeps its space while hidden.
        recordTipFragment.tipLayout.setVisibility(View.INVISIBLE);
        recordTipFragment.dismiss();
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationRepeat(Animation animation) {
        try {
            // Animation callbacks run on the UI thread, so each repeat pauses that thread for a
            // full second; an interrupt ends the pause early and is ignored.
            Thread.sleep(1000L);
        } catch (InterruptedException unused) {
        }
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationStart(Animation animation) {
    }
}
