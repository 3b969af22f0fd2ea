/*
 * Builds the age strings once. Each tap opens a WheelPicker preselected at the button's current
 * text, and the picked index is turned back into an age before the listener receives it.
 */
package com.cyrobex.tdlink.bp.widget.actionsheet;

import com.cyrobex.tdlink.bp.R;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

/**
 * Button showing an age; a tap opens a wheel of the ages MIN_AGE to MAX_AGE and the age picked
 * goes to the listener. The wheel starts at the age shown, if any.
 */
public class AgeWheelButton extends Button {
    public static final int MIN_AGE = 1;
    public static final int MAX_AGE = 120;

    public interface AgeChangeListener {
        void onValueChanged(AgeWheelButton button, int age);
    }

    public final String[] values;
    public AgeChangeListener resultListener;
    public Dialog pickerDialog;

    public AgeWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // There are 120 entries, and index 0 is age 1.
        values = new String[MAX_AGE - MIN_AGE + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(MIN_AGE + i);
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
    }

    public void setOnResultListener(AgeChangeListener listener) {
        resultListener = listener;
    }

    public void showPicker() {
        // indexOf gives -1 when the text is not an age in the list, such as empty text, and that
        // -1 is passed to WheelPicker unchanged.
        int current = Arrays.asList(values).indexOf(getText().toString());
        pickerDialog = WheelPicker.show(getContext(), R.string.picker_age_title, values, current,
                new WheelPicker.PickListener() {
                    @Override
                    public void onPicked(int index) {
                        if (resultListener != null) {
                            // The index converts back to an age by adding MIN_AGE, so index 29 is
                            // age 30. The button's own text is left unchanged here.
                            resultListener.onValueChanged(AgeWheelButton.this, MIN_AGE + index);
                        }
                    }
                });
    }
}
