/*
 * Full-screen trend view for one reading category. It asks recordDao for statistics over a 7-, 14-
 * or 30-day window, shows them as counts, averages and a three-slice gauge bitmap, and sizes the
 * scrolling trend chart for that span. onCreate gets the statistics source before any view exists.
 * onCreateView binds views and listeners and reads RECORD_POSITION. The first global layout with a
 * measured chart image restores the saved span and runs updateDateRange, updateStatistics and
 * refreshChart in that order; the range button repeats the same sequence. updateDateRange fills
 * statistics, which updateStatistics reads, and refreshChart passes scaleDay to the chart.
 */
package com.cyrobex.tdlink.bp.fragment;

import callbacks.ScrollViewListener;

import app.data.PressureUnit;
import app.data.ShareTarget;
import app.data.TrialPeriod;

import app.date.DatabaseHelper;
import app.date.DateUtils;
import app.date.GaugeBitmapRenderer;
import app.date.PrefsStore;
import app.date.ViewUtils;

import app.demo.ConvertUtils;

import meter.MeterUtils;

import app.medical.MedicalRecordStats;

import app.meter.MeterUtil;

import app.reading.ReadingSummary;

import app.ui.AnimatePanelsTask;
import app.ui.DeferredAction;
import app.ui.NoOpAnimationListener;
import app.ui.RecordAnimationListener;

import app.widget.SliceData;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.view.BPTrendChartView2;
import com.cyrobex.tdlink.bp.view.BPTrendChartYAixsView2;
import com.cyrobex.tdlink.bp.view.HScrollView;
import com.cyrobex.tdlink.bp.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.bp.widget.actionsheet.ShareButton2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Trend chart (full screen dialog)
 */
public class AnalysisTrendFragment extends FullScreenDialogFragmentBase implements ScrollViewListener {

    /**
     * Re-read at the start of each updateStatistics; Kpa switches the three unit labels and the
     * average formatting.
     */
    public PressureUnit pressureUnit;
    public ShareButton2 shareButton;
    /**
     * Current span. updateDateRange reads its ordinal and rangeListener reads its days field, so
     * it must be set before either runs. It is restored per recordPosition at first layout.
     */
    public TrialPeriod scaleDay;
    /**
     * 1 selects morning statistics and morning styling; any other value selects total.
     */
    public int recordPosition;
    /**
     * Number of days by which both ends of the window are moved from today; 0 makes the window end
     * today. rangeListener puts it back to 0.
     */
    public int dayOffset;
    /**
     * Set in onCreate, which runs before the first layout pass that calls updateDateRange.
     */
    public MedicalRecordStats recordDao;
    /**
     * Latest computeStats result. A null value or a zero count makes updateStatistics show the
     * empty state.
     */
    public ReadingSummary statistics;
    /**
     * Gauge bitmap held by this fragment. The previous one is recycled before a new one is
     * rendered.
     */
    public Bitmap chartBitmap;

    // UI components
    public ImageView toggleIcon;
    /**
     * Shown only in morning mode and hidden, but still laid out, in total mode.
     */
    public ImageView morningIcon;
    public ImageView totalIcon;
    public ImageView leftModeIcon;
    public ImageView rightModeIcon;
    public ImageButton refreshButton;
    public ImageButton rangeButton;
    /**
     * Its height gates the first refresh in layoutListener, and its width becomes chartWidth.
     */
    public ImageView chartImage;
    public ImageButton helpButton;
    public TextView emptyHintLabel;
    public TextView noDataLabel;
    public TextView scaleDayText;
    public TextView dateRangeText;
    public TextView modeLabel;
    public TextView pulseUnitText;
    public TextView systolicAverageText;
    public TextView systolicUnitText;
    public TextView diastolicAverageText;
    public TextView diastolicUnitText;
    public TextView pulseAverageText;
    public HScrollView chartScroll;
    public BPTrendChartYAixsView2 yAxisChart;
    public BPTrendChartView2 trendChart;
    public TextView pulseRangeValue;
    public TextView pulseValue;
    public TextView diastolicValue;
    public TextView systolicValue;
    public TextView heartRateLabel;
    public RelativeLayout infoContainer;
    public RelativeLayout modeContainer;
    /**
     * Source view for the email screenshot.
     */
    public KeyboardAwareRelativeLayout rootLayout;
    public Locale locale;

