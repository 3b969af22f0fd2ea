/*
 * Draws grey ruled lines behind an editable text. onDraw paints one rule per text line, or enough
 * rules to fill the view's height if that is more, and then lets the text draw on top.
 */
package com.cyrobex.tdlink.bp.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * Note editor drawn on ruled paper: a line under each text line, down to the bottom of the view.
 */
public class LinedEditText extends AEditText {

    /**
     * Back-key listener of the note editor; doing nothing is the default.
     */
    public interface OnEditTextImeBackListener extends AEditText.ImeBackCallback {
        @Override
        default void onImeBack(AEditText editText) {
        }
    }

    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    public final Rect lineRect = new Rect();
    public final Paint linePaint;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.LTGRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        // A height of 400 with a line height of 40 gives 10 rules, and text of 12 lines gives 12.
        // A zero line height would divide by zero, so the count then falls back to the text's line
        // count.
        int count = Math.max(getLineCount(), lineHeight > 0 ? getHeight() / lineHeight : 0);
        // Returns the first line's baseline and fills lineRect, whose left and right edges bound
        // every rule.
        int baseline = getLineBounds(0, lineRect);
        for (int i = 0; i < count; i++) {
            // Drawn one pixel below each baseline, and each step moves down by exactly one line
            // height.
            canvas.drawLine(lineRect.left, baseline + 1, lineRect.right, baseline + 1, linePaint);
            baseline += lineHeight;
        }
        // Called last so the text lies over the rules.
        super.onDraw(canvas);
    }
}
