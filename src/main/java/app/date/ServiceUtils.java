/*
 * Checks whether this app's meter-connection monitor service is running, and starts it only when
 * it is not.
 */
package app.date;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrobex.tdlink.bp.MonitorMeterConnectionService;

import java.util.List;

public final class ServiceUtils {

    public static boolean isMonitorServiceRunning(Context context) {
        // Integer.MAX_VALUE removes the cap on how many running services are returned.
        List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).
                getRunningServices(Integer.MAX_VALUE);
        String packageName = context.getPackageName();
        String serviceName = MonitorMeterConnectionService.class.getName();

        for(ActivityManager.RunningServiceInfo rsi : runningServices) {
            // Both package and class name must match, so a class with the same name in another app
            // does not count.
            if (packageName.equals(rsi.service.getPackageName()) && serviceName.equals(rsi.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    public static void startMonitorService(Context context) {
        // Skipping startService for a running service avoids sending it a second start command.
        if(!isMonitorServiceRunning(context)) {
            Log.d("ServiceUtils", "Starting Service:MonitorMeterConnectionService");

            context.startService(new Intent(context, MonitorMeterConnectionService.class));
        } else {
            Log.i("ServiceUtils", "Service already running !!!!! : MonitorMeterConnectionService");
        }
    }

}
