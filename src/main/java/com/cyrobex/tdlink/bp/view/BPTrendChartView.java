/*
 * Draws a scatter of readings over grid lines placed at axis label positions supplied from
 * outside. Callers empty the chart with prepareChart, fill bundles, set labelXs and labelYs, then
 * call refreshChart. onDraw also writes each dot's bounds back into its bundle, so hit tests on
 * the bundles see the positions from the last draw. The day range and morningMode are only stored
 * here.
 */
package com.cyrobex.tdlink.bp.view;

import app.data.MeasurementTables;
import app.date.PrefsStore;
import app.reading.ReadingBundle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Classification chart: one dot per reading, diastolic across and systolic up, on the grid of
 * the axis labels around it. labelXs are the right edges of the labels of levelsB[0, 1, 3, 4],
 * labelYs the bottoms of the labels of levelsA[0..4] (parent coordinates); a value between two
 * ticks is placed in proportion, one outside them continues the nearest step. The days shown run
 * from rangeStart to rangeEnd, the last setScaleDay days up to today.
 */
public class BPTrendChartView extends View {
    /**
     * There are four x ticks because levelsB[2] is skipped. labelXs needs at least four entries
     * and labelYs at least as many as levelsA, or nothing is drawn.
     */
    public static final int[] X_TICKS = {
            MeasurementTables.levelsB[0], MeasurementTables.levelsB[1],
            MeasurementTables.levelsB[3], MeasurementTables.levelsB[4] };
    public static final int[] Y_TICKS = MeasurementTables.levelsA;

    public List<Float> labelXs;
    public List<Float> labelYs;
    public Paint dotPaint;
    /**
     * dotColor is applied once, in the constructor; changing the field later does not recolour
     * dotPaint.
     */
    public int dotColor = 0xFF1565C0;
    public final Paint gridPaint;
    public float dotRadius;
    public ArrayList<ReadingBundle> bundles = new ArrayList<ReadingBundle>();
    public boolean morningMode;
    // Demo flag the readings are queried with
    public boolean queryFlag;
    public int scaleDay;
    public Calendar rangeStart;
    public Calendar rangeEnd;

    public BPTrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.LTGRAY);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(dotColor);
        // The dot radius is 4dp, for example 12 px at density 3.
        dotRadius = 4 * context.getResources().getDisplayMetrics().density;
        // The chart starts with a seven-day range.
        setScaleDay(7);
    }

    public void setIsMorning(boolean morning) {
        morningMode = morning;
    }

    /**
     * The range ends today at 00:00 and starts days - 1 days before, so 7 days shown end on
     * the sixth day after rangeStart.
     */
    public void setScaleDay(int days) {
        scaleDay = days;
        rangeEnd = Calendar.getInstance();
        rangeEnd.set(Calendar.HOUR_OF_DAY, 0);
        rangeEnd.set(Calendar.MINUTE, 0);
        rangeEnd.set(Calendar.SECOND, 0);
        rangeEnd.set(Calendar.MILLISECOND, 0);
        // rangeStart is cloned before the subtraction so the two ends are separate objects. With
        // days 7 it is six days before today's midnight; with days 1 both ends are the same day.
        rangeStart = (Calendar) rangeEnd.clone();
        rangeStart.add(Calendar.DAY_OF_MONTH, -(days - 1));
    }

    // Empties the chart and reads the demo flag the readings are to be queried with
    public void prepareChart() {
        bundles = new ArrayList<ReadingBundle>();
        // The stored value is read through toString, so both a Boolean true and the text "true"
        // give true, and anything else gives false.
        queryFlag = Boolean.valueOf(PrefsStore.restore(getContext(), "DEMO_MODE", false).toString());
    }

    public void refreshChart() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until the label positions are known, nothing is drawn, not even the grid.
        if (labelXs == null || labelYs == null || labelXs.size() < X_TICKS.length || labelYs.size() < Y_TICKS.length) {
            return;
        }
        for (Float x : labelXs) {
            // Label positions are in the parent's coordinates, so this view's own left and top are
            // subtracted.
            canvas.drawLine(x - getLeft(), 0, x - getLeft(), getHeight(), gridPaint);
        }
        for (Float y : labelYs) {
            canvas.drawLine(0, y - getTop(), getWidth(), y - getTop(), gridPaint);
        }
        if (bundles == null || dotPaint == null) {
            return;
        }
        for (ReadingBundle bundle : bundles) {
            if (bundle.reading == null) {
                continue;
            }
            float x = place(bundle.reading.diastolic, X_TICKS, labelXs) - getLeft();
            float y = place(bundle.reading.systolic, Y_TICKS, labelYs) - getTop();
            // Dots are clamped to the view, so a reading far outside the ticks sits on the edge.
            x = Math.max(0, Math.min(getWidth(), x));
            y = Math.max(0, Math.min(getHeight(), y));
            // The stored bounds are in this view's coordinates, so hit tests against them must use
            // the same frame.
            bundle.minX = x - dotRadius;
            bundle.maxX = x + dotRadius;
            bundle.minY = y - dotRadius;
            bundle.maxY = y + dotRadius;
            bundle.width = 2 * dotRadius;
            bundle.height = 2 * dotRadius;
            canvas.drawCircle(x, y, dotRadius, dotPaint);
        }
    }

    // Position of a value between the ticks around it; outside them the nearest step goes on
    public static float place(double value, int[] ticks, List<Float> positions) {
        // k picks the segment: the last segment is used for every value above the second-to-last
        // tick, and the first for every value below ticks[1]. With ticks 60, 80, 90, 100 at
        // positions 0, 100, 150, 200, the value 70 maps to 50, 110 maps to 250, and 50 maps to
        // -50.
        int k = 0;
        while (k < ticks.length - 2 && value > ticks[k + 1]) {
            k++;
        }
        float from = positions.get(k);
        float to = positions.get(k + 1);
        // Neighbouring ticks must differ, since their difference is the divisor.
        return (float) (from + (value - ticks[k]) * (to - from) / (ticks[k + 1] - ticks[k]));
    }
}
