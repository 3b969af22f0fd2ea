/*
 * Home screen with today's date, a mode switch and a measure button that launches
 * MeasurementActivity. Two seconds after the view is built, it takes the meter connection from the
 * host TDLinkActivity's connection service and sets the meter's clock to the phone's current time.
 * The host must be a TDLinkActivity, because both the delayed task and the click handler read its
 * connectionService.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bluetooth.BluetoothConnection;
import app.bluetooth2.MeterCommand;
import app.date.DateUtils;
import meter.MeterUtils;

import com.cyrobex.tdlink.bp.MeasurementActivity;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import android.widget.Switch;

import java.util.Calendar;
import java.util.Date;

public class HomeFragment extends Fragment {

    public TextView dateText;
    public Switch modeSwitch;
    public ImageButton measureButton;
    public TDLinkActivity activity;
    public BluetoothConnection meter;


    /**
     * Passes the connected meter's address, mode 4 when the switch is on and 6 when it is off, and
     * the BLE_MODE flag copied from the host activity's own intent. The static startMode is
     * cleared before every launch.
     */
    public final View.OnClickListener onMeasureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, MeasurementActivity.class);

            intent.setFlags(272629760);
            intent.putExtra("METER_MAC_ADDRESS", HomeFragment.this.activity.connectionService.meterConnection.connectedAddress);
            intent.putExtra("START_MEASUREMENT_BY_LISTEN_MODE", false);
            intent.putExtra("BLUETOOTH_STACK_FAIL", false);
            intent.putExtra("MEASUREMENT_MODE", HomeFragment.this.modeSwitch.isChecked() ? 4 : 6);
            intent.putExtra("IS_MEASURING", false);
            intent.putExtra("BLE_MODE",
                    HomeFragment.this.activity.getIntent().getBooleanExtra("BLE_MODE", false));
            MeasurementActivity.startMode = false;
            HomeFragment.this.startActivity(intent);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_fragment, container, false /* attachToRoot */);

        dateText = (TextView) rootView.findViewById(R.id.measure_date_txt);
        measureButton = (ImageButton) rootView.findViewById(R.id.start_measure_btn);
        modeSwitch = (Switch) rootView.findViewById(R.id.dash_side_mode);
        measureButton.setOnClickListener(this.onMeasureClickListener);

        this.activity = (TDLinkActivity) this.getActivity();

        // The button is made visible before anything else, so if reading the connection or setting
        // the clock throws, the exception is swallowed and the button still appears with the clock
        // left unset.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (HomeFragment.this.measureButton != null) {
                    try {
                        HomeFragment.this.measureButton.setVisibility(android.view.View.VISIBLE);

                        // the meter service is bound by now
                        HomeFragment.this.meter = HomeFragment.this.activity.connectionService.meterConnection;
                        MeterCommand commHandler = MeterUtils.getMeterForDevice(HomeFragment.this.meter);
                        // The clock is set only when MeterUtils finds a command handler for this
                        // connection.
                        if (commHandler != null) {
                            commHandler.setClock(new Date());
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }, 2000);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        final Calendar c = Calendar.getInstance();
        final Date date = c.getTime();
        final String formattedDate = DateUtils.formatDate(getActivity(),
                getResources().getConfiguration().locale, date, false);

        dateText.setText(formattedDate);

        // The switch is reset on every start, so a measurement uses mode 6 unless the user turns
        // the switch on again.
        modeSwitch.setChecked(false);
        this.activity.getIntent().getBooleanExtra("BLE_MODE", false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
