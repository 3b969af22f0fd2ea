/*
 * Shows one stored pressure reading full screen, with its measurement trace, its wave chart
 * against pressure labels, a summary line and a row of level icons. onCreateView inflates the
 * layout, binds the views into public fields, opens the database and data access, and registers a
 * global layout listener. Once the container has been measured, that listener reads the label
 * positions, loads the record named by the arguments, and sets up the chart range and labels. It
 * then uses findMaxEvent and computeLevel to decide how many level icons to show. onCreateView
 * must run first, because the listener reads the dataAccess and demoMode fields that it sets. The
 * close button and a released back key both report to the listener field.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.data.PressureUnit;

import app.ui.DeferredAction;

import app.date.PrefsStore;

import app.date.DatabaseHelper;

import app.medical.DataAccess;

import app.medical.SettingsRepository;

import app.demo.ConvertUtils;

import app.meter.MeterUtil;

import app.reading.ReadingRecord;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.view.BPMeasureView2;
import com.cyrobex.tdlink.bp.view.BPWaveView;
import com.cyrobex.tdlink.bp.view.HScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Views are public fields bound in onCreateView, and the record data is filled in later by the
 * layout listener, so most fields are null until those two have run.
 */
public class RecordWaveDetailDialog extends FullScreenDialogFragmentBase {

    /**
     * Gets the close result; onClick calls it directly, so it must be assigned before the close
     * button or back key can be used.
     */
    public RecordFragment.DetailDialogListener listener;



    public RelativeLayout container;

    public ImageButton closeButton;

    public BPMeasureView2 measureView;
    public HScrollView scrollView;
    public BPWaveView waveView;

    /**
     * Taken from the RECORD_POSITION argument, or 1 when the dialog has no arguments; set only
     * inside the layout listener.
     */
    public int recordPosition;
    /**
     * Chooses between the mmHg and kPa text in the summary and is passed to every pressure label
     * format call.
     */
    public PressureUnit pressureUnit;

    /**
     * Loaded from dataAccess in the layout listener, so it stays null until the first measured
     * layout.
     */
    public ReadingRecord record;

    /**
     * These ten views carry pressure values from the top of the range downwards in steps of 10,
     * and their horizontal centres become the wave view's x positions.
     */
    public TextView xLabel1;
    public TextView xLabel2;
    public TextView xLabel3;
    public TextView xLabel4;
    public TextView xLabel5;
    public TextView xLabel6;
    public TextView xLabel7;
    public TextView xLabel8;
    public TextView xLabel9;
    public TextView xLabel10;

    /**
     * The text of these eleven views is not set here; only their vertical centres are used, as the
     * wave view's y positions.
     */
    public TextView yLabel1;
    public TextView yLabel2;
    public TextView yLabel3;
    public TextView yLabel4;
    public TextView yLabel5;
    public TextView yLabel6;
    public TextView yLabel7;
    public TextView yLabel8;
    public TextView yLabel9;
    public TextView yLabel10;
    public TextView yLabel11;

    public TextView summaryText;

    /**
     * Icons 0 to 8, shown cumulatively up to the level that computeLevel returns.
     */
    public ImageView level0;
    public ImageView level1;
    public ImageView level2;
    public ImageView level3;
    public ImageView level4;
    public ImageView level5;
    public ImageView level6;
    public ImageView level7;
    public ImageView level8;
    /**
     * Largest pointAd amplitude of the loaded record, used both for the wave view and as the
     * divisor in computeLevel.
     */
    public int maxValue;

