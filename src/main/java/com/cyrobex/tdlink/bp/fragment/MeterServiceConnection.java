/*
 * Binding callback for the import service. Once connected, it hands the service the owner dialog's
 * meter, address and mode flags, starts one shared import thread if none is running, and tells the
 * host through onDisconnect. Losing the service clears the static bound and importing flags and
 * unregisters the owner's status receiver.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyrobex.tdlink.bp.ImportActivity;
import com.cyrobex.tdlink.bp.ImportMeterRecordService;

public final class MeterServiceConnection implements ServiceConnection {
    public final ImportRecordDialogFragment owner;

    public MeterServiceConnection(ImportRecordDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Works only with the service's in-process LocalBinder; any other binder fails this cast.
        ImportMeterRecordService.LocalBinder importBinder = (ImportMeterRecordService.LocalBinder)binder;


        this.owner.service = importBinder.getService();

        ImportMeterRecordService.bindUploadService = true;

        this.owner.service.dialogConnection = this;

        this.owner.service.connection = this.owner.meter;
        this.owner.service.meterAddress = this.owner.meterMacAddress;
        this.owner.service.listenMode = this.owner.listenMode;
        this.owner.service.bleMode = this.owner.bleMode;

        // importThread and importing are static, so at most one import thread is started across
        // rebinds, and a connection made while one runs only updates the service's settings.
        if ((ImportMeterRecordService.importThread == null) && (!ImportMeterRecordService.importing)) {
            ImportMeterRecordService.importThread = owner.service.new ImportThread();
            ImportMeterRecordService.importThread.start();
        }

        this.owner.listener.onDisconnect();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ImportMeterRecordService.bindUploadService = false;
        ImportActivity.importing = false;
        if (this.owner.statusReceiver != null) {
            this.owner.getActivity().unregisterReceiver(this.owner.statusReceiver);

            this.owner.statusReceiver = null;
        }
    }
}
