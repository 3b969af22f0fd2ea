/*
 * Reads text colour, size and margins from the BPTrendChartView2 styleable, so this view and the
 * chart share one set of attributes. It spreads yLabels evenly between a top line and a bottom
 * line derived from those margins and the text height.
 */
package com.cyrobex.tdlink.bp.view;

import com.cyrobex.tdlink.bp.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The fixed y axis beside the scrolling BPTrendChartView2: its labels at the heights of the
 * chart's grid lines, with the chart's attributes and defaults for text and margins.
 */
public class BPTrendChartYAixsView2 extends View {
    public final Paint textPaint;
    public final float topMargin;
    public final float bottomMargin;
    public String[] yLabels;

    public BPTrendChartYAixsView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BPTrendChartView2, 0, 0);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        try {
            textPaint.setColor(a.getColor(R.styleable.BPTrendChartView2_trendTextColor, Color.BLACK));
            textPaint.setTextSize(a.getDimension(R.styleable.BPTrendChartView2_trendTextSize, 10));
            topMargin = a.getDimension(R.styleable.BPTrendChartView2_trendTopMargin, 10.0f);
            bottomMargin = a.getDimension(R.styleable.BPTrendChartView2_trendBottomMargin, 10);
        } finally {
            // recycle runs in finally, so the typed array is returned even if reading an attribute
            // throws.
            a.recycle();
        }
        // With right alignment and x at width - 4, each label ends 4 px from this view's right
        // edge, next to the chart.
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    public void setYLabels(String[] labels) {
        yLabels = labels;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At least two labels are needed, because the interval divides by length - 1.
        if (yLabels == null || yLabels.length < 2) {
            return;
        }
        // The same grid as BPTrendChartView2.onSizeChanged
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = Math.abs(metrics.ascent + metrics.descent);
        float gridStartY = topMargin + textHeight * 0.5f;
        float bottomY = getHeight() - bottomMargin - textHeight * 1.5f;
        // Example: height 300, both margins 10 and text height 20 put the first line at 20 and the
        // last at 260, so five labels are 60 apart. Each baseline sits half a text height below
        // its line.
        float interval = (bottomY - gridStartY) / (yLabels.length - 1);
        for (int i = 0; i < yLabels.length; i++) {
            canvas.drawText(yLabels[i], getWidth() - 4, gridStartY + i * interval + textHeight * 0.5f, textPaint);
        }
    }
}
