/*
 * Checks the app's custom views and widgets on a plain Activity that is built fresh before each
 * test. One test inflates, lays out and draws every layout file that names a class from the view
 * or widget packages. The other tests drive single views directly, through their paging switch,
 * chart geometry, surface callbacks or picker dialogs. wheelOf, find and pressOk are helpers
 * shared by the dialog tests.
 */
package com.cyrobex.tdlink.bp.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.widget.actionsheet.AgeWheelButton;
import com.cyrobex.tdlink.bp.widget.actionsheet.ExtensionWheelButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Every view in these tests takes this activity as its context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Every layout naming one of the app's views or widgets inflates, lays out and draws with them.
    @Test
    public void layoutsWithTheAppsViewsInflate() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Matches a tag that opens with the fully qualified name of a class in the view or widget
        // package, so layouts that use only platform views are skipped.
        Pattern appView = Pattern.compile("<com\\.cyrobex\\.tdlink\\.bp\\.(view|widget)\\.([\\w.]+)");
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        int inflated = 0;
        // The path is relative, so the run needs the module folder as its working directory.
        for (File file : new File("src/main/res/layout").listFiles()) {
            Matcher m = appView.matcher(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            if (!m.find()) {
                continue;
            }
            // The resource name is the file name without .xml.
            String name = file.getName().replace(".xml", "");
            int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            // Inflating with a FrameLayout parent but without attaching lets the root's layout
            // params resolve.
            View root = inflater.inflate(id, new FrameLayout(activity), false);
            // An exact 1080 by 1920 measure, then layout and a draw on the shared canvas, so each
            // custom view's measuring, layout and drawing code all run.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            root.draw(canvas);
            inflated++;
        }
        // At least 15 layouts must match, so an empty folder or a broken pattern fails instead of
        // passing without checking anything.
        assertTrue(inflated >= 15);
    }

    // The pager refuses swipes while paging is off.
    @Test
    public void pagerCanStopSwiping() {
        CustomViewPager pager = new CustomViewPager(activity, null);
        activity.setContentView(pager);
        // With paging off, a down event at (100, 100) must be neither intercepted nor consumed, so
        // the pager neither takes the gesture nor pages.
        pager.setPagingEnabled(false);
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 100, 100, 0);
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));
    }

    // The classification chart covers the last n days up to today, and places a value between
    // two ticks in proportion.
    @Test
    public void chartCoversTheDaysGivenAndPlacesValuesBetweenTicks() {
        BPTrendChartView chart = new BPTrendChartView(activity, null);
        // With 7 days the range ends at today's midnight and starts six days before that, so today
        // counts as one of the seven days.
        chart.setScaleDay(7);
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_YEAR), chart.rangeEnd.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, chart.rangeEnd.get(Calendar.HOUR_OF_DAY));
        Calendar start = (Calendar) chart.rangeEnd.clone();
        start.add(Calendar.DAY_OF_MONTH, -6);
        assertEquals(start.getTimeInMillis(), chart.rangeStart.getTimeInMillis());
        // For 30 days the start moves 23 more days back, 29 days before the end, again counting
        // the end day.
        chart.setScaleDay(30);
        start.add(Calendar.DAY_OF_MONTH, -23);
        assertEquals(start.getTimeInMillis(), chart.rangeStart.getTimeInMillis());

        // diastolic ticks 60, 80, 90, 120 at x 100, 200, 300, 400
        ArrayList<Float> xs = new ArrayList<>(Arrays.asList(100f, 200f, 300f, 400f));
        // 85 is halfway between the ticks 80 and 90, which sit at 200 and 300, so it is placed at
        // 250.
        assertEquals(250f, BPTrendChartView.place(85, BPTrendChartView.X_TICKS, xs), 0.01f);
        // 50 is below the first tick, 60. The 20 units from 60 to 80 span 100 pixels, 5 pixels per
        // unit, so 10 units below 60 lands 50 pixels left of 100, at 50.
        assertEquals(50f, BPTrendChartView.place(50, BPTrendChartView.X_TICKS, xs), 0.01f);
    }

    // The live measurement line is drawn above the minimum its layout sets: 2000 on a 1000..3000
    // scale sits halfway up.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void measureLineStandsOnTheMinimumItsLayoutSets() {
        // The attribute set gives bpmMinValue 1000 and bpmXRange 2, which are the values a layout
        // would set.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bpmMinValue, "1000")
                .addAttribute(R.attr.bpmXRange, "2").build();
        BPMeasureView line = new BPMeasureView(activity, attrs);
        // Both points are at 2000, which makes a flat line.
        line.setValues(0, 2000);
        line.setValues(1, 2000);
        // Laid out at 300 by 200 without a measure pass; halfway up a 200-pixel height is y = 100.
        line.layout(0, 0, 300, 200);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(bitmap));
        // A painted pixel at that height shows that the line is at 2000 above the minimum of 1000.
        assertTrue(Color.alpha(bitmap.getPixel(200, 100)) > 0);
    }

    // The AF dialog's wave and pressure charts start painting again when their surface comes back,
    // e.g. on a return to the screen.
    @Test
    public void afChartsPaintAgainWhenTheirSurfaceComesBack() {
        View dialog = LayoutInflater.from(activity).inflate(R.layout.dialog_record_af, null);
        // The dialog layout is shown so that its surface views are attached to a window.
        activity.setContentView(dialog);
        AFWaveView wave = dialog.findViewById(R.id.view_wave);
        AFPPView pp = dialog.findViewById(R.id.view_pp);
        for (SurfaceView chart : new SurfaceView[] { wave, pp }) {
            // Each callback on the fake holder gets a create, a destroy and a second create, as a
            // screen does when it is left and then returned to.
            for (SurfaceHolder.Callback callback : shadowOf(chart).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(chart.getHolder());
                callback.surfaceDestroyed(chart.getHolder());
                callback.surfaceCreated(chart.getHolder());
            }
        }
        // After the second create, both views must have a running drawThread again.
        assertTrue(wave.drawThread.isAlive() && pp.drawThread.isAlive());
        // The test ends with both surfaces destroyed, the state a screen leaves them in when it
        // goes away.
        wave.surfaceDestroyed(wave.getHolder());
        pp.surfaceDestroyed(pp.getHolder());
    }

    // The extension wheel offers the layout's list and reports the index picked; the age wheel
    // offers the ages 1 to 120 and reports the age picked.
    @Test
    public void wheelsOfferTheirValuesAndReportThePick() {
        // The setting layout holds both wheel buttons, so it is inflated without a parent just to
        // reach them.
        View settings = LayoutInflater.from(activity).inflate(R.layout.fragment_setting, null);
        ExtensionWheelButton extension = settings.findViewById(R.id.button_import_extension);
        // -5 is neither an index nor an age, so a listener that never ran is detected.
        final int[] picked = { -5, -5 };
        extension.setOnResultListener(new ExtensionWheelButton.ValueChangeListener() {
            @Override
            public void onValueChanged(ExtensionWheelButton button, int index) {
                picked[0] = index;
            }

            @Override
            public void onShow(ExtensionWheelButton button) {
                // onShow sets the wheel to index 2 before the dialog appears; the assertions below
                // read that value back.
                button.setCurrentValues(2);
            }
        });
        extension.performClick();
        NumberPicker wheel = wheelOf(extension.pickerDialog);
        // The wheel's names come from the import_extension_menu array.
        assertArrayEquals(activity.getResources().getStringArray(R.array.import_extension_menu), wheel.getDisplayedValues());
        assertEquals(2, wheel.getValue());
        pressOk(extension.pickerDialog);
        // OK reports the wheel's current index, the 2 set in onShow.
        assertEquals(2, picked[0]);

        AgeWheelButton age = settings.findViewById(R.id.button_your_age);
        age.setOnResultListener(new AgeWheelButton.AgeChangeListener() {
            @Override
            public void onValueChanged(AgeWheelButton button, int value) {
                picked[1] = value;
            }
        });
        // The button's text is the current age, which the wheel preselects when it opens.
        age.setText("45");
        age.performClick();
        wheel = wheelOf(age.pickerDialog);
        String[] ages = wheel.getDisplayedValues();
        // The wheel shows 120 names, from 1 to 120, so age a sits at index a - 1: 45 at index 44.
        assertEquals(120, ages.length);
        assertEquals("1", ages[0]);
        assertEquals("120", ages[119]);
        assertEquals("45", ages[wheel.getValue()]);
        // Index 29 is the age 30, which the listener receives on OK.
        wheel.setValue(29);
        pressOk(age.pickerDialog);
        assertEquals(30, picked[1]);
    }

    /**
     * Fails unless the dialog is showing, then searches its decor view for the first NumberPicker.
     */
    private static NumberPicker wheelOf(android.app.Dialog dialog) {
        assertTrue(dialog.isShowing());
        return find(dialog.getWindow().getDecorView(), NumberPicker.class);
    }

    /**
     * Depth-first search: returns the view itself if it has the type, otherwise the first match
     * among its children in order, or null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks OK, then idles the main looper so that the click's result reaches the listener before
     * the assertions run.
     */
    private static void pressOk(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
