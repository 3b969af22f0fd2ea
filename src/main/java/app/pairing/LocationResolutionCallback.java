/*
 * Handles the result of a location-settings check started for the meter preference dialog. A
 * successful check leads to no action. A failure the user can fix has its resolution launched
 * through the dialog's host activity, so a system prompt can turn location on. The outcome of that
 * prompt returns to that activity under request code 2, and every other failure ends quietly.
 */
package app.pairing;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;

/**
 * Handles the location-settings check. An ApiException is logged, and on RESOLUTION_REQUIRED the
 * resolution intent is launched.
 */
public final class LocationResolutionCallback implements OnCompleteListener<LocationSettingsResponse> {

    /**
     * Owning dialog; its host activity is looked up only when a resolution has to be launched.
     */
    public final MeterPreferenceDialog dialog;

    public LocationResolutionCallback(MeterPreferenceDialog meterPreferenceDialog) {
        this.dialog = meterPreferenceDialog;
    }

    @Override
    public final void onComplete(Task<LocationSettingsResponse> task) {
        try {
            // getResult(Class) rethrows the task's ApiException
            LocationSettingsResponse response = task.getResult(ApiException.class);
        } catch (ApiException error) {
            // The status code alone picks the branch; the exception's message is never read.
            int statusCode = error.getStatusCode();
            // Any other status returns silently.
            if (statusCode != LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                if (statusCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                    Log.e("MeterPreferenceDialog", "enableLoc SETTINGS_CHANGE_UNAVAILABLE");
                    return;
                }
                return;
            }
            Log.e("MeterPreferenceDialog", "enableLoc RESOLUTION_REQUIRED");
            try {
                // Only a ResolvableApiException carries a launchable resolution; if the cast
                // fails, the ClassCastException is caught below and no prompt appears.
                ApiException resolvable = (ResolvableApiException) error;
                FragmentActivity activity = this.dialog.getActivity();
                PendingIntent resolution = resolvable.getStatus().getResolution();
                if (resolution != null) {
                    // The activity, not the fragment, starts the intent, so the outcome arrives in
                    // the activity's onActivityResult with request code 2; no fill-in intent,
                    // flags or options are passed.
                    activity.startIntentSenderForResult(resolution.getIntentSender(), 2, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException | ClassCastException unused) {
            }
        }
    }
}
