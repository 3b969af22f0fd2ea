/*
 * Shows a full-screen, non-cancelable dialog with the current date, a listen switch and a close
 * button that appears after two seconds. The creator must supply the MEASUREMENT_MODE and
 * IS_MEASURING arguments; the switch is checked for mode 4 and disabled while measuring.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.date.DateUtils;

import com.cyrobex.tdlink.bp.R;
import android.widget.Switch;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MeasurementStartDialogFragment extends FullScreenDialogFragmentBase {
    public TextView dateText;
    public ImageButton closeButton;
    public Switch listenSwitch;

    /**
     * The close button's listener does nothing when clicked.
     */
    public final CloseClickListener closeClickListener = new CloseClickListener();

    @Override
    public View onCreateView(final LayoutInflater layoutInflater,
                  final ViewGroup container,
                  final Bundle savedInstanceState) {
        final View view = layoutInflater.inflate(R.layout.fragment_measurement_start_dialog,
                container, false);

        this.dateText = view.findViewById(R.id.date_text);
        this.closeButton = view.findViewById(R.id.close_button);
        this.listenSwitch = view.findViewById(R.id.listen_switch);

        this.closeButton.setOnClickListener(closeClickListener);

        final Locale locale = getResources().getConfiguration().locale;
        final Date currentTime = Calendar.getInstance().getTime();
        final String dateString = DateUtils.formatDate(getActivity(), locale, currentTime, false);

        this.dateText.setText(dateString);

        //Listen 模式狀態顯示
        int measurementMode = getArguments().getInt("MEASUREMENT_MODE");
        // Only mode 4 checks the switch; mode 1 or mode 6, for example, leaves it unchecked.
        this.listenSwitch.setChecked(measurementMode == 4);

        //量測中, 停止 Listen 模式開關禁用
        final boolean isMeasuring = getArguments().getBoolean("IS_MEASURING");
        // While a measurement is in progress, the switch is locked, so listen mode cannot be
        // toggled from it.
        this.listenSwitch.setEnabled(!isMeasuring);

        //關閉按鈕顯示
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (closeButton != null) {
                    try {
                        closeButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                }
            }
        }, 2 * 1000);
        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not dismiss this dialog.
        setCancelable(false);
    }
}
