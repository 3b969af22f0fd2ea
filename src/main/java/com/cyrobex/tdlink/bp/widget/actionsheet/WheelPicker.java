/*
 * Builds and shows a dialog holding one NumberPicker, whose positions 0 to length-1 display the
 * given strings, and returns the dialog now showing. The caller's listener hears only the OK
 * click, with the position the wheel rests on at that moment. Callers must pass a non-empty array;
 * the wheel buttons return early when there is nothing to show.
 */
package com.cyrobex.tdlink.bp.widget.actionsheet;

import com.cyrobex.tdlink.bp.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * The wheel dialog the wheel buttons open: one wheel over the given values, OK reports the index
 * of the value picked, Cancel reports nothing.
 */
final class WheelPicker {

    interface PickListener {
        void onPicked(int index);
    }

    private WheelPicker() {
    }

    static AlertDialog show(Context context, int titleId, String[] values, int current, final PickListener listener) {
        final NumberPicker wheel = new NumberPicker(context);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        // With wrapping off, the wheel stops at the first and last values instead of cycling.
        wheel.setWrapSelectorWheel(false);
        // Clamps the start row into range: -1 becomes 0, and 7 with five values becomes 4.
        wheel.setValue(Math.max(0, Math.min(current, values.length - 1)));
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(wheel)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the wheel when OK is pressed, so the index is whatever row the
                        // user left it on.
                        listener.onPicked(wheel.getValue());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
