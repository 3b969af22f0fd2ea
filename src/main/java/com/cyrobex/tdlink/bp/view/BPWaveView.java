/*
 * Draws a grid through the given label centres and one path through the reading's points.
 * setPositions and initParams can be called in either order, and each triggers a redraw. The wave
 * only appears once both label lists have at least two entries and maxValue is positive. xOf and
 * yOf turn values into pixels using only the first and last label positions, so the labels are
 * taken to be evenly spaced.
 */
package com.cyrobex.tdlink.bp.view;

import app.reading.ReadingRecord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Pulse wave of a reading: each amplitude of record.pointAd, as a percentage of maxValue, over the
 * cuff pressure of record.trendData at the same index. The axes are the label centres given to
 * setPositions (in the parent's coordinates): the x labels are pressures falling by 10 from upper,
 * the y labels percentages from 100 down to 0.
 */
public class BPWaveView extends View {
    public final Paint gridPaint;
    public final Paint wavePaint;
    public ArrayList<Float> xPositions;
    public ArrayList<Float> yPositions;
    public ReadingRecord record;
    public int lower;
    public int upper;
    public int maxValue;

    public BPWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.LTGRAY);
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(3);
        wavePaint.setColor(Color.RED);
    }

    public void setPositions(ArrayList<Float> xCentres, ArrayList<Float> yCentres) {
        xPositions = xCentres;
        yPositions = yCentres;
        invalidate();
    }

    public void initParams(ReadingRecord record, int lower, int upper, int maxValue) {
        this.record = record;
        this.lower = lower;
        this.upper = upper;
        this.maxValue = maxValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (xPositions == null || yPositions == null || xPositions.size() < 2 || yPositions.size() < 2) {
            return;
        }
        for (Float x : xPositions) {
            canvas.drawLine(x - getLeft(), 0, x - getLeft(), getHeight(), gridPaint);
        }
        for (Float y : yPositions) {
            canvas.drawLine(0, y - getTop(), getWidth(), y - getTop(), gridPaint);
        }
        // Without a record, its lists, or a positive maxValue, only the grid is drawn.
        if (record == null || record.pointAd == null || record.trendData == null || maxValue <= 0) {
            return;
        }
        Path path = new Path();
        // Points are paired by index, and extra items in the longer list are ignored.
        int count = Math.min(record.pointAd.size(), record.trendData.size());
        for (int i = 0; i < count; i++) {
            float x = xOf(toFloat(record.trendData.get(i)));
            float y = yOf(toFloat(record.pointAd.get(i)) * 100f / maxValue);
            // The first point starts the path with moveTo, so the line does not begin at the
            // origin.
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, wavePaint);
    }

    // x of a pressure: the first label is upper, each next label 10 lower
    public float xOf(float pressure) {
        int last = xPositions.size() - 1;
        float first = xPositions.get(0) - getLeft();
        // step is the average spacing of the x labels, and each label is worth 10 of pressure.
        // Example: five labels from 0 to 400 give a step of 100; with upper 200, a pressure of 170
        // lands 300 px right of the first label. Pressures above upper fall to its left.
        float step = (xPositions.get(last) - xPositions.get(0)) / last;
        return first + (upper - pressure) / 10f * step;
    }

    // y of a percentage: the first label is 100, the last 0
    public float yOf(float percent) {
        int last = yPositions.size() - 1;
        float zero = yPositions.get(last) - getTop();
        float full = yPositions.get(0) - getTop();
        // Percent maps linearly between the last label (0) and the first (100), so 50 lands
        // halfway; values over 100 go beyond the first label.
        return zero + (full - zero) * percent / 100f;
    }

    static float toFloat(Object item) {
        // Numbers are converted directly and null becomes 0. Anything else is parsed from its
        // trimmed text, so non-numeric text throws NumberFormatException.
        if (item instanceof Number) {
            return ((Number) item).floatValue();
        }
        return item == null ? 0 : Float.parseFloat(item.toString().trim());
    }
}
