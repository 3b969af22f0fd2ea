/*
 * Tab fragment that only displays today's date and, as it becomes visible, drives start-up steps
 * on the hosting TDLinkActivity. onResume checks the location and storage permissions once and may
 * move the user to the settings tab. onStart may carry an already-connected Bluetooth meter
 * straight into a meter session.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bluetooth.BluetoothConnection;

import com.cyrobex.tdlink.bp.MonitorMeterConnectionService;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;

import app.date.DateUtils;

import java.util.Calendar;

public class NoDataFragment extends Fragment {
    public TextView dateText;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.no_data_date_fragment, viewGroup, false);
        this.dateText = (TextView) view.findViewById(R.id.date_text_view);
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The cast requires the hosting activity to be a TDLinkActivity.
        TDLinkActivity activity = (TDLinkActivity) getActivity();
        activity.onTabFragmentStart();
        // permissionState 0 means the permissions have not been checked. The check sets it to 2
        // when both are granted and to 1 otherwise, and only 1 triggers a request, so later
        // resumes skip the check.
        if (activity.permissionState == 0) {
            activity.permissionState = (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) ? 2 : 1;
            if (activity.permissionState == 1) {
                activity.requestAppPermissions();
            }
        }
        // With no meter set up yet, switch to the settings tab once
        if (activity.settingsReady && SettingFragment.helpState == 0 && MeterPreferenceDialog.getMeterCount(activity) == 0 && MeterPreferenceDialog.getPairedDeviceCount() == 0) {
            // helpState is a static field shared with SettingFragment; setting it to 1 before the
            // switch keeps later resumes from switching again.
            SettingFragment.helpState = 1;
            TabHost tabHost = activity.tabHost;
            if (tabHost != null) {
                tabHost.setCurrentTabByTag("TAB_SETTING");
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The date is refreshed on every start, so it shows the new day when the screen returns
        // after midnight.
        this.dateText.setText(DateUtils.formatDate(getActivity(), getResources().getConfiguration().locale, Calendar.getInstance().getTime(), false));
        TDLinkActivity activity = (TDLinkActivity) getActivity();
        MonitorMeterConnectionService connectionService = activity.connectionService;
        if (connectionService != null) {
            BluetoothConnection bluetoothConnection = connectionService.meterConnection;
            // This runs only when the link is connected, auto-connect is enabled and not yet done,
            // and no manual connection is active. autoConnectDone is set first so the step runs
            // once.
            if (bluetoothConnection != null && bluetoothConnection.isConnectedState() && !TDLinkActivity.autoConnectDone && !TDLinkActivity.manualConnectActive && TDLinkActivity.autoConnectEnabled) {
                TDLinkActivity.autoConnectDone = true;
                // In BLE mode the meter screen opens directly; otherwise a session starts with the
                // connected address.
                if (MonitorMeterConnectionService.meterConnected) {
                    if (MonitorMeterConnectionService.bleModeActive) {
                        activity.openMeterScreen();
                    } else {
                        activity.startMeterSession(activity.connectionService.meterConnection.connectedAddress);
                    }
                }
            }
        }
    }
}
