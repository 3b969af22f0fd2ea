/*
 * Binds to MonitorMeterConnectionService, asks it to reload its paired meters if it has a meter
 * connection, and unbinds inside the same callback. Each saveAll call is therefore a short
 * one-shot binding.
 */
package com.cyrobex.tdlink.bp.preference;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyrobex.tdlink.bp.MonitorMeterConnectionService;

import java.util.HashMap;

/**
 * Hands saved pairings on to the running meter monitor. The map holds the same
 * BLE_PAIRED_METER_NAME_i / BLE_PAIRED_METER_ADDR_i slots the save listeners have just written to
 * the preferences, which MonitorMeterConnectionService.loadPairedMeters reads back, so its LE scan
 * looks for the new meters at once instead of after a restart.
 */
public final class PairingStore implements ServiceConnection {
    public final Context context;

    public PairingStore(Context context) {
        // The application context is kept, so the binding is not tied to the lifetime of the
        // activity that built the store.
        this.context = context.getApplicationContext();
    }

    public void saveAll(HashMap map) {
        // flag 0: only a monitor that is running already is reached
        context.bindService(new Intent(context, MonitorMeterConnectionService.class), this, 0);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        MonitorMeterConnectionService service = ((MonitorMeterConnectionService.LocalBinder) binder).getService();
        // The reload is skipped while the service has no meterConnection; the unbind below runs in
        // either case.
        if (service.meterConnection != null) {
            service.loadPairedMeters();
        }
        context.unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
