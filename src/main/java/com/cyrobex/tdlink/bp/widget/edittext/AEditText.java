/*
 * Adds two hooks to a plain text field. onKeyPreIme sees keys before the input method handles them
 * and reports a released Back key to imeBackListener. A TextWatcher registered in the constructor
 * forwards every finished edit, together with this view, to textWatcherListener. Either listener
 * may be null, and then that event is dropped.
 */
package com.cyrobex.tdlink.bp.widget.edittext;

import app.callbacks.TextWatcherSpan;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key pressed while the soft keyboard is up, and hands each
 * text change to a listener together with the view.
 */
public class AEditText extends EditText {

    public interface ImeBackCallback {
        void onImeBack(AEditText editText);
    }

    public ImeBackCallback imeBackListener;
    public TextWatcherSpan textWatcherListener;

    public AEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passing the view lets one listener serve several fields and tell them apart.
                if (textWatcherListener != null) {
                    textWatcherListener.onEditableChanged(AEditText.this, s);
                }
            }
        });
    }

    public void setOnEditTextImeBackListener(ImeBackCallback listener) {
        imeBackListener = listener;
    }

    public void setTextWatcherExtendedListener(TextWatcherSpan listener) {
        textWatcherListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up is reported, so one Back press gives one callback rather than two.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && imeBackListener != null) {
            imeBackListener.onImeBack(this);
        }
        // The event is not consumed here, so the usual Back handling still follows the callback.
        return super.onKeyPreIme(keyCode, event);
    }
}
