package app.pairing;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.api.ApiError;
import app.api.ResolvableApiError;
import app.location.LocationSettingsResult;
import app.tasks.CompletionListener;
import app.tasks.Task;
import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;

/**
 * Handles the location-settings check. An ApiError is logged, and on RESOLUTION_REQUIRED the
 * resolution intent is launched.
 */
public final class LocationResolutionCallback implements CompletionListener<LocationSettingsResult> {

    public final MeterPreferenceDialog dialog;

    public LocationResolutionCallback(MeterPreferenceDialog meterPreferenceDialog) {
        this.dialog = meterPreferenceDialog;
    }

    @Override
    public final void onComplete(Task task) {
        try {
            // Lets the ApiError catch below compile
            if (false) {
                throw (ApiError) null;
            }
            LocationSettingsResult response = (LocationSettingsResult) task.getResult();
        } catch (ApiError error) {
            int statusCode = error.status.statusCode;
            // Status 6 is logged as RESOLUTION_REQUIRED and 8502 as SETTINGS_CHANGE_UNAVAILABLE.
            // Any other status returns silently.
            if (statusCode != 6) {
                if (statusCode == 8502) {
                    Log.e("MeterPreferenceDialog", "enableLoc SETTINGS_CHANGE_UNAVAILABLE");
                    return;
                }
                return;
            }
            Log.e("MeterPreferenceDialog", "enableLoc RESOLUTION_REQUIRED");
            try {
                // The cast fails if the error is not resolvable. That ClassCastException, like a
                // send failure, is ignored.
                ApiError resolvable = (ResolvableApiError) error;
                FragmentActivity activity = this.dialog.h();
                PendingIntent resolution = resolvable.status.resolution;
                if (resolution != null) {
                    // The activity's result callback receives request code 2 for this resolution.
                    activity.startIntentSenderForResult(resolution.getIntentSender(), 2, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException | ClassCastException unused) {
            }
        }
    }
}
