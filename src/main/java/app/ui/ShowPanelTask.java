/*
 * Shows the swipe tip on the analysis screen in portrait. It places the tip by setting its top
 * margin to the screen height minus 48 dp, 25 dp and the tip's own height, then makes the tip
 * visible. It then slides the tip up from one tip height below, and a HideOnEndListener hides the
 * tip when the animation ends.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import app.date.ViewUtils;
import com.cyrobex.tdlink.bp.fragment.AnalysisFragment;

import java.util.HashMap;

public final class ShowPanelTask implements Runnable {
	public final AnalysisFragment fragment;
    public ShowPanelTask(AnalysisFragment fragment) {
        this.fragment = fragment;
    }

    @Override
	public void run() {
        // Does nothing when getActivity() returns null, and runs only in portrait.
        if(this.fragment.getActivity() != null) {
            if(!this.fragment.isLandscape) {
                HashMap screenSize = ViewUtils.getScreenSize(this.fragment.getActivity());
                int topBar = Math.round(ViewUtils.convertDimension(this.fragment.getActivity(), 48.0F, TypedValue.COMPLEX_UNIT_DIP));
                int actionBar = Math.round(ViewUtils.convertDimension(this.fragment.getActivity(), 25.0F, TypedValue.COMPLEX_UNIT_DIP));
                // For example, a 1920 px screen at density 3 with a 150 px tip gives 1920 - 144 -
                // 75 - 150 = 1551 px.
                int topMargin = (int)(screenSize.get("SCREEN_HEIGHT")) - topBar - actionBar - this.fragment.swipeTipLayout.getHeight();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.fragment.swipeTipLayout.getLayoutParams();
                layoutParams.topMargin = topMargin;
                this.fragment.swipeTipLayout.setLayoutParams(layoutParams);
                this.fragment.swipeTipLayout.setVisibility(View.VISIBLE);
                View view = this.fragment.swipeTipLayout;
                int startY = view.getHeight();
                // slides up from one view height below, then reverses once
                Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.ABSOLUTE, (float)startY, Animation.ABSOLUTE, 0.0F);
                // The slide takes 800 ms each way; with one reversed repeat, the whole run lasts
                // 1.6 s before the listener hides the tip.
                animation.setDuration(800L);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setStartOffset(0L);
                animation.setRepeatCount(1);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setAnimationListener(new HideOnEndListener(this.fragment));
                view.startAnimation(animation);
            }
        }
    }
}
