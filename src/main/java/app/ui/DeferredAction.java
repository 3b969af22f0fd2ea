/*
 * Runs one deferred UI step, picked by the action code, on a target whose type must match that
 * code or the cast throws. Code 0 smooth-scrolls the trend chart's scroll view to the chart's
 * target x. Code 1 may show the record tip dialog. Code 2 scrolls the wave detail view to its
 * right end. Any other code does nothing.
 */
package app.ui;

import android.util.Log;

import com.cyrobex.tdlink.bp.fragment.AnalysisTrendFragment;
import com.cyrobex.tdlink.bp.fragment.RecordFragment;
import com.cyrobex.tdlink.bp.fragment.RecordTipFragment;
import com.cyrobex.tdlink.bp.fragment.RecordWaveDetailDialog;

public final class DeferredAction implements Runnable {
    public final int action;
    public final Object target;

    public DeferredAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    public void run() {
        switch (action) {
        case 0: {
            AnalysisTrendFragment trendFragment = ((AnalysisTrendFragment)this.target);
            int scrollX = Math.round(trendFragment.trendChart.getScrollToX());
            trendFragment.chartScroll.smoothScrollTo(scrollX,0);
            return;
        }
        case 1: {
            RecordFragment recordFragment = ((RecordFragment)this.target);
            // The dialog is shown only while the fragment is attached, the note editor is hidden,
            // the screen is in portrait and no dialog is open; a failure to show it is only
            // logged.
            if(recordFragment.getActivity() != null) {
                if(RecordFragment.noteEditorHidden && !recordFragment.landscape) {
                    try {
                        if(!RecordFragment.dialogOpen) {
                            new RecordTipFragment().show(recordFragment.getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
                        }
                    } catch(Exception e) {
                        Log.d("RecordFragment", "Error: " + e);
                    }
                }
            }

            return;
        }
        case 2: {
            RecordWaveDetailDialog waveDialog = ((RecordWaveDetailDialog)this.target);
            // This is the scroll offset that lines up the right edges: a measure view 1500 px wide
            // inside a 400 px scroll view gives 1100.
            int scrollX = waveDialog.measureView.getWidth() - waveDialog.scrollView.getWidth();
            waveDialog.scrollView.smoothScrollTo(scrollX,0);
            return;
        }
        case 6: {
            return;
        }
        default: {
            return;
        }
        }

    }
}
