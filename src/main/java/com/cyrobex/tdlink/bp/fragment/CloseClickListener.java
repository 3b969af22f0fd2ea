/*
 * Click handler whose onClick does nothing, so a click it receives changes no state.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.view.View;

public final class CloseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        //點擊不做任何處理
    }
}