    // Once the container has been measured: passes the axis label positions to the wave view,
    // loads the record and fills in the axis labels and level indicators.
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            final RecordWaveDetailDialog dialog = RecordWaveDetailDialog.this;
            // The listener can fire before the container has a size; label positions are only
            // meaningful after a real layout, so the body waits for a positive height.
            if (dialog.container != null && dialog.container.getHeight() > 0) {
                // Removed first so that the record is loaded and the views are set up only once,
                // not on every later layout pass.
                dialog.container.getViewTreeObserver().removeGlobalOnLayoutListener(dialog.layoutListener);
                final ArrayList<Float> xPositions = new ArrayList<>();
                final ArrayList<Float> yPositions = new ArrayList<>();
                // Each call gets a label's left edge, half its width and the target list, so the
                // list order follows xLabel1 to xLabel10.
                ConvertUtils.addSum(dialog.xLabel1.getLeft(), dialog.xLabel1.getWidth() / 2, xPositions);
                ConvertUtils.addSum(dialog.xLabel2.getLeft(), dialog.xLabel2.getWidth() / 2, xPositions);
                ConvertUtils.addSum(dialog.xLabel3.getLeft(), dialog.xLabel3.getWidth() / 2, xPositions);
                ConvertUtils.addSum(dialog.xLabel4.getLeft(), dialog.xLabel4.getWidth() / 2, xPositions);
                ConvertUtils.addSum(dialog.xLabel5.getLeft(), dialog.xLabel5.getWidth() / 2, xPositions);
                ConvertUtils.addSum(dialog.xLabel6.getLeft(), dialog.xLabel6.getWidth() / 2, xPositions);
                ConvertUtils.addSum(dialog.xLabel7.getLeft(), dialog.xLabel7.getWidth() / 2, xPositions);
                ConvertUtils.addSum(dialog.xLabel8.getLeft(), dialog.xLabel8.getWidth() / 2, xPositions);
                ConvertUtils.addSum(dialog.xLabel9.getLeft(), dialog.xLabel9.getWidth() / 2, xPositions);
                ConvertUtils.addSum(dialog.xLabel10.getLeft(), dialog.xLabel10.getWidth() / 2, xPositions);
                // Same pattern vertically: each y label's top edge and half its height, in order
                // yLabel1 to yLabel11.
                ConvertUtils.addSum(dialog.yLabel1.getTop(), dialog.yLabel1.getHeight() / 2, yPositions);
                ConvertUtils.addSum(dialog.yLabel2.getTop(), dialog.yLabel2.getHeight() / 2, yPositions);
                ConvertUtils.addSum(dialog.yLabel3.getTop(), dialog.yLabel3.getHeight() / 2, yPositions);
                ConvertUtils.addSum(dialog.yLabel4.getTop(), dialog.yLabel4.getHeight() / 2, yPositions);
                ConvertUtils.addSum(dialog.yLabel5.getTop(), dialog.yLabel5.getHeight() / 2, yPositions);
                ConvertUtils.addSum(dialog.yLabel6.getTop(), dialog.yLabel6.getHeight() / 2, yPositions);
                ConvertUtils.addSum(dialog.yLabel7.getTop(), dialog.yLabel7.getHeight() / 2, yPositions);
                ConvertUtils.addSum(dialog.yLabel8.getTop(), dialog.yLabel8.getHeight() / 2, yPositions);
                ConvertUtils.addSum(dialog.yLabel9.getTop(), dialog.yLabel9.getHeight() / 2, yPositions);
                ConvertUtils.addSum(dialog.yLabel10.getTop(), dialog.yLabel10.getHeight() / 2, yPositions);
                ConvertUtils.addSum(dialog.yLabel11.getTop(), dialog.yLabel11.getHeight() / 2, yPositions);
                final BPWaveView waveView = dialog.waveView;
                // The wave view gets ten x positions and eleven y positions, in label order.
                waveView.setPositions(xPositions, yPositions);
                final Bundle arguments = dialog.getArguments();
                dialog.recordPosition = arguments != null ? arguments.getInt("RECORD_POSITION") : 1;
                dialog.pressureUnit = MeterUtil.getPressureUnit(dialog.getActivity());
                // Uses dataAccess and demoMode, which onCreateView set before it registered this
                // listener.
                dialog.record = dialog.dataAccess.loadRecord(dialog.recordPosition, dialog.demoMode);
                dialog.measureView.setWidthInOnePage(200);
                final BPMeasureView2 measureView = dialog.measureView;
                final ReadingRecord record = dialog.record;
                // The measure view is fed the record's snList and pointDc, after its page width
                // has been set on the line above.
                measureView.setupMeasureData(record.snList, record.pointDc);
                String unitText = dialog.getString(R.string.mmhg);
                if (dialog.pressureUnit == PressureUnit.Kpa) {
                    unitText = dialog.getString(R.string.kpa);
                }
                // The bp_summary string is formatted with the unit text, so that resource must
                // take one string argument.
                dialog.summaryText.setText(String.format(dialog.getString(R.string.bp_summary), unitText));
                // These defaults are what the wave view gets when the record has no trendData.
                int lower = 40;
                int upper;
                // With no trendData the chart keeps the default range of 40 to 130, and the x labels
                // keep their layout text.
                if (dialog.record.trendData != null && dialog.record.trendData.size() > 0) {
                    // Finds the smallest and largest trend values in one pass; the else-if is
                    // enough because a value that raises the maximum cannot also lower the
                    // minimum.
                    int maxTag = (int)dialog.record.trendData.get(0);
                    int minTag = (int)dialog.record.trendData.get(0);
                    for (int i = 1; i < dialog.record.trendData.size(); ++i) {
                        if (maxTag < (int)dialog.record.trendData.get(i)) {
                            maxTag = (int)dialog.record.trendData.get(i);
                        }
                        else if (minTag > (int)dialog.record.trendData.get(i)) {
                            minTag = (int)dialog.record.trendData.get(i);
                        }
                    }
                    // Round the range outwards to whole tens
                    lower = minTag / 10 * 10;
                    // Integer division rounds down, and adding 9 first makes the upper bound round
                    // up: values from 87 to 143 give lower 80 and upper 150, and a maximum of
                    // exactly 140 stays 140.
                    upper = (maxTag + 9) / 10 * 10;
                    final double top = upper;
                    // The labels always cover upper down to upper minus 90, whatever lower is;
                    // with upper 150 they read 150, 140, down to 60, formatted in the chosen unit.
                    dialog.xLabel1.setText(MeterUtil.formatPressure(top - 0, dialog.pressureUnit));
                    dialog.xLabel2.setText(MeterUtil.formatPressure(top - 10, dialog.pressureUnit));
                    dialog.xLabel3.setText(MeterUtil.formatPressure(top - 20, dialog.pressureUnit));
                    dialog.xLabel4.setText(MeterUtil.formatPressure(top - 30, dialog.pressureUnit));
                    dialog.xLabel5.setText(MeterUtil.formatPressure(top - 40, dialog.pressureUnit));
                    dialog.xLabel6.setText(MeterUtil.formatPressure(top - 50, dialog.pressureUnit));
                    dialog.xLabel7.setText(MeterUtil.formatPressure(top - 60, dialog.pressureUnit));
                    dialog.xLabel8.setText(MeterUtil.formatPressure(top - 70, dialog.pressureUnit));
                    dialog.xLabel9.setText(MeterUtil.formatPressure(top - 80, dialog.pressureUnit));
                    dialog.xLabel10.setText(MeterUtil.formatPressure(top - 90, dialog.pressureUnit));
                }
                else {
                    upper = 130;
                }
                // Computed before initParams and computeLevel, because both take the largest
                // amplitude.
                final int maxValue = findMaxEvent(dialog.record);
                dialog.maxValue = maxValue;
                dialog.waveView.initParams(dialog.record, lower, upper, maxValue);
                final int level = computeLevel(dialog.getActivity(), dialog.record, dialog.maxValue);
                final ImageView level0 = dialog.level0;
                // Icons 0 up to the computed level are shown, and the rest stay INVISIBLE, which
                // keeps their space. A level of -1 hides every icon.
                final int visibility = (level >= 0) ? View.VISIBLE : View.INVISIBLE;
                int visibility2;
                if (level >= 1) {
                    visibility2 = View.VISIBLE;
                }
                else {
                    visibility2 = View.INVISIBLE;
                }
                int visibility3;
                if (level >= 2) {
                    visibility3 = View.VISIBLE;
                }
                else {
                    visibility3 = View.INVISIBLE;
                }
                int visibility4;
                if (level >= 3) {
                    visibility4 = View.VISIBLE;
                }
                else {
                    visibility4 = View.INVISIBLE;
                }
                int visibility5;
                if (level >= 4) {
                    visibility5 = View.VISIBLE;
                }
                else {
                    visibility5 = View.INVISIBLE;
                }
                int visibility6;
                if (level >= 5) {
                    visibility6 = View.VISIBLE;
                }
                else {
                    visibility6 = View.INVISIBLE;
                }
                int visibility7;
                if (level >= 6) {
                    visibility7 = View.VISIBLE;
                }
                else {
                    visibility7 = View.INVISIBLE;
                }
                int visibility8;
                if (level >= 7) {
                    visibility8 = View.VISIBLE;
                }
                else {
                    visibility8 = View.INVISIBLE;
                }
                int visibility9 = View.INVISIBLE;
                if (level >= 8) {
                    visibility9 = View.VISIBLE;
                }
                level0.setVisibility(visibility);
                dialog.level1.setVisibility(visibility2);
                dialog.level2.setVisibility(visibility3);
                dialog.level3.setVisibility(visibility4);
                dialog.level4.setVisibility(visibility5);
                dialog.level5.setVisibility(visibility6);
                dialog.level6.setVisibility(visibility7);
                dialog.level7.setVisibility(visibility8);
                dialog.level8.setVisibility(visibility9);
                // Schedules a DeferredAction on the measure view's message queue, 500 ms after
                // setup finishes.
                dialog.measureView.postDelayed(new DeferredAction(2, dialog), 500L);
            }
        }
    };

    // Largest amplitude of the record, or 0 when it has none
    public static int findMaxEvent(final ReadingRecord readingRecord) {
        int value = 0;
        // A null or empty pointAd leaves the result at 0, which computeLevel then uses as its
        // divisor.
        if (readingRecord.pointAd != null && readingRecord.pointAd.size() > 0) {
            // Each amplitude is read through Number.intValue, so any fractional part is truncated
            // before comparing.
            value = ((Number) readingRecord.pointAd.get(0)).intValue();
            int minValue = ((Number) readingRecord.pointAd.get(0)).intValue();
            for (int i = 1; i < readingRecord.pointAd.size(); ++i) {
                if (value < ((Number) readingRecord.pointAd.get(i)).intValue()) {
                    value = ((Number) readingRecord.pointAd.get(i)).intValue();
                }
                else if (minValue > ((Number) readingRecord.pointAd.get(i)).intValue()) {
                    minValue = ((Number) readingRecord.pointAd.get(i)).intValue();
                }
            }
        }
        return value;
    }

    // Level from 0 to 8 computed from the stored age, the systolic value and the pressure spans
    // in which the amplitude lies within 70-80%, 80-90% and 90-100% of its maximum; -1 without data
    public static int computeLevel(final FragmentActivity activity, final ReadingRecord readingRecord, final int maxAmplitude) {
        // Returns -1 for a null record before the stored age is read.
        if (readingRecord == null) {
            return -1;
        }
        // AGE holds a birth year (SettingFragment), that of a 45-year-old when none is stored; the
        // age is the current year minus it. Integer.valueOf throws NumberFormatException if the
        // stored value is not a whole number.
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        final int age = year - Integer.valueOf(PrefsStore.restore(activity, "AGE", String.valueOf(year - 45)).toString());
        // These lists collect the trend pressures of points whose amplitude falls in the 90-100%,
        // 80-90% and 70-80% ranges of maxAmplitude.
        final ArrayList<Integer> band90 = new ArrayList<Integer>();
        final ArrayList<Integer> band80 = new ArrayList<Integer>();
        final ArrayList<Integer> band70 = new ArrayList<Integer>();
        if (readingRecord.pointAd == null) {
            return -1;
        }
        // without the pressures (tags) there is nothing to rank, as in the wave chart above
        if (readingRecord.trendData == null || readingRecord.trendData.isEmpty()) return -1;
        // Index i is read from both pointAd and trendData, so trendData needs at least as many
        // entries as pointAd, and its first entry is also used in the sum below.
        for (int i = 0; i < readingRecord.pointAd.size(); ++i) {
            final Integer pressure = (Integer) readingRecord.trendData.get(i);
            // The "/ 100 * 100" cancels out, so this is the amplitude as a fraction of maxAmplitude. The
            // 0.001 nudge puts the peak itself slightly above 1.0, which keeps it out of the
            // 90-100% band. For example, 95 against a maximum of 100 gives 0.95001. With maxAmplitude of 0 a
            // positive amplitude gives infinity and lands in no band.
            final double ratio = (((Number) readingRecord.pointAd.get(i)).doubleValue() + 0.001f) / maxAmplitude / 100.0f * 100.0f;
            // The ranges are half-open and do not overlap, so each point lands in at most one
            // band, and points under 70% are ignored.
            if (ratio >= 0.9 && ratio < 1.0) {
                band90.add(pressure);
            }
            if (ratio >= 0.8 && ratio < 0.9) {
                band80.add(pressure);
            }
            if (ratio >= 0.7 && ratio < 0.8) {
                band70.add(pressure);
            }
        }
        // Sorting puts each band's lowest pressure first and its highest last, and the span is the
        // difference between those two.
        Collections.sort(band90);
        Collections.sort(band80);
        Collections.sort(band70);
        int span90;
        // A band needs more than two pressures to count; for example, 110, 118 and 125 give a span
        // of 15, while a band of only two pressures gives 0.
        if (band90.size() > 2) {
            span90 = band90.get(0);
            span90 = band90.get(band90.size() - 1) - span90;
        }
        else {
            span90 = 0;
        }
        int span80;
        if (band80.size() > 2) {
            span80 = band80.get(0);
            span80 = band80.get(band80.size() - 1) - span80;
        }
        else {
            span80 = 0;
        }
        int span70;
        if (band70.size() > 2) {
            span70 = band70.get(0);
            span70 = band70.get(band70.size() - 1) - span70;
        }
        else {
            span70 = 0;
        }
        // This term is 0 at age 30, positive when younger and negative when older; at the default
        // age of 45 it is -0.5.
        final float ageTerm = (30.0f - age) / 30.0f;
        final ArrayList<Integer> tags = readingRecord.trendData;
        // The factors reduce to dividing the integer sum by 140. For example, spans of 20, 10 and
        // 15 (70, 80 and 90 bands), systolic 130 and a first trend value of 150 give
        // 40+30+75+30+58 = 233, so the term is 1.66. With age 45 the total is 1.16, which gives
        // level 1.
        final float pressureTerm = (span70 * 2 + span80 * 3 + span90 * 5 + ((int)(float)readingRecord.systolic - 120) * 3 + tags.get(0) - 92) / 1400.0f * 100.0f * 0.1f;
        // Each whole step of the sum raises the level by one, up to 8; a sum below 1, negative
        // too, is level 0. With the default age, the example above gives 0.7, which is level 0.
        if (ageTerm + pressureTerm < 1.0f) {
            return 0;
        }
        if (ageTerm + pressureTerm < 2.0f) {
            return 1;
        }
        if (ageTerm + pressureTerm < 3.0f) {
            return 2;
        }
        if (ageTerm + pressureTerm < 4.0f) {
            return 3;
        }
        if (ageTerm + pressureTerm < 5.0f) {
            return 4;
        }
        if (ageTerm + pressureTerm < 6.0f) {
            return 5;
        }
        if (ageTerm + pressureTerm < 7.0f) {
            return 6;
        }
        if (ageTerm + pressureTerm < 8.0f) {
            return 7;
        }
        return 8;
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Inflated with attachToRoot false, so the returned view becomes the dialog's content.
        final View view = layoutInflater.inflate(R.layout.dialog_record_wave_detail, viewGroup, false);
        // The writable database from the shared DatabaseHelper instance backs both DataAccess and
        // SettingsRepository.
        this.database = DatabaseHelper.getInstance(this.getActivity()).getWritableDatabase();
        // The demo flag defaults to false; loadRecord later receives it along with the record
        // position.
        this.demoMode = ConvertUtils.getDemoFlag(this.getActivity(), "DEMO_MODE", Boolean.FALSE);
        this.dataAccess = DataAccess.create(this.database);
        SettingsRepository.getInstance(this.database, this.demoMode);
        this.container = (RelativeLayout)view.findViewById(R.id.container);
        this.closeButton = (ImageButton)view.findViewById(R.id.close_button);
        this.level0 = (ImageView)view.findViewById(R.id.level0);
        this.level1 = (ImageView)view.findViewById(R.id.level1);
        this.level2 = (ImageView)view.findViewById(R.id.level2);
        this.level3 = (ImageView)view.findViewById(R.id.level3);
        this.level4 = (ImageView)view.findViewById(R.id.level4);
        this.level5 = (ImageView)view.findViewById(R.id.level5);
        this.level6 = (ImageView)view.findViewById(R.id.level6);
        this.level7 = (ImageView)view.findViewById(R.id.level7);
        this.level8 = (ImageView)view.findViewById(R.id.level8);
        this.measureView = (BPMeasureView2)view.findViewById(R.id.measure_view);
        this.scrollView = (HScrollView)view.findViewById(R.id.scroll_view);
        this.waveView = (BPWaveView)view.findViewById(R.id.wave_view);
        this.yLabel1 = (TextView)view.findViewById(R.id.yLabel1);
        this.yLabel2 = (TextView)view.findViewById(R.id.yLabel2);
        this.yLabel3 = (TextView)view.findViewById(R.id.yLabel3);
        this.yLabel4 = (TextView)view.findViewById(R.id.yLabel4);
        this.yLabel5 = (TextView)view.findViewById(R.id.yLabel5);
        this.yLabel6 = (TextView)view.findViewById(R.id.yLabel6);
        this.yLabel7 = (TextView)view.findViewById(R.id.yLabel7);
        this.yLabel8 = (TextView)view.findViewById(R.id.yLabel8);
        this.yLabel9 = (TextView)view.findViewById(R.id.yLabel9);
        this.yLabel10 = (TextView)view.findViewById(R.id.yLabel10);
        this.yLabel11 = (TextView)view.findViewById(R.id.yLabel11);
        this.xLabel1 = (TextView)view.findViewById(R.id.xLabel1);
        this.xLabel2 = (TextView)view.findViewById(R.id.xLabel2);
        this.xLabel3 = (TextView)view.findViewById(R.id.xLabel3);
        this.xLabel4 = (TextView)view.findViewById(R.id.xLabel4);
        this.xLabel5 = (TextView)view.findViewById(R.id.xLabel5);
        this.xLabel6 = (TextView)view.findViewById(R.id.xLabel6);
        this.xLabel7 = (TextView)view.findViewById(R.id.xLabel7);
        this.xLabel8 = (TextView)view.findViewById(R.id.xLabel8);
        this.xLabel9 = (TextView)view.findViewById(R.id.xLabel9);
        this.xLabel10 = (TextView)view.findViewById(R.id.xLabel10);
        this.summaryText = (TextView)view.findViewById(R.id.summary_text);
        // The close button shares one click listener with the back key handler below.
        this.closeButton.setOnClickListener(this.clickListener);
        // The record is not loaded here but in layoutListener, once the container has been
        // measured.
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        // With cancel turned off, the back key and outside touches do not dismiss the dialog by
        // themselves, so the key listener below is the only path for back.
        this.setCancelable(false);
        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
                // Back key released: behave like the close button
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    RecordWaveDetailDialog.this.clickListener.onClick(RecordWaveDetailDialog.this.closeButton);
                    // Returning true consumes the release; the key-down event returns false and
                    // goes on as usual.
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Only the close button id is handled; clicks from other views do nothing.
            if (view.getId() == R.id.close_button) {
                listener.onDialogResult(RecordWaveDetailDialog.this, false, false);
            }
        }
    };

    /**
     * These three fields are set in onCreateView and read by the layout listener when it loads the
     * record.
     */
    public SQLiteDatabase database;
    public DataAccess dataAccess;
    public boolean demoMode;
}
