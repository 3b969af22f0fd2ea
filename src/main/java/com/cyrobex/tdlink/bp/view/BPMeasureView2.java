/*
 * Draws two sample series as polylines that share one horizontal step. setWidthInOnePage and
 * setupMeasureData both trigger a new measure. onMeasure takes pageWidth from the width it is
 * given, step divides that width among widthInOnePage samples, and the resulting measured width is
 * what the scroll view can scroll through.
 */
package com.cyrobex.tdlink.bp.view;

import com.cyrobex.tdlink.bp.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The raw measurement of a reading, for a horizontal scroll view: two series drawn left to right,
 * widthInOnePage samples to a screen width, each scaled to its own largest value. The view grows
 * as wide as the samples need.
 */
public class BPMeasureView2 extends View {
    public final Paint firstPaint;
    public final Paint secondPaint;
    public int widthInOnePage;
    public int pageWidth;
    public float[] firstValues = new float[0];
    public float[] secondValues = new float[0];

    public BPMeasureView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        firstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        firstPaint.setStyle(Paint.Style.STROKE);
        firstPaint.setStrokeWidth(3);
        firstPaint.setColor(context.getResources().getColor(R.color.bp_measure_line, null));
        // The second paint copies the first one's style and stroke width, so only the colour
        // differs.
        secondPaint = new Paint(firstPaint);
        secondPaint.setColor(context.getResources().getColor(R.color.trend_pulse_total, null));
    }

    public void setWidthInOnePage(int samples) {
        widthInOnePage = samples;
        requestLayout();
    }

    public void setupMeasureData(ArrayList first, ArrayList second) {
        firstValues = toArray(first);
        secondValues = toArray(second);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The scroll view passes its own width; without one the screen width is a page
        pageWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (pageWidth <= 0) {
            pageWidth = getResources().getDisplayMetrics().widthPixels;
        }
        // The width covers the longer series. For example, 600 samples at 100 per page on a 1080
        // px page give a step of 10.8 and a width of 6480 px; fewer samples than a page still fill
        // the page.
        int samples = Math.max(firstValues.length, secondValues.length);
        setMeasuredDimension(Math.max(pageWidth, (int) Math.ceil(samples * step())),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    // Pixels from one sample to the next
    public float step() {
        // When no samples-per-page value is set, samples are one pixel apart.
        return widthInOnePage > 0 ? pageWidth / (float) widthInOnePage : 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSeries(canvas, firstValues, firstPaint);
        drawSeries(canvas, secondValues, secondPaint);
    }

    public void drawSeries(Canvas canvas, float[] values, Paint paint) {
        // Each series is scaled to its own maximum, so the heights of the two series are
        // independent of each other.
        float max = 0;
        for (float v : values) {
            max = Math.max(max, v);
        }
        // A series with fewer than two points, or with no positive value, draws nothing; this also
        // avoids dividing by a zero maximum.
        if (values.length < 2 || max <= 0) {
            return;
        }
        float step = step();
        // y is flipped so that the maximum touches the top and 0 sits at the bottom; negative
        // values fall below the view.
        float yScale = getHeight() / max;
        for (int i = 0; i + 1 < values.length; i++) {
            canvas.drawLine(i * step, getHeight() - values[i] * yScale,
                    (i + 1) * step, getHeight() - values[i + 1] * yScale, paint);
        }
    }

    static float[] toArray(ArrayList list) {
        // A null list becomes an empty series, which draws nothing.
        if (list == null) {
            return new float[0];
        }
        float[] values = new float[list.size()];
        for (int i = 0; i < values.length; i++) {
            // Elements may be numbers or numeric text; BPWaveView.toFloat converts both kinds.
            values[i] = BPWaveView.toFloat(list.get(i));
        }
        return values;
    }
}