    /**
     * chartImage width captured at first layout and used as the gauge bitmap width; it is 0 until
     * then.
     */
    public int chartWidth;
    public int labelWidth;
    /**
     * Set to 0 while a span change settles; rangeListener sets it back to 1 500 ms after
     * refreshing.
     */
    public int clickReady = 0;

    /**
     * Defers the first restore and refresh until views have been measured, because widths read
     * before layout are 0.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            // Passes that come before chartImage has a height are skipped, and the listener stays
            // registered until a pass arrives with one.
            if (chartImage == null || chartImage.getHeight() <= 0)
                return;
                
            // Removes itself first, so the work below runs once rather than on every later layout
            // pass, including the pass that refreshChart's setLayoutParams requests.
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            
            chartWidth = chartImage.getWidth();
            labelWidth = toggleIcon.getWidth();
            locale = getResources().getConfiguration().locale;
            
            // The span is stored per category under ANALYSIS_RECORD_SCALEDAY plus recordPosition,
            // and restored with 7 as the default, so a first visit opens on 7 days.
            StringBuilder keyBuilder = new StringBuilder("ANALYSIS_RECORD_SCALEDAY");
            String keyWithPosition = ConvertUtils.appendInt(recordPosition, keyBuilder);
            int savedDays = Integer.valueOf(PrefsStore.restore(getActivity(), keyWithPosition, 7).toString());
            
            // Maps a stored day count to the same span constants that rangeListener cycles
            // through.
            switch (savedDays) {
                case 7: 
                    scaleDay = TrialPeriod.Seven; 
                    break;
                case 14: 
                    scaleDay = TrialPeriod.Foruteen; 
                    break;
                case 30: 
                    scaleDay = TrialPeriod.Thirdty; 
                    break;
            }
            
            // The separate axis view is given the trend chart's own Y labels, so the two match.
            yAxisChart.setYLabels(trendChart.getYLabels());
            updateDateRange();
            updateStatistics();
            refreshChart(AnalysisTrendFragment.this);
            
            android.os.Handler handler = new android.os.Handler();
            // A zero-delay post makes the panel animation start after this layout callback returns
            // instead of inside it.
            handler.postDelayed(new AnimatePanelsTask(AnalysisTrendFragment.this), 0);
        }
    };

    /**
     * Registered on rootLayout in onCreateView.
     */
    public final KeyboardStateListener keyboardListener = new KeyboardStateListener();

    /**
     * Records that a share took place. Only the Facebook and Email targets are handled; other
     * targets change nothing.
     */
    public final ShareButton2.ShareResultCallback shareListener = new ShareButton2.ShareResultCallback() {
        @Override
        public final void onResult(ShareTarget shareTarget) {
            if (shareTarget == ShareTarget.Facebook) {
                StringBuilder keyBuilder = new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED");
                String key = ConvertUtils.appendInt(recordPosition, keyBuilder);
                PrefsStore.save(getActivity(), key, Boolean.valueOf(true));
            }
            else if (shareTarget == ShareTarget.Email) {
                // The file name follows the category: position 1 gives TrendChart_morning.png and
                // every other position gives TrendChart_total.png.
                String filename = recordPosition == 1 ? "TrendChart_morning.png" : "TrendChart_total.png";
                ViewUtils.saveViewScreenshot(getActivity(), rootLayout, filename);
                
                // This is the same key the Facebook branch writes.
                // AnalysisViewPagerFragment.onStop reads a key with this prefix plus its current
                // page to decide whether to keep that page.
                StringBuilder keyBuilder = new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED");
                String key = ConvertUtils.appendInt(recordPosition, keyBuilder);
                PrefsStore.save(getActivity(), key, Boolean.valueOf(true));
            }
        }
    };

    public final View.OnClickListener helpListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // A toggleIcon width of zero selects the collapsed help layout; any measured width
            // selects the full one.
            int helpLayoutId = toggleIcon.getWidth() != 0 ? R.layout.help_analysis_trend : R.layout.help_analysis_trend_collapsed;
            HelpDialogFragment helpDialog = HelpDialogFragment.newInstance(helpLayoutId);
            // This tag matches the one onStop dismisses.
            helpDialog.show(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    };

