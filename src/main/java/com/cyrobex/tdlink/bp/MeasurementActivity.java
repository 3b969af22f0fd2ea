/*
 * Hosts the meter measurement flow, choosing between a start dialog and the measurement dialog
 * from the static startMode flag and the BLE_MODE extra. onCreate adds or reattaches the right
 * fragment. onStart either ends the session at once when MeasurementService.lastEventWhat is 8 or
 * 11, or binds MonitorMeterConnectionService. When that service connects, start mode over classic
 * Bluetooth waits one second, dismisses the start dialog and probes the meter's settings three
 * times before showing the measurement dialog; start mode over BLE does nothing more, and other
 * modes show the dialog at once. onError resets lastEventWhat, unbinds, cancels notification 1387
 * and returns to TDLinkActivity with the last event code.
 */
package com.cyrobex.tdlink.bp;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.bluetooth.BluetoothConnection;
import app.callbacks.SessionListener;

import com.cyrobex.tdlink.bp.fragment.MeasurementDialogFragment;
import com.cyrobex.tdlink.bp.fragment.MeasurementStartDialogFragment;

import meter.MeterUtils;

public class MeasurementActivity extends FragmentActivity implements SessionListener {
    /**
     * Set true by onDisconnect and false by onError; static, so shared across instances.
     */
    public static boolean measuring;
    /**
     * Not assigned in this class, yet onCreate, onServiceConnected and showMeasurementDialog all
     * branch on it, so it has to be set before this activity is launched.
     */
    public static boolean startMode;
    // True between onResume and onStop, like ImportActivity.resumed
    public static boolean resumed;
    public boolean bleMode;
    /**
     * Set true right after bindService in onStart, before the connection arrives; each unbind
     * checks and clears it.
     */
    public boolean serviceBound = false;
    public MonitorMeterConnectionService monitorService;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            monitorService = ((MonitorMeterConnectionService.LocalBinder) iBinder).getService();
            serviceBound = true;
            if (startMode) {
                if (!bleMode) {
                    // Handler() uses the looper of the calling thread, which for
                    // onServiceConnected is the main thread, so the probe runs on the UI thread
                    // one second later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            final MeasurementStartDialogFragment measurementStartDialogFragment = (MeasurementStartDialogFragment) getSupportFragmentManager()
                                    .findFragmentByTag("FRAGMENT_MEASUREMENT_START_DIALOG");
                            if (measurementStartDialogFragment != null) {
                                // The start dialog is dismissed before probing, whether or not the
                                // probe then succeeds.
                                measurementStartDialogFragment.dismiss();
                            }

                            // Show the measurement dialog only when all three reads returned settings
                            int count = 0;
                            for (int i = 0; i < 3; i++) {
                                final int[] readSettings = MeterUtils.readSettings(monitorService.meterConnection);
                                // A read counts only as a non-null, non-empty array, and all three
                                // reads always run; e.g. results of data, null, data give count 2
                                // and no dialog is shown.
                                if (readSettings != null && readSettings.length > 0) {
                                    count++;
                                }
                            }
                            if (count == 3) {
                                showMeasurementDialog();
                            }
                        }
                    }, 1000L);
                }
            } else {
                // Outside start mode the dialog is shown at once; showMeasurementDialog then only
                // reconnects an existing fragment.
                showMeasurementDialog();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            monitorService = null;
            serviceBound = false;
        }
    };

    @Override
    public final void onConnect() {
        // Clears the keep-screen-on flag set in onCreate once a connection is reported.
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
        measuring = true;
    }

    @Override
    public final void onError() {
        measuring = false;

        // Read before the reset so TDLinkActivity receives the event code at the time of the
        // error; e.g. 8 is sent as MEASUREMENT_STATE 8 while the shared field returns to 0.
        final int lastEventWhat = MeasurementService.lastEventWhat;
        MeasurementService.lastEventWhat = 0;

        // Also checking monitorService covers the window in which serviceBound is already true but
        // no connection has arrived.
        if (serviceBound && monitorService != null) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1387);

        final Intent intent = new Intent(this, TDLinkActivity.class);
        // Unlike ImportActivity's return intent, FLAG_ACTIVITY_CLEAR_TOP is not set, so activities
        // above an existing TDLinkActivity stay in place.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true);
        intent.putExtra("MEASUREMENT_STATE", lastEventWhat);
        intent.putExtra("BLE_MODE", bleMode);
        startActivity(intent);

        finish();
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1387);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Launched by the measurement service with state 8, the session ends at once through
            // onError.
            if (extras.getBoolean("START_BY_MEASUREMENT_SERVICE", false)) {
                final int state = extras.getInt("STATE", 0);
                if (state == 8) {
                    onError();
                }
            }
        }

        setContentView(R.layout.activity_meter_dialog);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final int measurementMode = getIntent().getExtras().getInt("MEASUREMENT_MODE");
        final boolean isMeasuring = getIntent().getExtras().getBoolean("IS_MEASURING");
        final String meterMacAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
        final boolean bleModeExtra = getIntent().getExtras().getBoolean("BLE_MODE");
        bleMode = bleModeExtra;
        final Fragment existingFragment;
        // The start dialog is used only in start mode over classic Bluetooth; e.g. startMode true
        // with bleMode true goes straight to MeasurementDialogFragment with its start flag set.
        if (MeasurementActivity.startMode && !bleMode) {
            existingFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_MEASUREMENT_START_DIALOG");
        } else {
            existingFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_MEASUREMENT_DIALOG");
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (existingFragment == null) {
            if (MeasurementActivity.startMode && !bleMode) {
                final MeasurementStartDialogFragment measurementStartDialogFragment = new MeasurementStartDialogFragment();

                final Bundle arguments = new Bundle();
                arguments.putInt("MEASUREMENT_MODE", measurementMode);
                arguments.putBoolean("IS_MEASURING", isMeasuring);
                measurementStartDialogFragment.setArguments(arguments);
                transaction.add(R.id.main_container, measurementStartDialogFragment, "FRAGMENT_MEASUREMENT_START_DIALOG");
            } else {
                transaction.add(R.id.main_container, MeasurementDialogFragment.newInstance(meterMacAddress, measurementMode, bleModeExtra, MeasurementActivity.startMode), "FRAGMENT_MEASUREMENT_DIALOG");
            }
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        } else {
            // A fragment restored under the chosen tag is reattached instead of added again.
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
        if (getIntent().getExtras() != null) {
            getIntent().getExtras().getString("METER_MAC_ADDRESS");
            getIntent().getExtras().getInt("MEASUREMENT_MODE");
            bleMode = getIntent().getExtras().getBoolean("BLE_MODE");
            final int lastEventWhat = MeasurementService.lastEventWhat;
            // Event codes 8 and 11 end the session before any binding, the same path as state 8 in
            // onCreate.
            if (lastEventWhat == 8 || lastEventWhat == 11) {
                onError();
            } else {
                bindService(new Intent(this, MonitorMeterConnectionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                // serviceBound turns true before onServiceConnected runs, which is why onError
                // also checks monitorService.
                serviceBound = true;
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        resumed = false;
        // Clears the keep-screen-on flag and unbinds; onStart binds again on the next start.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Acts only with a bound service holding a meter connection. In start mode it adds or
     * reattaches the measurement dialog with its start flag true. Otherwise it asks an existing
     * dialog to connect its service, and does nothing if there is none.
     */
    public final void showMeasurementDialog() {
        if (serviceBound && monitorService.meterConnection != null) {
            final Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_MEASUREMENT_DIALOG");
            final int measurementMode = getIntent().getExtras().getInt("MEASUREMENT_MODE");
            final String meterMacAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
            final boolean bleModeExtra = getIntent().getExtras().getBoolean("BLE_MODE");
            final boolean startMode = MeasurementActivity.startMode;
            if (startMode) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (existingFragment == null) {
                    transaction.add(R.id.main_container, MeasurementDialogFragment.newInstance(meterMacAddress, measurementMode, bleModeExtra, true), "FRAGMENT_MEASUREMENT_DIALOG");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                } else {
                    transaction.attach(existingFragment);
                }
                transaction.commit();
            } else if (existingFragment != null) {
                final MeasurementDialogFragment measurementDialogFragment = (MeasurementDialogFragment) existingFragment;
                // This branch is reached only when startMode is false, so connectService always
                // receives false here.
                measurementDialogFragment.connectService(meterMacAddress, startMode, measurementMode);
            }
        }
    }
}
