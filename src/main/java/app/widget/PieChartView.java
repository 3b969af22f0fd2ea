package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

/**
 * A class used to draw a pie chart.
 */
public final class PieChartView extends View {
    /**
     * Constructor with a Context parameter.
     */
    public PieChartView(Context context) {
        super(context);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // state 1 is ready and 2 drawn: a drawn chart draws again when it is redrawn
        if (this.state < 1) return;
        canvas.drawColor(this.backgroundColor);
        // 270 degrees is the top of the circle, because canvas angles start at three o'clock and
        // run clockwise.
        this.startAngle = 270;
        for (int i = 0; i < slices.size(); i++) {
            SliceData slice = this.slices.get(i);
            this.slicePaint.setColor(slice.color);
            // Sweep is value / total * 360, e.g. values 1 and 3 with total 4 give 90 and 270
            // degrees. total is assigned separately, so the pie closes only when total equals the
            // sum of the slice values. A total of 0 draws nothing.
            if (this.total > 0) this.sweepAngle = (float) slice.value / (float) this.total * 360;
            else this.sweepAngle = 0;
            canvas.drawArc(this.bounds, this.startAngle, this.sweepAngle, true, this.slicePaint);
            this.startAngle += this.sweepAngle;
        }
        this.state = 2;
    }

    /**
     * Set the background color corresponding to the skin.
     */
    public void setSkinParams(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Set working state for this view.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Container for the array of defined SliceData instances.
     */
    public ArrayList<SliceData> slices;
    /**
     * Container for the sum of the slice values.
     */
    public double total;
    /**
     * Container for the RectF instance.
     */
    public RectF bounds;
    /**
     * Container for the Paint intance.
     */
    public Paint slicePaint;
    /**
     * Container for the arc start of drawing a pie slice.
     */
    public float startAngle;
    /**
     * Container for the arc sweep of drawing a pie slice.
     */
    public float sweepAngle;
    /**
     * Container for the working state of this pie chart view.
     */
    public int state;
    public int viewWidth;
    public int viewHeight;
    /**
     * Container for UI color corresponding to the skin.
     */
    public int backgroundColor;
}
