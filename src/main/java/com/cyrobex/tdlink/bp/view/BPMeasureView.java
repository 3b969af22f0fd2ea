/*
 * Shows a live line chart as an ImageView. Each new value is pushed onto the front of a list, and
 * onDraw draws the newest value at the right edge with older values stepping left. The scale,
 * colour and width come from styled attributes, with defaults when they are absent.
 */
package com.cyrobex.tdlink.bp.view;

import com.cyrobex.tdlink.bp.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

public class BPMeasureView extends ImageView
{
	public final float strokeWidth;
	public final int color;
	public final int minValue;
	public final int maxValue;
	public final int xRange;
	public final Paint barPaint;
	public final ArrayList<Integer> samples;
	public final ArrayList<Integer> values;

	public BPMeasureView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		// Defaults apply when an attribute is missing: 2 px line, values 0 to 3000, and 300
		// samples across the width.
		TypedArray valueArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BPMeasureView,0,0);
		try
		{
			strokeWidth = valueArray.getDimension(R.styleable.BPMeasureView_bpmLineWidth,2.0f);
			color = valueArray.getColor(R.styleable.BPMeasureView_bpmLineColor,context.getResources().getColor(R.color.bp_measure_line, null));
			minValue = valueArray.getInt(R.styleable.BPMeasureView_bpmMinValue,0);
			maxValue = valueArray.getInt(R.styleable.BPMeasureView_bpmMaxValue,3000);
			xRange = valueArray.getInt(R.styleable.BPMeasureView_bpmXRange, 300);
		}
		finally
		{
			valueArray.recycle();
		}
		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		barPaint.setColor(color);
		barPaint.setStrokeWidth(strokeWidth);
		samples = new ArrayList<Integer>();
		values = new ArrayList<Integer>();
	}
	
	@Override final public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (values == null)
		{
			return;
		}
		
		// With a 600 px width and an xRange of 300, each older value is 2 px further left. Values
		// beyond xRange fall past the left edge.
		final float xStep = (float) getWidth() / xRange;
		// A 300 px height over the range 0 to 3000 gives 0.1 px per unit, so a value of 1500 is
		// drawn 150 px above the bottom.
		final float yStep = (float) getHeight() / (maxValue - minValue);
		// Index max is the last value that still has an older neighbour. With fewer than two
		// values no segment is drawn.
		final int max = values.size() - 2;
		
		for (int i = 0; i < values.size(); i++)
		{
			if (values.size() < 2 || i > max)
			{
				continue;
			}

			canvas.drawLine(getWidth() - i * xStep,
							getHeight() - (values.get(i) - minValue) * yStep, 
							getWidth() - (i + 1) * xStep,
							getHeight() - (values.get(i + 1) - minValue) * yStep,
							barPaint);
		}
	}

	/**
	 * Adds the newest sample of a running measurement; it is drawn at the right edge.
	 */
	public void setValues(int sample, int value)
	{
		// Inserting at index 0 keeps the newest value first, which is the order onDraw indexes
		// from the right edge.
		samples.add(0, sample);
		values.add(0, value);
		invalidate();
	}

	// Clears the line, e.g. before the next measurement
	public void setValues()
	{
		samples.clear();
		values.clear();
		invalidate();
	}
}
