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
        ImportMeterRecordService.ImportBinder importBinder = (ImportMeterRecordService.ImportBinder)binder;


        this.owner.service = importBinder.getService();

        ImportMeterRecordService.uploadBound = true;

        this.owner.service.uploadConnection = this;

        this.owner.service.meterDevice = this.owner.meter;
        this.owner.service.deviceAddress = this.owner.meterMacAddress;
        this.owner.service.manualImport = this.owner.listenMode;
        this.owner.service.meterConnected = this.owner.bleMode;

        if ((ImportMeterRecordService.importThread == null) && (!ImportMeterRecordService.importInProgress)) {
            ImportMeterRecordService.importThread = owner.service.new ImportWorker();
            ImportMeterRecordService.importThread.start();
        }

        this.owner.listener.onDisconnect();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ImportMeterRecordService.uploadBound = false;
        ImportActivity.importing = false;
        if (this.owner.statusReceiver != null) {
            this.owner.getActivity().unregisterReceiver(this.owner.statusReceiver);

            this.owner.statusReceiver = null;
        }
    }
}
