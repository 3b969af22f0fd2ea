/*
 * Draws a waveform with marked intervals on a SurfaceView three page widths wide. setData scales
 * the maxValue of each AfDetector bound into a white wave in a middle band. It also draws a yellow
 * tick in a top label band at each cell's colIndex and places a value label between each pair of
 * neighbouring ticks. A DrawThread repaints the state about once a second under the view's lock,
 * which setData also takes. The thread exists only between surfaceCreated and surfaceDestroyed.
 */
package com.cyrobex.tdlink.bp.view;

import app.values.AfDetector;
import app.values.Cell;
import app.meter.MeterUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class AFWaveView extends SurfaceView implements SurfaceHolder.Callback
{
	public final Paint gridPaint;
	public final Paint wavePaint;
	public final Paint markPaint;
	public final Paint valuePaint;
	public Path wavePath;
	public Path gridPath;
	public Path markPath;
	public Rect frameRect;
	public Rect labelRect;
	public Rect dataRect;
	public DrawThread drawThread;
	public int pageWidth;
	public AfDetector data;
	/**
	 * Holds one text position per gap between consecutive cell marks, so it has one entry fewer
	 * than data.cells.
	 */
	public ArrayList<PointF> peakPoints;
	
	public AFWaveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		getHolder().addCallback(this);
		
		gridPaint = getCommonPaint();
		
		markPaint = getCommonPaint();
		
		valuePaint = getCommonPaint();
		
		wavePaint = getCommonPaint();
		
		markPaint.setColor(Color.YELLOW);
		valuePaint.setColor(Color.GREEN);
		wavePaint.setColor(Color.WHITE);
		valuePaint.setTextSize(35);
		valuePaint.setStrokeWidth(1);
		gridPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10, 20, 10 }, 0));
		
		wavePaint.setStyle(Paint.Style.STROKE);
		markPaint.setStyle(Paint.Style.STROKE);
	}

	private Paint getCommonPaint()
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(5);
		paint.setColor(Color.BLACK);
		return paint;
	}
	
	@Override
	final public void draw(Canvas canvas)
	{
		super.draw(canvas);
		
		if (frameRect == null || gridPaint == null)
		{
			return;
		}

		canvas.drawPath(gridPath, gridPaint);
		canvas.drawPath(wavePath, wavePaint);
		canvas.drawPath(markPath, markPaint);
		
		// Gap i is labelled with the weight of cell i, the mark at its left side. The last cell
		// has no gap to its right, so it gets no label.
		for (int i = 0; i < data.cells.size() - 1; i++)
		{
			PointF point = peakPoints.get(i);
			Cell cell = data.cells.get(i);
			canvas.drawText(MeterUtil.formatUnitValue(cell.weight, null), point.x, point.y, valuePaint);
		}
	}

	@Override
	public int getSuggestedMinimumWidth()
	{
		// The minimum width is three page widths, which onMeasure enforces and setWidthInOnePage
		// uses for the layout params.
		return pageWidth * 3;
	}

	@Override
	final public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(
				Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec)), 
				MeasureSpec.getSize(heightMeasureSpec));
	}

	public synchronized void setData(AfDetector data)
	{
		this.data = data;

		Rect valueTextBounds = new Rect();
		valuePaint.getTextBounds("0.000", 0, 5, valueTextBounds);
		
		// Bottom band, three value-text heights tall, 50 px in from each side and from the bottom.
		// It sets the lower edge of the wave area.
		frameRect = new Rect(50, getBottom() - 50 - valueTextBounds.height() * 3,
				pageWidth * 3 - 50,
				getBottom() - 50);
		
		// Top band, starting 50 px below the top and three text heights tall. The interval ticks
		// and value labels go here.
		labelRect = new Rect(frameRect.left, getTop() + 50, 
				frameRect.right, getTop() + 50 + valueTextBounds.height() * 3);
		
		dataRect = new Rect(frameRect.left, labelRect.bottom, 
							frameRect.right, frameRect.top);
		
		gridPath = new Path();
		
		float rowGrideWidth = getBottom()/5;		//网格横坐标点
		
		for(int i = 1;i < 5;i++)				
		{
			gridPath.moveTo(0, rowGrideWidth * i);
			gridPath.lineTo(pageWidth * 3, rowGrideWidth * i);
		}
		float colGrideWidth = pageWidth * 3/12;		//网格纵坐标点
		
		for(int i = 1;i < 12;i++)				
		{
			gridPath.moveTo(colGrideWidth * i, 0);
			gridPath.lineTo(colGrideWidth * i, getBottom());
		}
		
		// The bounds are spread evenly: bound i is at dataRect.left + i * dataXRatio. setData then
		// needs at least one bound, because bound 0 is read directly.
		float dataXRatio = (float) dataRect.width() / data.bounds.size(); 
		
		// 3000 units of maxValue fill the wave band's height. A 300 px band gives 0.1 px per unit.
		float dataYRatio = dataRect.height() / 3000.0F;
		 
		// The wave is shifted down by 500 units, so a maxValue of 500 lands on dataRect.bottom.
		// With 0.1 px per unit, 2000 lands 150 px above it.
		float dataBaseLine = dataYRatio * 500.0F;
		 
		wavePath = new Path();
		 
		wavePath.moveTo(dataRect.left, 
				dataRect.bottom - data.bounds.get(0).maxValue * dataYRatio + dataBaseLine);
		
		for (int i = 1; i < data.bounds.size(); i++)
		{
			wavePath.lineTo(dataRect.left + i * dataXRatio, 
					dataRect.bottom - data.bounds.get(i).maxValue * dataYRatio  + dataBaseLine );
		}

		peakPoints = new ArrayList<PointF>();

		markPath = new Path();

		RectF markRect = new RectF();
		// Each cell draws a tick across the label band, and from the second cell on, it closes the
		// interval that began at the previous tick.
		for (int i = 0; i < data.cells.size(); i++)
		{
			Cell cell = data.cells.get(i);
			// colIndex is a bounds sample index, so it uses the same offset and dataXRatio as the wave.
			float xPoint = dataRect.left + cell.colIndex * dataXRatio;
			markPath.moveTo(xPoint, labelRect.top);
			markPath.lineTo(xPoint, labelRect.bottom);
			if (i == 0)
			{
				markRect.left = xPoint;
				markRect.top = labelRect.top;
				markRect.bottom = labelRect.bottom;
			}
			else
			{
				markRect.right = xPoint;

				// Centres the value text in the interval. With ticks at 100 and 300 and 80 px
				// text, x is 160. The baseline sits half a text height below the band's middle.
				peakPoints.add(new PointF(markRect.left + (markRect.width() - valueTextBounds.width())/2,
												markRect.top + markRect.height()/2 + valueTextBounds.height() / 2));

				// The interval's right edge becomes the next interval's left edge, so intervals
				// chain from tick to tick.
				markRect.left = markRect.right; //移动一格
			}
		}
	}

	public void setWidthInOnePage(int width)
	{
		// Only the first call with a nonzero width sets pageWidth. That call also fixes the layout
		// width at three page widths and keeps the current height.
		if (pageWidth == 0)
		{
			pageWidth = width;

			FrameLayout.LayoutParams layoutParams = 
					new FrameLayout.LayoutParams(
							getSuggestedMinimumWidth(), 
							getHeight());
			setLayoutParams(layoutParams);
		}
	}

	@Override
	final public void surfaceCreated(SurfaceHolder holder)
	{
		// The thread is made with each surface, since surfaceDestroyed ends and drops it, so
		// nothing is painted before the surface exists.
		drawThread = new DrawThread();
		drawThread.running = true;
		drawThread.interval = 1000;
		drawThread.view = this;
		drawThread.holder = getHolder();
		drawThread.start();
	}
	
	@Override
	final public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	final public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (drawThread != null)
		{
			// The thread leaves its loop after its current sleep. Dropping the reference lets
			// surfaceCreated make a fresh one.
			drawThread.running = false;
			drawThread = null;
		}
	}

	public final class DrawThread extends Thread
	{
		public volatile boolean running;
		public AFWaveView view;
		public SurfaceHolder holder;
		public int interval;
		
		@Override
		final public void run()
		{
			while(running)
			{
				Canvas canvas = null;
				try
				{
					// Unlock and post happen only when a canvas was obtained. Drawing errors are
					// printed and the loop keeps running.
					canvas = holder.lockCanvas();
					// setData holds the same lock, so a frame never sees half-built paths
					synchronized (view)
					{
						view.draw(canvas);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (canvas != null)
					{
						holder.unlockCanvasAndPost(canvas);
					}
				}
				
				try
				{
					sleep(interval);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
