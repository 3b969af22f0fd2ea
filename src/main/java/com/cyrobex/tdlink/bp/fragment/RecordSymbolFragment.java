/*
 * Shows one stored blood pressure reading, picked by the RECORD_POSITION argument, next to fixed
 * reference levels and a chart holding that single reading. onCreateView only finds the views and
 * registers listeners. layoutListener then loads the record, fills every text, icon and label, and
 * sets up the chart from the label edges once the chart has a width. The share callback sets a
 * per-position preference flag. layoutListener clears that flag on the first full layout, and
 * RecordViewPagerFragment.onStop reads it. onStart locks portrait, and onStop undoes the
 * screen-wide side effects, which requires recordFragment to be set by whoever creates this
 * fragment.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.data.MeasurementTables;
import app.data.PressureUnit;
import app.data.ShareTarget;

import app.date.DateUtils;
import app.date.PrefsStore;
import app.date.ViewUtils;

import app.demo.ConvertUtils;

import app.meter.MeterUtil;

import app.reading.ReadingBundle;
import app.reading.ReadingRecord;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.view.BPTrendChartView;
import com.cyrobex.tdlink.bp.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.bp.view.RecordSymbolTip;
import com.cyrobex.tdlink.bp.widget.actionsheet.ShareButton2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows one reading with its range labels and a one-point trend chart. All content is filled in
 * from layoutListener, not from onCreateView().
 */
public class RecordSymbolFragment extends DataFragmentBase {

    /**
     * Root layout: it carries layoutListener, and it is the view captured as a screenshot when
     * sharing by Email.
     */
    public KeyboardAwareRelativeLayout keyboardLayout;
    public TextView dateText;
    public TextView timeText;
    public TextView hiddenLabel;

    public TextView systolicValue;
    public TextView diastolicValue;
    public ImageView statusIcon;
    public ImageView checkIcon;
    public ShareButton2 shareButton;
    public ImageButton closeButton;
    public ImageButton tipButton;

    public TextView systolicLabel;
    public TextView diastolicLabel;
    public TextView pulseLabel;

    /**
     * The bottom edges of the five range labels become trendChart.labelYs. Their texts come from
     * MeasurementTables.levelsA[0..4].
     */
    public TextView firstRangeValue;

    public TextView secondRangeValue;

    public TextView thirdRangeValue;

    public TextView fourthRangeValue;

    public TextView fifthRangeValue;

    /**
     * The right edges of the four top labels become trendChart.labelXs. Their texts come from
     * levelsB indices 0, 1, 3 and 4, so levelsB[2] is not shown.
     */
    public TextView firstTopValue;

    public TextView secondTopValue;

    public TextView thirdTopValue;

    public TextView fourthTopValue;

    public BPTrendChartView trendChart;

    /**
     * Created on the first setTipVisible(true) and reused after that.
     */
    public RecordSymbolTip tipDialog;

    public PressureUnit unit;
    /**
     * Stays null until layoutListener has run with a measured chart, so any code that reads it
     * earlier gets null.
     */
    public ReadingRecord record;

    public boolean demoMode;
    public Locale locale;
    /**
     * Comes from the fragment arguments and defaults to 1. It also forms the suffix of the
     * share-flag preference key.
     */
    public int recordPosition;

    /**
     * Must be assigned before onStop runs, because onStop reaches the parent pager through
     * recordFragment.viewPagerFragment.
     */
    public RecordFragment recordFragment;


