package com.cyrobex.tdlink.bp.fragment;

import android.view.View;

import com.cyrobex.tdlink.bp.MeasurementService;

public final class StopClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        if (MeasurementService.currentThread != null &&
                MeasurementService.measuring &&
                MeasurementService.currentThread.service.meterLink != null) {
            // A stopRequest of 1 is the only stop action. It applies only while a thread is
            // measuring with a meter link.
            MeasurementService.currentThread.stopRequest = 1;
        }
    }
}
