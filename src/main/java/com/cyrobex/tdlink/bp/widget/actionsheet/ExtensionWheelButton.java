/*
 * Turns a button into a chooser over a fixed list read from the layout. The constructor loads the
 * entries and wires the click to showPicker. showPicker first lets the listener react through
 * onShow, then opens WheelPicker on the entries, starting at currentIndex. A pick is stored in
 * currentIndex before it goes to onValueChanged, so the next opening starts on the last choice. A
 * listener that wants another starting row must call setCurrentValues during onShow, because the
 * wheel reads currentIndex only after that call returns.
 */
package com.cyrobex.tdlink.bp.widget.actionsheet;

import com.cyrobex.tdlink.bp.R;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Button for the meter user (extension). Its values are the layout's android:entries; a tap calls
 * onShow, where the listener may preselect a row with setCurrentValues, then opens the wheel. The
 * index picked goes to onValueChanged.
 */
public class ExtensionWheelButton extends Button {

    public interface ValueChangeListener {
        void onValueChanged(ExtensionWheelButton button, int index);

        void onShow(ExtensionWheelButton button);
    }

    public final CharSequence[] entries;
    public ValueChangeListener resultListener;
    public int currentIndex;
    public Dialog pickerDialog;

    public ExtensionWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Asks for android:entries alone, so index 0 of the TypedArray is that attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries });
        try {
            CharSequence[] list = a.getTextArray(0);
            // A layout without entries gives an empty array rather than null, which lets
            // showPicker rely on entries.length.
            entries = list != null ? list : new CharSequence[0];
        } finally {
            // Recycled in finally, so the TypedArray is released even when reading it throws.
            a.recycle();
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
    }

    public void setOnResultListener(ValueChangeListener listener) {
        resultListener = listener;
    }

    public void setCurrentValues(int index) {
        currentIndex = index;
    }

    public void showPicker() {
        // onShow runs before the empty check, so the listener hears of every tap even when there
        // is nothing to pick.
        if (resultListener != null) {
            resultListener.onShow(this);
        }
        if (entries.length == 0) {
            return;
        }
        // WheelPicker takes plain strings, so each CharSequence is flattened with toString, which
        // drops any styling.
        String[] values = new String[entries.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = entries[i].toString();
        }
        // WheelPicker clamps an out-of-range currentIndex: 9 with four entries opens on row 3.
        pickerDialog = WheelPicker.show(getContext(), R.string.picker_extension_title, values, currentIndex,
                new WheelPicker.PickListener() {
                    @Override
                    public void onPicked(int index) {
                        // Stored before the callback, so a listener that reads currentIndex
                        // already sees the new choice.
                        currentIndex = index;
                        if (resultListener != null) {
                            resultListener.onValueChanged(ExtensionWheelButton.this, index);
                        }
                    }
                });
    }
}
