/*
 * A TextView that turns itself by the angle from its rotateDegrees XML attribute, or -90 when the
 * attribute is absent.
 */
package com.cyrobex.tdlink.bp.view;

import com.cyrobex.tdlink.bp.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotateTextView extends TextView
{
  public final float rotationAngle;

  public RotateTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // Styled attributes must be recycled after reading, hence the finally block.
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RotateTextView, 0, 0);

    try
    {
      // Degrees, defaulting to -90.
      this.rotationAngle = a.getInt(R.styleable.RotateTextView_rotateDegrees, -90);
      Rect textBounds = new Rect();
      getPaint().getTextBounds("a", 0, 1, textBounds);
      textBounds.width();
    }
    finally
    {
      a.recycle();
    }
  }

  @Override
  public final void draw(Canvas canvas)
  {
    super.draw(canvas);
    canvas.translate(0.0F, 0.0F);
    // Rotates the whole view about its pivot, its center by default, through the View rotation
    // property.
    setRotation(this.rotationAngle);
  }
}
