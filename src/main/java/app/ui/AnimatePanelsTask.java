/*
 * Switches the trend screen's side column between shown and hidden on the given fragment. The
 * toggle icon's current width picks the direction: a non-zero width starts the collapse set of
 * animations, and zero first restores the icon's width and then starts the mirrored set. In both
 * directions, nine views get slide animations from the fragment's createSlideAnimation, and the
 * chart scroll view and the y-axis chart get horizontal scale animations from
 * createScaleAnimation, all sized by the fragment's labelWidth. The task only starts the
 * animations and does not wait for them, so a second run during an animation reads the widths as
 * they are at that moment.
 */
package app.ui;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.bp.fragment.AnalysisTrendFragment;

public final class AnimatePanelsTask implements Runnable {
	public final AnalysisTrendFragment fragment;
    public AnimatePanelsTask(AnalysisTrendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
	public void run() {
        int scaledWidth;
        int currentWidth;
        Animation scaleAnimation;
        RelativeLayout.LayoutParams layoutParams;
        // a visible toggle column is slid away, otherwise it is restored and slid in
        if(fragment.toggleIcon.getWidth() != 0) {
            // The first three views get 1.0F then 0.0F as the float pair and the other six get
            // 1.0F twice; all nine go from 0 to labelWidth with true as the last argument.
            fragment.infoContainer.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.infoContainer, 1.0F, 0.0F, 0, fragment.labelWidth, true));
            fragment.toggleIcon.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.toggleIcon, 1.0F, 0.0F, 0, fragment.labelWidth, true));
            fragment.refreshButton.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.refreshButton, 1.0F, 0.0F, 0, fragment.labelWidth, true));
            fragment.heartRateLabel.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.heartRateLabel, 1.0F, 1.0F, 0, fragment.labelWidth, true));
            fragment.emptyHintLabel.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.emptyHintLabel, 1.0F, 1.0F, 0, fragment.labelWidth, true));
            fragment.noDataLabel.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.noDataLabel, 1.0F, 1.0F, 0, fragment.labelWidth, true));
            fragment.totalIcon.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.totalIcon, 1.0F, 1.0F, 0, fragment.labelWidth, true));
            fragment.leftModeIcon.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.leftModeIcon, 1.0F, 1.0F, 0, fragment.labelWidth, true));
            fragment.rightModeIcon.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.rightModeIcon, 1.0F, 1.0F, 0, fragment.labelWidth, true));
            // The ratio widens each chart by labelWidth: a chartScroll 600 px wide with labelWidth
            // 120 gives 720 / 600 = 1.2. The ratio is finite only when the view is laid out with a
            // non-zero width.
            scaledWidth = fragment.chartScroll.getWidth() + fragment.labelWidth;
            currentWidth = fragment.chartScroll.getWidth();
            scaleAnimation = AnalysisTrendFragment.createScaleAnimation(fragment, (float)scaledWidth / (float)currentWidth);
            fragment.chartScroll.startAnimation(scaleAnimation);
            scaledWidth = fragment.yAxisChart.getWidth() + fragment.labelWidth;
            currentWidth = fragment.yAxisChart.getWidth();
            scaleAnimation = AnalysisTrendFragment.createScaleAnimation(fragment, (float)scaledWidth / (float)currentWidth);
            fragment.yAxisChart.startAnimation(scaleAnimation);
        } else {
            // Restoring the icon's width to labelWidth before animating means that, once the view
            // is laid out again, the width check at the top sends the next run to the collapse
            // branch.
            layoutParams = (RelativeLayout.LayoutParams)fragment.toggleIcon.getLayoutParams();
            layoutParams.width = fragment.labelWidth;
            fragment.toggleIcon.setLayoutParams(layoutParams);
            // The arguments mirror the collapse branch: the first three views swap labelWidth and
            // 0, the other six use -labelWidth in place of labelWidth, and the flag is false.
            fragment.infoContainer.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.infoContainer, 0.0F, 1.0F, fragment.labelWidth, 0, false));
            fragment.toggleIcon.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.toggleIcon, 0.0F, 1.0F, fragment.labelWidth, 0, false));
            fragment.refreshButton.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.refreshButton, 0.0F, 1.0F, fragment.labelWidth, 0, false));
            fragment.heartRateLabel.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.heartRateLabel, 1.0F, 1.0F, 0, -fragment.labelWidth, false));
            fragment.emptyHintLabel.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.emptyHintLabel, 1.0F, 1.0F, 0, -fragment.labelWidth, false));
            fragment.noDataLabel.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.noDataLabel, 1.0F, 1.0F, 0, -fragment.labelWidth, false));
            fragment.totalIcon.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.totalIcon, 1.0F, 1.0F, 0, -fragment.labelWidth, false));
            fragment.leftModeIcon.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.leftModeIcon, 1.0F, 1.0F, 0, -fragment.labelWidth, false));
            fragment.rightModeIcon.startAnimation(AnalysisTrendFragment.createSlideAnimation(fragment, fragment.rightModeIcon, 1.0F, 1.0F, 0, -fragment.labelWidth, false));
            // This ratio narrows each chart by labelWidth: 600 px wide with labelWidth 120 gives
            // 480 / 600 = 0.8.
            scaledWidth = fragment.chartScroll.getWidth() - fragment.labelWidth;
            currentWidth = fragment.chartScroll.getWidth();
            scaleAnimation = AnalysisTrendFragment.createScaleAnimation(fragment, (float)scaledWidth / (float)currentWidth);
            fragment.chartScroll.startAnimation(scaleAnimation);
            scaledWidth = fragment.yAxisChart.getWidth() - fragment.labelWidth;
            currentWidth = fragment.yAxisChart.getWidth();
            scaleAnimation = AnalysisTrendFragment.createScaleAnimation(fragment, (float)scaledWidth / (float)currentWidth);
            fragment.yAxisChart.startAnimation(scaleAnimation);
        }
    }
}