    /**
     * Runs on each layout pass until the chart has a non-zero width. getRight/getBottom of the
     * labels mean nothing before layout, so the chart gridlines cannot be set up in onCreateView().
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // While the chart width is still 0, nothing happens and the listener stays
                    // registered, so the next layout pass tries again.
                    if (trendChart != null && trendChart.getWidth() > 0 ) {
                        List<Float> topXs = new ArrayList<>();
                        List<Float> rangeYs = new ArrayList<>();

                        // getRight/getBottom are in each label's parent coordinates. The chart
                        // receives them as plain floats in the order the labels appear.
                        topXs.add((float) firstTopValue.getRight());
                        topXs.add((float) secondTopValue.getRight());
                        topXs.add((float) thirdTopValue.getRight());
                        topXs.add((float) fourthTopValue.getRight());

                        rangeYs.add((float) firstRangeValue.getBottom());
                        rangeYs.add((float) secondRangeValue.getBottom());
                        rangeYs.add((float) thirdRangeValue.getBottom());
                        rangeYs.add((float) fourthRangeValue.getBottom());
                        rangeYs.add((float) fifthRangeValue.getBottom());
                        // Fresh copies are handed to the chart, so the chart's lists are separate
                        // objects from these locals.
                        trendChart.labelXs = new ArrayList<>(topXs);
                        trendChart.labelYs = new ArrayList<>(rangeYs);

                        // Demo mode, position, unit and locale are read here rather than in
                        // onCreateView. The listener is removed after one full pass, so they are
                        // effectively read once per view.
                        demoMode = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", false);
                        recordPosition = getArguments() != null ? getArguments().getInt("RECORD_POSITION") : 1;
                        unit = MeterUtil.getPressureUnit(getActivity());
                        locale = getResources().getConfiguration().locale;
                        record = dataManager.loadRecord(recordPosition, demoMode);

                        // The date and time both come from record.timestamp. The time follows the
                        // device's 12/24-hour setting through android DateFormat.getTimeFormat.
                        dateText.setText(DateUtils.formatDate(getActivity(), locale, record.timestamp, false));

                        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getTimeFormat(getActivity());
                        timeText.setText(df.format(record.timestamp));
                        hiddenLabel.setVisibility(View.INVISIBLE);


                        boolean hasEvent = (record.pointAd != null && record.pointAd.size() > 0);



                        systolicValue.setText(MeterUtil.formatPressure(record.systolic, unit));
                        diastolicValue.setText(MeterUtil.formatPressure(record.diastolic, unit));

                        // The mmHg strings are set first and replaced when the unit is Kpa, so any
                        // other unit value keeps the mmHg labels.
                        systolicLabel.setText(getString(R.string.mmhg));
                        diastolicLabel.setText(getString(R.string.symbol_dia_axis_mmhg));
                        pulseLabel.setText(getString(R.string.symbol_sys_axis_mmhg));
                        if(unit == PressureUnit.Kpa){
                            systolicLabel.setText(getString(R.string.kpa));
                            diastolicLabel.setText(getString(R.string.symbol_dia_axis_kpa));
                            pulseLabel.setText(getString(R.string.symbol_sys_axis_kpa));
                        }

                        // A stored ismorning other than -1 decides the result: 1 means morning. Only
                        // -1 falls back to classifying the timestamp's time of day.
                        boolean isMorning = (record.ismorning != -1)
                                ? (record.ismorning == 1)
                                : (MeterUtil.isMorningTime(getActivity(), record.timestamp.getTime()));
                        // checkIcon is visible exactly when the morning icon is chosen. For an
                        // evening reading it stays invisible but keeps its space in the layout.
                        int statusIconId = isMorning ? R.drawable.symbol_status_morning : R.drawable.symbol_status_evening;
                        statusIcon.setImageResource(statusIconId);
                        checkIcon.setVisibility((statusIconId == R.drawable.symbol_status_morning) ? View.VISIBLE : View.INVISIBLE);
                        // The reference texts are formatted in the current unit, the same way as
                        // the reading itself, so the labels and values match.
                        firstTopValue.setText(MeterUtil.formatPressure(MeasurementTables.levelsB[0], unit));
                        secondTopValue.setText(MeterUtil.formatPressure(MeasurementTables.levelsB[1], unit));
                        thirdTopValue.setText(MeterUtil.formatPressure(MeasurementTables.levelsB[3], unit));
                        fourthTopValue.setText(MeterUtil.formatPressure(MeasurementTables.levelsB[4], unit));





                        firstRangeValue.setText(MeterUtil.formatPressure(MeasurementTables.levelsA[0], unit));
                        secondRangeValue.setText(MeterUtil.formatPressure(MeasurementTables.levelsA[1], unit));
                        thirdRangeValue.setText(MeterUtil.formatPressure(MeasurementTables.levelsA[2], unit));
                        fourthRangeValue.setText(MeterUtil.formatPressure(MeasurementTables.levelsA[3], unit));
                        fifthRangeValue.setText(MeterUtil.formatPressure(MeasurementTables.levelsA[4], unit));

                        trendChart.setIsMorning(isMorning);

                        // load this record into the chart when it matches the chart's time of day
                        trendChart.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        trendChart.dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        trendChart.dotPaint.setColor(trendChart.dotColor);
                        // The chart gets a fresh dot paint in its dotColor before prepareChart.
                        // bundles is then replaced with an empty list, so the chart never holds
                        // more than this one reading.
                        trendChart.prepareChart();
                        trendChart.bundles = new ArrayList<>();
                        // This is the same morning/evening decision as isMorning, made with the
                        // chart's context. If it differs from trendChart.morningMode, no bundle is
                        // added and refreshChart is not called.
                        boolean chartMorning = (record.ismorning != -1)
                                ? (record.ismorning == 1)
                                : (MeterUtil.isMorningTime(trendChart.getContext(), record.timestamp.getTime()));
                        if (chartMorning == trendChart.morningMode) {
                            ReadingBundle bundle = new ReadingBundle();
                            bundle.reading = record;
                            trendChart.bundles.add(bundle);
                            trendChart.refreshChart();
                        }
                        // Removal happens only after a pass with a measured chart, so the content
                        // is built once and later layout passes do not rebuild it.
                        keyboardLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

                        // The per-position share flag set by shareListener is cleared whenever
                        // this screen is first laid out. RecordViewPagerFragment.onStop reads the same
                        // key to decide whether to save the page position.
                        if(Boolean.valueOf(PrefsStore.restore(getActivity(), "RECORD_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(recordPosition), false).toString())) {
                            // The flag is reset to false only when it was stored as true. For
                            // example, after an Email share at position 3, the key for position 3
                            // goes back to false on the next layout of this screen.
                            PrefsStore.save(getActivity(), "RECORD_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(recordPosition), false);
                        }
                    }
                }
            };

    /**
     * The handler is empty, so keyboard show/hide events on keyboardLayout have no effect here.
     */
    public final KeyboardStateListener keyboardListener =
            new KeyboardStateListener();

