/*
 * Extends the back-aware text field with two tap behaviours. Its own click makes the field
 * editable again and raises the keyboard. showPickerListener is not attached here; it must be set
 * on whichever view should open a wheel over values. The wheel starts at the position of the
 * field's current text in values, and the picked index goes only to the listener. The field's text
 * is not changed here, so the listener must write the chosen value itself. Both ResultCallback
 * methods have empty defaults, so a listener can implement just the one it needs.
 */
package com.cyrobex.tdlink.bp.widget.actionsheet;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.widget.edittext.AEditText;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

/**
 * Telehealth URL field that can also pick a site from a wheel. showPickerListener calls onShow,
 * where the listener may set values (the site names), then opens the wheel on them, starting at
 * the name shown. The index picked goes to onValueChanged.
 */
public class TeleHealthWheelButton extends AEditText {

    public interface ResultCallback {
        default void onShow(TeleHealthWheelButton button) {
        }

        default void onValueChanged(TeleHealthWheelButton button, int index) {
        }
    }

    public String[] values;
    public ResultCallback resultListener;
    public Dialog pickerDialog;

    public final View.OnClickListener showPickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (resultListener != null) {
                resultListener.onShow(TeleHealthWheelButton.this);
            }
            // values may still be null if the listener did not fill it in onShow; in that case no
            // wheel opens.
            if (values == null || values.length == 0) {
                return;
            }
            // Matches the exact text. When the text is not one of the names, indexOf gives -1,
            // which WheelPicker clamps to row 0. For example, values {"A","B"} with text "B" start
            // on row 1.
            int current = Arrays.asList(values).indexOf(getText().toString());
            pickerDialog = WheelPicker.show(getContext(), R.string.picker_site_title, values, current,
                    new WheelPicker.PickListener() {
                        @Override
                        public void onPicked(int index) {
                            if (resultListener != null) {
                                // The field text stays as it is; the callback gets only the index
                                // into values.
                                resultListener.onValueChanged(TeleHealthWheelButton.this, index);
                            }
                        }
                    });
        }
    };

    public TeleHealthWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the keyboard's Back leaves the field unfocusable (SettingFragment): a tap makes it
        // editable again
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focusability is restored first, since requestFocus does nothing on a view that
                // cannot take focus, and the keyboard would then have no field.
                setFocusableInTouchMode(true);
                requestFocus();
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
            }
        });
    }

    public void setOnResultListener(ResultCallback listener) {
        resultListener = listener;
    }
}
