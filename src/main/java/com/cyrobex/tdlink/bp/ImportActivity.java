/*
 * Hosts the meter import dialog. It reads the MAC address, listen-mode and BLE flags from its
 * launch intent, adds or reattaches an ImportRecordDialogFragment, and binds
 * MonitorMeterConnectionService while started. Once that service connects and holds a meter
 * connection, the fragment receives the connection and the launch settings. The fragment then
 * either binds ImportMeterRecordService or, when the import state is 16, shows the stored import
 * message. onError ends the session: it resets the shared import state and message, unbinds,
 * cancels notification 1387 and returns to TDLinkActivity with the last state.
 */
package com.cyrobex.tdlink.bp;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.bluetooth.BluetoothConnection;
import app.callbacks.ConnectionListener;

import com.cyrobex.tdlink.bp.fragment.ImportRecordDialogFragment;

public class ImportActivity extends FragmentActivity implements ConnectionListener {
    /**
     * Static, so every instance shares it; onDisconnect sets it and onError clears it.
     */
    public static boolean importing;
    /**
     * False from onCreate and after onStop, true after onResume; being static, it reflects
     * whichever instance changed it last.
     */
    public static boolean resumed;
    public boolean bleMode;
    /**
     * Set true right after bindService in onStart, before onServiceConnected has run, and cleared
     * on every unbind and on an unexpected disconnect; onError and onStop both check and clear it,
     * so neither unbinds twice.
     */
    public boolean serviceBound = false;
    public String meterMacAddress;
    public MonitorMeterConnectionService monitorService;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The cast expects a MonitorMeterConnectionService.LocalBinder; any other binder type
            // throws ClassCastException.
            monitorService = ((MonitorMeterConnectionService.LocalBinder) iBinder).getService();
            serviceBound = true;
            // The fragment is updated only when the monitor service already holds a meter
            // connection and the dialog fragment exists under its tag.
            if (monitorService.meterConnection != null) {
                final Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
                if (existingFragment != null) {
                    final ImportRecordDialogFragment importRecordDialogFragment = (ImportRecordDialogFragment) existingFragment;

                    // The connection comes from the fragment's own listener and is stored in its
                    // meter field; the local copy feeds the null check below.
                    final BluetoothConnection connection = importRecordDialogFragment.meter = importRecordDialogFragment.listener.getConnection();
                    importRecordDialogFragment.meterMacAddress = meterMacAddress;
                    importRecordDialogFragment.listenMode = startByListenMode;
                    importRecordDialogFragment.bleMode = bleMode;
                    // State 16 unbinds the fragment and shows importMessage instead of
                    // importing. Otherwise an import service is bound only when there is a
                    // connection, a non-empty MAC address and no import already running.
                    if (ImportMeterRecordService.importState != 16) {
                        if (connection != null && !TextUtils.isEmpty(meterMacAddress) && !ImportMeterRecordService.importing) {
                            final Intent intent = new Intent(importRecordDialogFragment.getActivity(), ImportMeterRecordService.class);
                            // Bound on the application context with the fragment's
                            // serviceConnection, so this binding is separate from the activity's
                            // own monitor-service binding.
                            importRecordDialogFragment.getActivity().getApplicationContext().bindService(intent, importRecordDialogFragment.serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                    } else {
                        importRecordDialogFragment.unbindMeterService();
                        importRecordDialogFragment.showAlert(ImportMeterRecordService.importMessage);
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Android calls this when the service is lost unexpectedly, not after unbindService;
            // clearing serviceBound makes getConnection return null and lets onStop skip
            // unbinding.
            monitorService = null;
            serviceBound = false;
        }
    };
    public boolean startByListenMode;

    @Override
    public final void onConnect() {
        // Drops the keep-screen-on flag that onCreate added, once a connection is reported.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final BluetoothConnection getConnection() {
        if (serviceBound) {
            return monitorService.meterConnection;
        }
        return null;
    }

    @Override
    public final void onDisconnect() {
        importing = true;
    }

    @Override
    public final void onError() {
        importing = false;

        // The state is read before it is reset so TDLinkActivity gets the value at the time of the
        // error; e.g. state 16 is sent as IMPORT_LAST_STATE 16 while the shared field becomes 0.
        final int lastImportState = ImportMeterRecordService.importState;
        ImportMeterRecordService.importState = 0;
        ImportMeterRecordService.importMessage = "";

        if (serviceBound && monitorService != null) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1387 is also cancelled in onCreate, so it is gone both when the activity
        // starts and when the session ends.
        notificationManager.cancel(1387);

        final Intent intent = new Intent(this, TDLinkActivity.class);
        // CLEAR_TOP removes any activities above an existing TDLinkActivity in its task, so the
        // user lands on it directly.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        intent.putExtra("IMPORT_LAST_STATE", lastImportState);
        intent.putExtra("BLE_MODE", bleMode);
        startActivity(intent);

        Log.e("1016", "onImportFinished 1");
        finish();
        Log.e("1016", "onImportFinished 2");
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        resumed = false;
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1387);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Launched by the import service with state 16, the activity ends the session at once
            // through onError, which starts TDLinkActivity and finishes this one.
            if (extras.getBoolean("START_BY_IMPORT_SERVICE", false)) {
                final int state = extras.getInt("STATE", 0);
                if (state == 16) {
                    onError();
                }
            }
            // The fragment below is given these settings
            meterMacAddress = extras.getString("METER_MAC_ADDRESS");
            startByListenMode = extras.getBoolean("START_IMPORT_BY_LISTEN_MODE");
            bleMode = extras.getBoolean("BLE_MODE");
        }
        setContentView(R.layout.activity_meter_dialog);

        // The screen stays on during the import until onConnect or onStop clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // After recreation the FragmentManager restores the dialog under its tag, so it is
        // reattached rather than added a second time.
        final Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (existingFragment == null) {
            // BLUETOOTH_STACK_FAIL reaches only a newly created fragment; a restored one keeps its
            // earlier arguments.
            final boolean bluetoothStackFail = getIntent().getExtras().getBoolean("BLUETOOTH_STACK_FAIL");
            final ImportRecordDialogFragment importRecordDialogFragment = new ImportRecordDialogFragment();

            final Bundle arguments = new Bundle();
            arguments.putString("METER_MAC_ADDRESS", meterMacAddress);
            arguments.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
            arguments.putBoolean("BLE_MODE", bleMode);
            arguments.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
            importRecordDialogFragment.setArguments(arguments);

            transaction.add(R.id.main_container, importRecordDialogFragment, "FRAGMENT_IMPORT_DIALOG");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        } else {
            transaction.attach(existingFragment);
        }
        transaction.commit();
    }

    @Override
    public final synchronized void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Extras are reread on each start so the fragment updated in onServiceConnected gets the
        // current intent's values.
        if (getIntent().getExtras() != null) {
            meterMacAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
            startByListenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            bleMode = getIntent().getExtras().getBoolean("BLE_MODE");
            bindService(new Intent(this, MonitorMeterConnectionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            // Only monitorService shows whether the connection has actually arrived, which is why
            // onError checks it too; onStop unbinds either way.
            serviceBound = true;

        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        resumed = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
