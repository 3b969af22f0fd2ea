/*
 * Draws a chart of an AfDetector's cell weights on a SurfaceView. setData turns the cells into a
 * dashed grid, two dashed yellow limit lines, a white curve, and lists of label positions. A
 * background DrawThread repaints that state about once a second. setData and the thread's draw
 * call lock the same view, so a frame never sees paths being rebuilt. setData reads pageWidth and
 * the view's top and bottom, so those values should already be set when data arrives.
 */
package com.cyrobex.tdlink.bp.view;

import app.meter.MeterUtil;
import app.values.AfDetector;
import app.values.Cell;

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

public class AFPPView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Every paint starts from getCommonPaint: anti-aliased, FILL_AND_STROKE, 5 px wide and black.
	 * The constructor then recolours, resizes or restyles each one.
	 */
	public final Paint gridPaint;
	public final Paint curvePaint;
	public final Paint indexPaint;
	public final Paint limitPaint;
	public final Paint valuePaint;
	public Path curvePath;
	public Path limitPath;
	public Path gridPath;
	public Rect plotRect;
	public Rect frameRect;
	public DrawThread drawThread;
	public AfDetector data;
	public int pageWidth;
	/**
	 * One entry per cell, parallel to data.cells by index. draw looks them up with the same index
	 * it uses for the cell.
	 */
	public ArrayList<PointF> indexPoints;
	public ArrayList<PointF> valuePoints;
	
	public AFPPView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		getHolder().addCallback(this);
		
		gridPaint = getCommonPaint();
		curvePaint = getCommonPaint();
		indexPaint = getCommonPaint();
		limitPaint = getCommonPaint();
		valuePaint = getCommonPaint();
		
		curvePaint.setColor(Color.WHITE);
		limitPaint.setColor(Color.YELLOW);
		valuePaint.setColor(Color.GREEN);
		indexPaint.setColor(Color.WHITE);
		valuePaint.setTextSize(25);
		valuePaint.setStrokeWidth(1);
		indexPaint.setTextSize(35);
		indexPaint.setStrokeWidth(1);
		// The dash pattern is 10 px drawn, 10 px gap, 20 px drawn, 10 px gap, repeating. The grid
		// and limit lines share this pattern.
		gridPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10, 20, 10 }, 0));
		limitPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10, 20, 10 }, 0));
		
		curvePaint.setStyle(Paint.Style.STROKE);
		limitPaint.setStyle(Paint.Style.STROKE);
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
		
		// frameRect is only assigned in setData, so until data arrives each frame paints only what
		// super.draw paints.
		if (frameRect == null || gridPaint == null)
		{
			return;
		}
		
		canvas.drawPath(gridPath, gridPaint);
		canvas.drawPath(limitPath, limitPaint);
		canvas.drawPath(curvePath, curvePaint);
		
		// The step of two labels only every other cell. The shown numbers are 1, 3, 5 and so on,
		// because i + 1 turns the index into a 1-based label.
		for(int i =0;i < data.cells.size();i+=2)
		{
			Cell cell = data.cells.get(i);
			PointF indexPoint = indexPoints.get(i);
			PointF valuePoint = valuePoints.get(i);
			canvas.drawText(String.valueOf(i + 1), indexPoint.x, indexPoint.y, indexPaint);
			canvas.drawText(MeterUtil.formatUnitValue(cell.weight, null), valuePoint.x, valuePoint.y, valuePaint);
		}
	}

	@Override
	public int getSuggestedMinimumWidth()
	{
		return pageWidth;
	}

	@Override
	final public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Width is the larger of pageWidth and the spec size, whatever the spec mode. Height takes
		// the spec size unchanged.
		setMeasuredDimension(
				Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec)),
				MeasureSpec.getSize(heightMeasureSpec));
	}

	public synchronized void setData(AfDetector data)
	{
		this.data = data;

		Rect valueTextBounds = new Rect();
		
		valuePaint.getTextBounds("0.000", 0, 5, valueTextBounds);
		
		// Bottom band, 50 px in from the left, right and bottom, and three value-text heights
		// tall. The index numbers are centred in it.
		frameRect = new Rect(50, getBottom() - 50 - valueTextBounds.height() * 3, //设置边框
				pageWidth - 50,
				getBottom() - 50);
		
		// The curve area runs from 100 px below the top to 100 px above the bottom band. Its top
		// and bottom edges become the two limit lines.
		plotRect = new Rect(frameRect.left, getTop() + 100, //设置边框
				frameRect.right,
				frameRect.bottom - 100);

		gridPath = new Path();
		
		// getBottom()/5 is integer division before it turns into a float: a bottom of 1003 gives
		// rows every 200 px, and four lines are drawn.
		float rowGrideWidth = getBottom()/5;		//网格横坐标点
		
		for(int i = 1;i < 5;i++)				
		{
			gridPath.moveTo(0, rowGrideWidth * i);
			gridPath.lineTo(pageWidth * 3, rowGrideWidth * i);
		}
		// pageWidth * 3 / 12 is also integer division. It places 11 vertical lines across three
		// page widths, although this view's minimum width is one page.
		float colGrideWidth = pageWidth * 3/12;		//网格纵坐标点
		
		for(int i = 1;i < 12;i++)				
		{
			gridPath.moveTo(colGrideWidth * i, 0);
			gridPath.lineTo(colGrideWidth * i, getBottom());
		}
	
		// The range starts from 0 and 99 rather than from the first cell. A weight only moves the
		// maximum above 0 or the minimum below 99.
		float maxOnePressure = 0;		//最大一次采样压力
		float minOnePressure = 99;		//最小一次采样压力
		
		RectF dataRect2 = new RectF();
		
		for (int i = 0; i < data.cells.size(); i++)
		{				//循环并取最大值和最小值
			Cell cell = data.cells.get(i);
			if(cell.weight > maxOnePressure)
			{
				maxOnePressure = (float) cell.weight;
			}
			if(cell.weight < minOnePressure)
			{
				minOnePressure = (float) cell.weight;
			}		
		}
		
		Rect oneDigitBounds = new Rect();		//序号宽度,高度
		Rect twoDigitBounds = new Rect();
		indexPaint.getTextBounds("0", 0, 1, oneDigitBounds);
		indexPaint.getTextBounds("00", 0, 2, twoDigitBounds);
		
		curvePath = new Path();
		limitPath = new Path();
		indexPoints = new ArrayList<PointF>();
		valuePoints = new ArrayList<PointF>();
		
		limitPath.moveTo(0, plotRect.top);
		limitPath.lineTo(pageWidth, plotRect.top);
		limitPath.moveTo(0, plotRect.bottom);
		limitPath.lineTo(pageWidth, plotRect.bottom);
		
		// Half a value-text width is kept free at each end. For example, a 1000 px plot, 80 px
		// text and 10 cells give 92 px per cell.
		float cellWidth = (float) (plotRect.width() - valueTextBounds.width()) / data.cells.size();		
		
		// Pixels per unit of weight. A 400 px plot with weights from 1.0 to 2.0 gives 400, so a
		// weight of 1.5 sits 200 px above plotRect.bottom.
		float ppRatio = plotRect.height() / (maxOnePressure - minOnePressure); 
		
		for (int i = 0; i < data.cells.size(); i++)
		{
			Cell cell = data.cells.get(i);
			//画长线要从最左边开始
			if(i == 0)
			{
				// The first cell only starts the path at the plot's bottom edge. Its own weight is
				// not plotted on the curve.
				curvePath.moveTo(plotRect.left + valueTextBounds.width()/2, plotRect.bottom);
			}
			else
			{
				curvePath.lineTo(plotRect.left + valueTextBounds.width()/2 + cellWidth * i, 
						(float) plotRect.bottom - (float) ((cell.weight - minOnePressure) * ppRatio));
			}
			
			// From the tenth cell on the label has two digits ("10"), so the wider two-digit
			// bounds are used to centre it under the point.
			if(i + 1 > 9)
			{
			indexPoints.add(new PointF(plotRect.left + valueTextBounds.width()/2 + cellWidth * i - twoDigitBounds.width()/2, 
					frameRect.bottom - frameRect.height()/2));					//画序号
			}
			else
			{
				indexPoints.add(new PointF(plotRect.left + valueTextBounds.width()/2 + cellWidth * i - oneDigitBounds.width()/2, 
						frameRect.bottom - frameRect.height()/2));	
			}
			// x is half a text width left of the curve point, which centres the value text on it.
			// y puts the text's baseline one text height above the point.
			valuePoints.add(new PointF(plotRect.left + cellWidth * i, 
							(float) plotRect.bottom - (float) ((cell.weight - minOnePressure) * ppRatio + valueTextBounds.height())));
		}
	}

	/**
	 * Only the first call with a nonzero width takes effect. It also sets FrameLayout params using
	 * the new minimum width and the current height.
	 */
	public void setWidthInOnePage(int width)
	{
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
		// interval is in milliseconds, so the thread repaints roughly once a second.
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
			// Clearing running lets the loop end after its current sleep. The reference is dropped
			// so the next surfaceCreated starts a new thread.
			drawThread.running = false;
			drawThread = null;
		}
	}

	public final class DrawThread extends Thread
	{
		public volatile boolean running;
		public AFPPView view;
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
					// The canvas is unlocked and posted only if lockCanvas returned one.
					// Exceptions from drawing are printed, and the loop goes on.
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
