/*
 * Boots the whole app on the JVM and captures its first screen. It starts the local servers,
 * prepares a paired meter with one reading, and creates and registers the monitor service so that
 * the activity's bind reaches it. It then sets up the activity and takes it through the EULA.
 * After the main looper runs past the splash, it prints the activity, the current tab and the
 * service state and dumps every visible text. Finally it lays the window out at 1080 by 1920 and
 * saves it as a PNG. The binder must be registered before the activity binds, and layout must come
 * before drawing.
 */
package com.cyrobex.tdlink.bp;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.date.PrefsStore;

import com.cyrobex.tdlink.bp.stubs.MeterStandIn;
import com.cyrobex.tdlink.bp.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): runs the app in Robolectric, lets the splash pass, prints the texts
 * on screen and writes target/screen.png. Not a test: surefire's default pattern skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // the FAQ content server and the telehealth gateway, at the addresses the app names (stubs/hosts)
        new StandInServer();
        System.out.println("FAQ content server and telehealth gateway on https://127.0.0.1:443");
        // the meter stand-in: bonded, in range, and paired in the settings as the pairing dialog saves it
        MeterStandIn meter = new MeterStandIn("00:11:22:33:44:55", "BP Meter");
        // One reading at the current time, 128/84/70, for the meter to hand over.
        meter.addReading(new java.util.Date(), 128, 84, 70);
        PrefsStore.save(RuntimeEnvironment.getApplication(), "BLE_PAIRED_METER_NAME_0", "BP Meter");
        // The name and address must match those given to MeterStandIn.
        PrefsStore.save(RuntimeEnvironment.getApplication(), "BLE_PAIRED_METER_ADDR_0", "00:11:22:33:44:55");
        // the host runs the monitor service: it hands its binder to the activity and delivers the
        // start the activity asks for (ServiceUtils.startMonitorService)
        ServiceController<MonitorMeterConnectionService> service = Robolectric.buildService(MonitorMeterConnectionService.class).create();
        // Robolectric returns this binder to any bindService for the component, so the activity
        // gets the real service's binder.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MonitorMeterConnectionService.class),
                service.get().onBind(null));
        // setup takes the activity through create, start and resume, so its bind request is
        // already made.
        ActivityController<TDLinkActivity> controller = Robolectric.buildActivity(TDLinkActivity.class).setup();
        // Delivered after setup, matching the start the activity asked for.
        service.startCommand(0, 1);
        TDLinkActivity activity = controller.get();
        // first start: the EULA is read and accepted, the splash passes
        Fragment eula = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_EULA");
        ((CheckBox) eula.getView().findViewById(R.id.fragment_eula_checkbox)).setChecked(true);
        // The box is ticked before the confirm click, as a user would do.
        eula.getView().findViewById(R.id.fragment_eula_comfirmbutton).performClick();
        // Runs the main looper with the clock moved on by 4 seconds, so delayed splash work fires.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ", tab " + activity.tabHost.getCurrentTabTag()
                + ", meter service bound: " + (activity.connectionService != null)
                + ", listening for the meter: " + (activity.connectionService.meterConnection != null
                && activity.connectionService.meterConnection.acceptThread != null));
        printTexts(decor, "  ");
        // Measured and laid out at a fixed size first, since draw uses the sizes that layout
        // assigns.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw produce real pixels.
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect; the target directory must
            // already exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    static void printTexts(View view, String indent) {
        // Returns on any view that is not visible, which skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their texts print as well; the indent
        // never grows, so the output is flat.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
