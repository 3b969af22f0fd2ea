/*
 * Finishes a side-column toggle on the trend screen once the refresh button's animation ends. With
 * expanding true and a visible toggle icon, it zeroes the icon's width and pins the heart rate
 * label to the right edge. With expanding false, it places the label left of the period icon.
 * Either way, one second later a WorkerRunnable sets the chart's record view width, refreshes the
 * chart and sets clickReady to 1.
 */
package app.ui;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.fragment.AnalysisTrendFragment;

public final class RecordAnimationListener implements Animation.AnimationListener {
	public final AnalysisTrendFragment fragment;
	public final boolean expanding;
    public final View view;

    public RecordAnimationListener(AnalysisTrendFragment fragment, View view, boolean expanding) {
        this.fragment = fragment;
        this.view = view;
        this.expanding = expanding;
    }

    @Override
	public void onAnimationEnd(Animation animation) {
        // Only the view with the refresh button's id acts; listeners on other views do nothing
        // here.
        if(view.getId() == fragment.refreshButton.getId()) {
            RelativeLayout.LayoutParams layoutParams;
            // Collapsing zeroes the toggle width. LEFT_OF is cleared and ALIGN_PARENT_RIGHT is set,
            // so the label pins to the right edge.
            if(expanding && fragment.toggleIcon.getWidth() != 0) {
                layoutParams = (RelativeLayout.LayoutParams)fragment.toggleIcon.getLayoutParams();
                layoutParams.width = 0;
                fragment.toggleIcon.setLayoutParams(layoutParams);
                RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams)fragment.heartRateLabel.getLayoutParams();
                labelParams.addRule(RelativeLayout.LEFT_OF, 0);
                labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                fragment.heartRateLabel.setLayoutParams(labelParams);
                // new Handler() binds to the looper of the thread running this callback, so the
                // worker runs there one second later.
                WorkerRunnable refresh = new WorkerRunnable(0);
                (new Handler()).postDelayed(refresh, 1000L);
            } else if(!expanding) {
                // With expanding true but a toggle width already at zero, neither branch runs and
                // nothing is posted.
                layoutParams = (RelativeLayout.LayoutParams)fragment.heartRateLabel.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.period_icon);
                fragment.heartRateLabel.setLayoutParams(layoutParams);
                WorkerRunnable refresh = new WorkerRunnable(1);
                (new Handler()).postDelayed(refresh, 1000L);
            }
        }
    }

    @Override
	public void onAnimationRepeat(Animation animation) {}

    @Override
	public void onAnimationStart(Animation animation) {}

	class WorkerRunnable implements Runnable {
		// 1 keeps the record view as wide as the toggle column, otherwise it is hidden
		public int state;

		public WorkerRunnable(int state) {
			this.state = state;
		}

		@Override
		public void run() {
			if (state == 1) {
				fragment.trendChart.setRecordViewWidth(fragment.toggleIcon.getWidth());
			} else {
				fragment.trendChart.setRecordViewWidth(0);
			}
			AnalysisTrendFragment.refreshChart(fragment);
			// Set only after the chart has been refreshed.
			fragment.clickReady = 1;
		}
	}
}