    public final ShareButton2.ShareResultCallback shareListener = new ShareButton2.ShareResultCallback() {
        @Override
        public void onResult(ShareTarget target) {
            // Only Facebook and Email set the per-position flag. Email also saves a screenshot of
            // keyboardLayout first. Any other target does nothing.
            if(target == ShareTarget.Facebook){
                PrefsStore.save(getActivity(), "RECORD_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(recordPosition), true);
            }else if(target == ShareTarget.Email){
                ViewUtils.saveViewScreenshot(getActivity(), keyboardLayout, "SingleRecord_classification.png");
                PrefsStore.save(getActivity(), "RECORD_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(recordPosition), true);
            }

        }
    };

    public final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing pops the parent fragment manager's back stack, which removes this screen
            // when it was added through a back-stack transaction.
            getParentFragmentManager().popBackStack();
        }
    };

    public final View.OnClickListener tipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTipVisible(true);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment framework attaches the view itself.
        View view = inflater.inflate(R.layout.fragment_record_symbol, container, false);

        keyboardLayout = view.findViewById(R.id.main_layout);
        dateText = view.findViewById(R.id.date_text);
        timeText = view.findViewById(R.id.time_text);
        hiddenLabel = view.findViewById(R.id.hidden_label);

        systolicValue = view.findViewById(R.id.systolic_value);
        systolicLabel = view.findViewById(R.id.systolic_label);
        diastolicValue = view.findViewById(R.id.diastolic_value);
        statusIcon = view.findViewById(R.id.no_hand_image);
        checkIcon = view.findViewById(R.id.yes_hand_image);
        shareButton = view.findViewById(R.id.share_btn);
        closeButton = view.findViewById(R.id.text_main_close);

        pulseLabel = view.findViewById(R.id.pulse_label);

        diastolicLabel = view.findViewById(R.id.diastolic_label);

        firstRangeValue = view.findViewById(R.id.first_range_value);

        secondRangeValue = view.findViewById(R.id.second_range_value);

        thirdRangeValue = view.findViewById(R.id.third_range_value);

        fourthRangeValue = view.findViewById(R.id.fourth_range_value);

        fifthRangeValue = view.findViewById(R.id.fifth_range_value);

        firstTopValue = view.findViewById(R.id.first_top_value);

        secondTopValue = view.findViewById(R.id.second_top_value);

        thirdTopValue = view.findViewById(R.id.third_top_value);

        fourthTopValue = view.findViewById(R.id.fourth_top_value);

        trendChart = view.findViewById(R.id.symbol_chart_view);
        tipButton = view.findViewById(R.id.tip_button);

        // Content is not filled here. The global layout listener does it once the views have their
        // positions.
        keyboardLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        keyboardLayout.setOnKeyboardStateChangedListener(keyboardListener);

        shareButton.setOnResultListener(shareListener);
        closeButton.setOnClickListener(closeClickListener);
        tipButton.setOnClickListener(tipClickListener);

        return view;
    }


    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onStart() {
        super.onStart();

        // Locks portrait while this fragment is shown. onStop switches back to sensor orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }



    @Override
    public void onStop() {
        super.onStop();
        // Before the orientation is restored, the tip is hidden, the shared dialogOpen flag is
        // cleared, paging on the parent pager is switched back on, and the share sheet is
        // dismissed.
        setTipVisible(false);
        RecordFragment.dialogOpen = false;
        recordFragment.viewPagerFragment.viewPager.setPagingEnabled(true);
        shareButton.dismiss();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Showing reuses a single RecordSymbolTip instance. Hiding acts only when tipDialog exists and
     * its dialog is non-null and showing, so passing false before any show does nothing.
     */
    public void setTipVisible(boolean visible) {
        if (visible) {
            if (tipDialog == null) {
                tipDialog = new RecordSymbolTip();
            }

            // The tip is shown through the parent fragment manager under the tag
            // "RecordSymbolTip". It is not checked whether it is already showing.
            tipDialog.show(getParentFragmentManager(), "RecordSymbolTip");
        } else if (tipDialog != null) {
            if (tipDialog.getDialog() != null && tipDialog.getDialog().isShowing()) {
                tipDialog.dismiss();
            }
        }
    }

    /**
     * No-op implementation for the layout's keyboard callback. It exists so
     * setOnKeyboardStateChangedListener receives a listener.
     */
    public static final class KeyboardStateListener implements KeyboardAwareRelativeLayout.KeyboardStateListener
    {

        @Override
        public void onKeyboardStateChanged(int state)
        {
        }
    }
}