    public final View.OnClickListener rangeListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The span cycles 7 to 14, 14 to 30, and 30 back to 7. For example, a click while on
            // 30 days selects Seven.
            switch (scaleDay.days) {
                case 7: 
                    scaleDay = TrialPeriod.Foruteen; 
                    break;
                case 14: 
                    scaleDay = TrialPeriod.Thirdty; 
                    break;
                case 30: 
                    scaleDay = TrialPeriod.Seven; 
                    break;
            }
            
            // Saved under the same per-position key that layoutListener restores, so the new span
            // is used the next time the view opens.
            StringBuilder keyBuilder = new StringBuilder("ANALYSIS_RECORD_SCALEDAY");
            String key = ConvertUtils.appendInt(recordPosition, keyBuilder);
            PrefsStore.save(getActivity(), key, Integer.valueOf(scaleDay.days));
            
            // The window returns to ending today for the new span, and the same three-step refresh
            // as first layout follows.
            dayOffset = 0;
            clickReady = 0;
            updateDateRange();
            updateStatistics();
            refreshChart(AnalysisTrendFragment.this);
            
            android.os.Handler handler = new android.os.Handler();
            // Posted 500 ms later, so clickReady stays 0 until then.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    clickReady = 1;
                }
            }, 500);
        }
    };

    public final View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Replays only the panel animation; statistics and the chart are not recomputed.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new AnimatePanelsTask(AnalysisTrendFragment.this), 0);
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
        View rootView = inflater.inflate(R.layout.fragment_analysis_trend, container, false);
        // A software layer makes this view tree draw on the CPU instead of through hardware
        // acceleration.
        rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        rootLayout =  (KeyboardAwareRelativeLayout)rootView.findViewById(R.id.rl_root);
        scaleDayText = (TextView)rootView.findViewById(R.id.tv_scaleday);
        dateRangeText = (TextView)rootView.findViewById(R.id.tv_date);
        modeLabel = (TextView)rootView.findViewById(R.id.tv_category);
        pulseUnitText = (TextView)rootView.findViewById(R.id.tb_third_value);
        systolicAverageText = (TextView)rootView.findViewById(R.id.tb_primary_value);
        systolicUnitText = (TextView)rootView.findViewById(R.id.tv_first_value);
        diastolicAverageText = (TextView)rootView.findViewById(R.id.tb_secondary_value);
        diastolicUnitText = (TextView)rootView.findViewById(R.id.tv_second_value);
        pulseAverageText = (TextView) rootView.findViewById(R.id.tv_pulse);
        pulseRangeValue = (TextView)rootView.findViewById(R.id.tv_pulse_range_value);
        pulseValue = (TextView)rootView.findViewById(R.id.tv_pulse_value);
        diastolicValue = (TextView)rootView.findViewById(R.id.tv_diastolic_value);
        systolicValue = (TextView)rootView.findViewById(R.id.tv_systolic_value);
        heartRateLabel = (TextView)rootView.findViewById(R.id.tb_pulse_range_value);
        emptyHintLabel = (TextView)rootView.findViewById(R.id.tv_empty_hint);
        noDataLabel = (TextView)rootView.findViewById(R.id.tv_note);
        chartImage = (ImageView)rootView.findViewById(R.id.iv_chart);
        modeContainer = (RelativeLayout)rootView.findViewById(R.id.rl_categroy);
        infoContainer = (RelativeLayout)rootView.findViewById(R.id.rl_info);
        toggleIcon = (ImageView)rootView.findViewById(R.id.iv_toggle_toggle);
        morningIcon = (ImageView)rootView.findViewById(R.id.iv_toggle_morning);
        totalIcon = (ImageView)rootView.findViewById(R.id.iv_toggle_total);
        leftModeIcon = (ImageView)rootView.findViewById(R.id.iv_first_value);
        rightModeIcon = (ImageView)rootView.findViewById(R.id.iv_second_value);
        refreshButton = (ImageButton)rootView.findViewById(R.id.ib_refresh);
        rangeButton = (ImageButton)rootView.findViewById(R.id.ib_scale);
        helpButton = (ImageButton)rootView.findViewById(R.id.ib_help);
        shareButton = (ShareButton2)rootView.findViewById(R.id.sb_share);
        chartScroll = (HScrollView)rootView.findViewById(R.id.chartScroll);
        trendChart = (BPTrendChartView2)rootView.findViewById(R.id.trendChart);
        yAxisChart = (BPTrendChartYAixsView2)rootView.findViewById(R.id.pulseRangeChart);
        
        // This listener performs the first restore and refresh once layout has measured the views.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        rootLayout.setOnKeyboardStateChangedListener(keyboardListener);
        rangeButton.setOnClickListener(rangeListener);
        // Tapping the span text cycles the span exactly like the button does.
        scaleDayText.setOnClickListener(rangeListener);
        shareButton.setOnResultListener(shareListener);
        helpButton.setOnClickListener(helpListener);
        refreshButton.setOnClickListener(refreshListener);
        // This fragment receives the scroller's callbacks as its ScrollViewListener.
        chartScroll.setScrollViewListener(this);

        Bundle args = getArguments();
        // Defaults to 1, morning, when there are no arguments. If arguments exist but lack
        // RECORD_POSITION, getInt returns 0, which selects total.
        recordPosition = 1;
        if(args != null)
            recordPosition = args.getInt("RECORD_POSITION");
        
        // The chart is put into morning or total mode before initState runs.
        trendChart.setIsMorning(recordPosition == 1);
        trendChart.initState();
        
        return rootView;
    }

    @Override
    public final void onStop(){
        super.onStop();
        // Child dialogs are closed by tag, along with the share sheet, whenever the fragment
        // stops.
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
        shareButton.dismiss();
    }
     
    /**
     * Builds a 500 ms accelerating horizontal slide from startX to endX pixels. A fade is added
     * only when the two alphas differ, so 1 to 1 slides without fading. Its listener is built from
     * fragment, target and isActive.
     */
    public static AnimationSet createSlideAnimation(AnalysisTrendFragment fragment, View target, 
                                                    float startAlpha, float endAlpha, int startX, int endX, 
                                                    boolean isActive) {
        TranslateAnimation translateAnim = new TranslateAnimation(startX, endX, 0, 0);
        // true makes every child animation use the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnim);
        if(startAlpha != endAlpha) {
            AlphaAnimation alphaAnim = new AlphaAnimation(startAlpha, endAlpha);
            animationSet.addAnimation(alphaAnim);
        }
        animationSet.setInterpolator(new AccelerateInterpolator());
        animationSet.setStartOffset(0);
        animationSet.setDuration(500);
        RecordAnimationListener listener = new RecordAnimationListener(fragment, target, isActive);
        animationSet.setAnimationListener(listener);
        return animationSet;
    }
    
    /**
     * Stretches horizontally from full width to toScale times, pivoting on the left edge, while
     * fading to invisible over 500 ms; height stays unchanged.
     */
    public static AnimationSet createScaleAnimation(AnalysisTrendFragment fragment, float toScale) {
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, toScale, 1.0f, 1.0f);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(scaleAnim);
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0);
        animSet.addAnimation(alphaAnim);
        animSet.setInterpolator(new AccelerateInterpolator());
        animSet.setStartOffset(0);
        animSet.setDuration(500);
        NoOpAnimationListener listener = new NoOpAnimationListener();
        animSet.setAnimationListener(listener);
        
        return animSet;
    }

    /**
     * Builds a window that ends today and starts span minus one days earlier, so both ends are
     * counted. For 7 days ending on day D, the start is D minus 6. A nonzero dayOffset moves both
     * ends; -7 shows the previous week. It then replaces statistics for that window and shows the
     * range as start~end.
     */
    public final void updateDateRange() {
        Calendar endCal = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();

        // currentCal goes through DateUtils.clearTime before being copied into endCal, and
        // startCal is copied from endCal, so both ends share that time of day.
        DateUtils.clearTime(currentCal);
        endCal.setTime(currentCal.getTime());
        
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(endCal.getTime());
        
        // Ordinals 0, 1 and 2 are paired here with the 7-, 14- and 30-day labels and back steps.
        switch (scaleDay.ordinal()) {
            case 0:
                startCal.add(Calendar.DATE, -6);
                scaleDayText.setText(R.string.period_7_days);
                break;
            case 1:
                startCal.add(Calendar.DATE, -13);
                scaleDayText.setText(R.string.period_14_days);
                break;
            case 2:
                startCal.add(Calendar.DATE, -29);
                scaleDayText.setText(R.string.period_30_days);
                break;
        }

        if(dayOffset != 0) {
            startCal.add(Calendar.DATE, dayOffset);
            endCal.add(Calendar.DATE, dayOffset);
        }
        
        Date startDate = startCal.getTime();
        Date endDate = endCal.getTime();
        // The demo flag is passed straight through to computeStats.
        boolean isDemo = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", false);

        if(statistics != null)
            statistics = null;
 
        boolean isMorning = recordPosition == 1;
        // Category follows recordPosition: 1 requests morning statistics, and anything else
        // requests total.
        statistics = recordDao.computeStats(isMorning, startDate, endDate, getActivity(), isDemo);
        String startDateStr = DateUtils.formatDate(getActivity(), locale, startDate, false);
        String endDateStr = DateUtils.formatDate(getActivity(), locale, endDate, false);
        dateRangeText.setText(startDateStr + "~" + endDateStr);
    }

    /**
     * Refreshes the units, category styling and numbers from the current statistics, so
     * updateDateRange must run first. With data it shows four counts and three averages and
     * renders a new gauge. Otherwise it shows zeros, the no-value text and the empty gauge image.
     */
    public final void updateStatistics() {
        pressureUnit = MeterUtil.getPressureUnit(getActivity());
        
        // Labels default to mmHg and are replaced only for Kpa, so any other unit shows mmHg.
        systolicUnitText.setText(getString(R.string.mmhg));
        diastolicUnitText.setText(getString(R.string.mmhg));
        pulseUnitText.setText(getString(R.string.mmhg));
        
        if(pressureUnit == PressureUnit.Kpa) {
            systolicUnitText.setText(getString(R.string.kpa));
            diastolicUnitText.setText(getString(R.string.kpa));
            pulseUnitText.setText(getString(R.string.kpa));
        }
        
        boolean isMorning = recordPosition == 1;
        int bgResource = isMorning ? R.drawable.trend_category_bg_morning : R.drawable.trend_category_bg_total;
        modeContainer.setBackgroundResource(bgResource);
        int toggleResource = isMorning ? R.drawable.trend_toggle_morning : R.drawable.trend_toggle_total;
        toggleIcon.setImageResource(toggleResource);
        int labelResource = isMorning ? R.string.morning : R.string.total;
        modeLabel.setText(labelResource);
        morningIcon.setVisibility(isMorning ? View.VISIBLE : View.INVISIBLE);
        int leftIconResource = isMorning ? R.drawable.trend_legend_left_morning : R.drawable.trend_legend_left_total;
        leftModeIcon.setImageResource(leftIconResource);
        int rightIconResource = isMorning ? R.drawable.trend_legend_right_morning : R.drawable.trend_legend_right_total;
        rightModeIcon.setImageResource(rightIconResource);
        
        // The diastolic and pulse line colours on the chart follow the category.
        int trendColorId = isMorning ? getResources().getColor(R.color.trend_dia_morning) : getResources().getColor(R.color.trend_dia_total);
        trendChart.setDiaTrendColor(trendColorId);
        int pulseColorId = isMorning ? getResources().getColor(R.color.trend_pulse_morning) : getResources().getColor(R.color.trend_pulse_total);
        trendChart.setPulseTrendColor(pulseColorId);
        
        // A null result and a zero count both take the empty branch.
        boolean hasData = statistics != null && statistics.count > 0;
        if(hasData) {
            // count fills systolicValue, lowCount fills diastolicValue, inRangeCount fills
            // pulseValue, and highCount fills pulseRangeValue.
            String systolicStr = MeterUtils.formatDecimal("###", statistics.count);
            systolicValue.setText(systolicStr);
            String diastolicStr = MeterUtils.formatDecimal("###", statistics.lowCount);
            diastolicValue.setText(diastolicStr);
            String pulseMaxStr = MeterUtils.formatDecimal("###", statistics.inRangeCount);
            pulseValue.setText(pulseMaxStr);
            String pulseMeanStr = MeterUtils.formatDecimal("###", statistics.highCount);
            pulseRangeValue.setText(pulseMeanStr);
            // Systolic and diastolic averages go through formatPressure with the current unit; the
            // pulse average is formatted as a plain number.
            String systolicVarianceStr = MeterUtil.formatPressure(statistics.systolicAverage, pressureUnit);
            systolicAverageText.setText(systolicVarianceStr);
            String diastolicDeviationStr = MeterUtil.formatPressure(statistics.diastolicAverage, pressureUnit);
            diastolicAverageText.setText(diastolicDeviationStr);
            String pulseTotalStr = MeterUtils.formatDecimal("###", statistics.pulseAverage);
            pulseAverageText.setText(pulseTotalStr);
            
            // Three slices in a fixed order: in range, low, high. With 5 in range, 2 low, 1 high
            // and a count of 8, the renderer receives values 5, 2 and 1 with a total of 8.
            ArrayList<SliceData> sliceList = new ArrayList<SliceData>(0);
            for(int i = 0; i < 3; i++) {
                SliceData sliceData = new SliceData();
                
                switch (i) {
                    case 0:
                        sliceData.value = statistics.inRangeCount;
                        sliceData.color = getResources().getColor(R.color.analysis_slice_in_range);
                        break;
                    case 1:
                        sliceData.value = statistics.lowCount;
                        sliceData.color = getResources().getColor(R.color.analysis_slice_low);
                        break;
                    case 2:
                        sliceData.value = statistics.highCount;
                        sliceData.color = getResources().getColor(R.color.analysis_slice_high);
                        break;
                }
                
                sliceList.add(sliceData);
            }

            int gaugeWidth = chartWidth;
            
            // The old gauge is recycled to free its pixels, and chartImage receives the new bitmap
            // in the same call, so the recycled one is not drawn again.
            if(chartBitmap != null) {
                chartBitmap.recycle();
                chartBitmap = null;
            }
            
            // Gauge width is chartWidth, captured at first layout.
            chartBitmap = GaugeBitmapRenderer.renderGaugeBitmap(getActivity(), gaugeWidth, sliceList, statistics.count);
            chartImage.setImageBitmap(chartBitmap);
        } else {
            String zeroDisplay = "0";
            systolicValue.setText(zeroDisplay);
            diastolicValue.setText(zeroDisplay);
            pulseValue.setText(zeroDisplay);
            pulseRangeValue.setText(zeroDisplay);
            systolicAverageText.setText(R.string.no_value);
            diastolicAverageText.setText(R.string.no_value);
            pulseAverageText.setText(R.string.no_value);
            // The empty gauge image also follows the category.
            int emptyChartResource = recordPosition == 1 ? R.drawable.trend_gauge_empty_morning : R.drawable.trend_gauge_empty_total;
            chartImage.setImageResource(emptyChartResource);
        }
    }

    /**
     * Passes scaleDay to the chart, then sets its width to the suggested minimum width plus left
     * and right padding while keeping its current height. This lets the width follow whatever
     * minimum the chart reports after the new span.
     */
    public static void refreshChart(AnalysisTrendFragment fragment) {
        fragment.trendChart.setScaleDay(fragment.scaleDay);
        BPTrendChartView2 chartView = fragment.trendChart;
        int defaultWidth = chartView.getSuggestedMinimumWidth() + chartView.getPaddingLeft() + chartView.getPaddingRight();
        int defaultHeight = chartView.getHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(defaultWidth, defaultHeight);
        chartView.setLayoutParams(params);
        // Posted to chartScroll so DeferredAction runs on the UI thread after this call, once the
        // new layout params have been requested.
        fragment.chartScroll.post(new DeferredAction(0, fragment));
    }
    
    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        int orientation = config.orientation;
        // Landscape does nothing; only portrait calls dismiss().
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
        } else if(orientation == Configuration.ORIENTATION_PORTRAIT){
            dismiss();
        }
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelling is turned off; this dialog closes through dismiss() when the orientation
        // changes to portrait.
        setCancelable(false);
        // The statistics source is built here, before onCreateView and the first layout pass that
        // uses it.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        recordDao = MedicalRecordStats.getInstance(database);
    }
}
