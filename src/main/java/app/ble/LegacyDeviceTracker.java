/*
 * Adds nothing to DeviceTracker and only carries a lower target API for lint.
 */
package app.ble;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class LegacyDeviceTracker extends DeviceTracker {
}
