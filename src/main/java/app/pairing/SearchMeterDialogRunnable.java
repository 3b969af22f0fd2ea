/*
 * Shows the device search list for the meter preference dialog, building it on the first run and
 * refreshing it on later runs. Each run hands the dialog's current foundDevices to the list, so
 * repeated runs update the devices shown instead of opening a second window.
 */
package app.pairing;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.widget.DeviceListDialog;
import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;

public final class SearchMeterDialogRunnable implements Runnable {

    public final MeterPreferenceDialog dialog;

    public SearchMeterDialogRunnable(MeterPreferenceDialog meterPreferenceDialog) {
        this.dialog = meterPreferenceDialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Log.d("MeterPreferenceDialog", "showSearchMeterDialog ----");
        MeterPreferenceDialog meterPreferenceDialog = this.dialog;
        // The search dialog is built and shown only once; later runs skip straight to the device
        // refresh below.
        if (meterPreferenceDialog.searchDialog == null) {
            meterPreferenceDialog.searchDialog = new DeviceListDialog(meterPreferenceDialog.getActivity());
            // The dialog is not cancelable, and selections go to the
            // preference dialog.
            meterPreferenceDialog.searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            meterPreferenceDialog.searchDialog.setCancelable(false);
            meterPreferenceDialog.searchDialog.selectListener = meterPreferenceDialog;
            Window window = meterPreferenceDialog.searchDialog.getWindow();
            DisplayMetrics displayMetrics = meterPreferenceDialog.getResources().getDisplayMetrics();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // 95% of screen width, e.g. 1080 px gives 1026 px.
            attributes.width = (int) (displayMetrics.widthPixels * 0.95d);
            attributes.gravity = Gravity.CENTER;
            window.setAttributes(attributes);
            meterPreferenceDialog.searchDialog.show();
        }
        // Runs on every call, including right after creation, so the list reflects the current
        // foundDevices.
        meterPreferenceDialog.searchDialog.setDevices(meterPreferenceDialog.foundDevices);
    }
}
