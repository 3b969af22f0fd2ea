/*
 * Shows a blood-pressure classification screen for one period, morning when recordPosition is 1
 * and total otherwise, over a date range ending today. onCreateView binds the views, reads
 * RECORD_POSITION and registers a global layout listener that removes itself after its first
 * useful pass. All data work happens in that listener, because the axis label edges and the chart
 * width are known only after layout. It computes range statistics, fills the count texts, renders
 * a three-slice gauge bitmap sized to the chart image, and loads and filters records into the
 * trend chart. Share results set a per-period preference flag that the layout pass clears, and
 * onStop hands paging and orientation back to the parent screen.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.data.MeasurementTables;
import app.data.PressureUnit;
import app.data.ShareTarget;
import app.data.TrialPeriod;

import app.date.DatabaseHelper;
import app.date.DateUtils;
import app.date.GaugeBitmapRenderer;
import app.date.PrefsStore;
import app.date.ViewUtils;

import app.demo.ConvertUtils;

import app.meter.MeterUtil;

import app.medical.MedicalRecordStats;

import app.reading.ReadingBundle;
import app.reading.ReadingRecord;
import app.reading.ReadingSummary;

import app.widget.SliceData;

import meter.MeterUtils;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AnalysisSymbolFragment extends AnalysisFragmentBase {

    /**
     * 1 selects the morning view: morning icons, title, statistics and chart mode. Any other value
     * selects the total view.
     */
    public int recordPosition;
    /**
     * Statistics for the shown range. It may be null, and a null or zero-count summary shows zeros
     * and the empty gauge.
     */
    public ReadingSummary summary;
    /**
     * The rendered gauge image, owned by this fragment. It is recycled before it is replaced and
     * in onDestroy.
     */
    public Bitmap gaugeBitmap;
    public PressureUnit pressureUnit;
    /**
     * The four x-axis tick labels. Their right edges are passed to the chart as grid positions.
     */
    public TextView mPT1;
    public TextView mPT2;
    public TextView mPT3;
    public TextView mPT4;
    /**
     * The five y-axis tick labels. Their bottom edges are passed to the chart as grid positions.
     */
    public TextView mPS1;
    public TextView mPS2;
    public TextView mPS3;
    public TextView mPS4;
    public TextView mPS5;
    public TextView mSysAxisUnit;
    public TextView mDiaAxisUnit;
    public TextView mLayoutDate;
    public TextView mTotalCountText;
    public TextView mHighCountText;
    public TextView mMidCountText;
    public TextView mLowCountText;
    public TextView mTitleText;
    public ImageView mMorningIndicator;
    public ImageView mClassificationImage;
    public ImageView chartImage;
    public BPTrendChartView trendChart;
    public ImageView mPeriodIcon;
    public ShareButton2 mShareClassification;
    public ImageButton mTitleBack;
    public KeyboardAwareRelativeLayout mLayoutParent;

    public RecordSymbolTip mRecordTip ;
    public ImageButton mTipButton ;

    /**
     * Passed to the root layout as its keyboard callback. KeyboardStateHandler's callback has an
     * empty body.
     */
    public final KeyboardStateHandler mKeyboardListener = new KeyboardStateHandler() ;
    /**
     * The chart image width in pixels, taken on the first pass where it is positive and used as
     * the gauge bitmap size.
     */
    public int chartWidth;

    /**
     * Does all data loading. It waits for a pass where chartImage has a positive width, because
     * label edges and sizes are zero before layout.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            if (chartImage == null || chartImage.getWidth() <= 0) {
                return ;
            }
            // Removing the listener first means one view creation fills the screen once, even
            // though layout passes keep coming.
            mLayoutParent.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);

            chartWidth = chartImage.getWidth() ;
            ArrayList xList = new ArrayList() ;
            ArrayList yList = new ArrayList() ;

            xList.add(Float.valueOf(mPT1.getRight())) ;
            xList.add(Float.valueOf(mPT2.getRight())) ;
            xList.add(Float.valueOf(mPT3.getRight())) ;
            xList.add(Float.valueOf(mPT4.getRight())) ;

            yList.add(Float.valueOf(mPS1.getBottom())) ;
            yList.add(Float.valueOf(mPS2.getBottom())) ;
            yList.add(Float.valueOf(mPS3.getBottom())) ;
            yList.add(Float.valueOf(mPS4.getBottom())) ;
            yList.add(Float.valueOf(mPS5.getBottom())) ;

            // the chart aligns its grid to the edges of the axis labels
            trendChart.labelXs = new ArrayList<>(xList) ;
            trendChart.labelYs = new ArrayList<>(yList) ;

            // With no arguments the range stays 7 days. A Bundle without the key returns 0, which
            // matches no branch below.
            Bundle args = getArguments() ;
            int scaleDay = 7 ;
            if (args != null ) {
                scaleDay = args.getInt("ANALYSIS_SCALE_DAY") ;
            }

            Calendar endCal = Calendar.getInstance() ;
            DateUtils.clearTime(endCal);
            Date endDate = endCal.getTime() ;
            Calendar startCal = Calendar.getInstance() ;
            startCal.setTime(endDate);
            // The range counts both ends. For 7 days the start is end minus 6, so a Monday end
            // date gives the previous Tuesday. For 14 days the start is end minus 13, and for 30
            // days it is end minus 29. Any other scaleDay leaves scaleDays as it was and the start equal
            // to the end date.
            if (scaleDay != 7) {
                if (scaleDay != 14) {
                    if (scaleDay == 30) {
                        scaleDays = TrialPeriod.Thirdty ;
                        startCal.add(Calendar.DAY_OF_MONTH, -29);
                    }
                } else {
                    scaleDays = TrialPeriod.Foruteen ;
                    startCal.add(Calendar.DAY_OF_MONTH, -13);
                }
            } else {
                scaleDays = TrialPeriod.Seven ;
                startCal.add(Calendar.DAY_OF_MONTH, -6);
            }
            Date startDate = startCal.getTime() ;

            boolean demo = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", false)  ;
            // The first argument asks for morning-only statistics when recordPosition is 1.
            summary = recordRepository.computeStats(recordPosition == 1,  startDate, endDate, getActivity(), demo) ;
            String startDateStr = DateUtils.formatDate(getActivity(), locale, startDate, false) ;
            String endDateStr = DateUtils.formatDate(getActivity(), locale, endDate, false) ;
            // The label reads start~end with both dates formatted without time.
            mLayoutDate.setText(startDateStr + "~" + endDateStr) ;
            pressureUnit = MeterUtil.getPressureUnit(getActivity());
            locale = getResources().getConfiguration().locale ;
            mDiaAxisUnit.setText(getString(R.string.symbol_dia_axis_mmhg));
            mSysAxisUnit.setText(getString(R.string.symbol_sys_axis_mmhg));
            // Only kPa switches the axis unit texts. Every other unit keeps the mmHg texts set
            // just above.
            if (pressureUnit == PressureUnit.Kpa) {
                mDiaAxisUnit.setText(getString(R.string.symbol_dia_axis_kpa));
                mSysAxisUnit.setText(getString(R.string.symbol_sys_axis_kpa));
            }
            // recordPosition 1 picks the morning icon, title, indicator, classification image and
            // empty gauge. Other values pick the total versions and hide the indicator.
            int imageId = recordPosition == 1?R.drawable.symbol_triangle_morning:R.drawable.symbol_triangle_total;
            mPeriodIcon.setImageResource(imageId);
            mTitleText.setText(recordPosition == 1?R.string.morning:R.string.total);
            mMorningIndicator.setVisibility(recordPosition == 1?View.VISIBLE:View.INVISIBLE);
            mClassificationImage.setImageResource(recordPosition == 1?R.drawable.symbol_classification_morning:R.drawable.symbol_classification_total);
            chartImage.setImageResource(recordPosition == 1?R.drawable.symbol_gauge_empty_morning:R.drawable.symbol_gauge_empty_total);

            // Tick labels come from the fixed level tables, formatted in the current pressure
            // unit. The x row (diastolic) uses indexes 0, 1, 3 and 4 of levelsB. The y column
            // (systolic) uses all five entries of levelsA, as the chart places the dots.
            int[] levelsB = MeasurementTables.levelsB ;
            double level = levelsB[0];
            PressureUnit unit = pressureUnit ;

            mPT1.setText(MeterUtil.formatPressure(level, unit));
            level = levelsB[1];
            mPT2.setText(MeterUtil.formatPressure(level , unit));
            level = levelsB[3];
            mPT3.setText(MeterUtil.formatPressure(level, unit));
            level = levelsB[4];
            mPT4.setText(MeterUtil.formatPressure(level, unit));

            int[] levelsA = MeasurementTables.levelsA ;
            level = levelsA[0];
            mPS1.setText(MeterUtil.formatPressure(level, unit));
            level = levelsA[1];
            mPS2.setText(MeterUtil.formatPressure(level, unit));
            level = levelsA[2];
            mPS3.setText(MeterUtil.formatPressure(level, unit));
            level = levelsA[3];
            mPS4.setText(MeterUtil.formatPressure(level, unit));
            level = levelsA[4];
            mPS5.setText(MeterUtil.formatPressure(level, unit));

            // With counts the gauge is drawn. Otherwise all counts show 0 and the empty gauge
            // image stays.
            if (summary != null && summary.count > 0.0) {
                String format = "###" ;
                double value = summary.count ;
                mTotalCountText.setText(MeterUtils.formatDecimal(format, value));
                value = summary.lowCount ;
                mLowCountText.setText(MeterUtils.formatDecimal(format, value));
                value = summary.inRangeCount ;
                mMidCountText.setText(MeterUtils.formatDecimal(format, value));
                value = summary.highCount ;
                mHighCountText.setText(MeterUtils.formatDecimal(format, value));

                ArrayList sliceList = new ArrayList(0);

                // Builds exactly three slices in a fixed order: in-range, low, high. With count
                // 10, inRange 6, low 1 and high 3, the slices hold 6, 1 and 3.
                for (int i = 0; i < 3; i++) {
                    SliceData slice = new SliceData();
                    switch (i) {
                        case 0: {
                            value = summary.inRangeCount;
                            slice.value = value;
                            slice.color = getResources().getColor(R.color.analysis_slice_in_range);
                        }
                        break;

                        case 1: {
                            value = summary.lowCount;
                            slice.value = value;
                            slice.color = getResources().getColor(R.color.analysis_slice_low);
                        }
                        break;

                        case 2: {
                            value = summary.highCount;
                            slice.value = value;
                            slice.color = getResources().getColor(R.color.analysis_slice_high);
                        }
                    }

                    sliceList.add(slice);
                }
                value = (double) chartWidth ;
                // A bitmap kept from an earlier view creation of this fragment is recycled before
                // the new one takes its place.
                if (gaugeBitmap != null) {
                    gaugeBitmap.recycle();

                    gaugeBitmap = null;
                }

                // The renderer gets the chart width as its size, the slice list and summary.count
                // as the total the slices are measured against.
                Bitmap renderBitmap = GaugeBitmapRenderer.renderGaugeBitmap(getActivity(), (int)value, sliceList, summary.count);
                gaugeBitmap = renderBitmap ;
                chartImage.setImageBitmap(renderBitmap);
            } else {
                // Zero texts are set directly, so no formatting runs on a null summary.
                mTotalCountText.setText("0");
                mLowCountText.setText("0");
                mMidCountText.setText("0");
                mHighCountText.setText("0");

                ImageView ivClassImage = chartImage;
                int imgId;
                if (recordPosition == 1)
                    imgId = R.drawable.symbol_gauge_empty_morning;
                else
                    imgId = R.drawable.symbol_gauge_empty_total;
                ivClassImage.setImageResource(imgId);
            }

            // The chart scale follows scaleDays, so it matches the date range shown above even
            // when scaleDay matched no branch.
            scaleDay = scaleDays.days ;
            trendChart.setScaleDay(scaleDay);

            // load the records shown in the trend chart
            trendChart.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            trendChart.dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            trendChart.dotPaint.setColor(trendChart.dotColor);
            trendChart.prepareChart();
            // Records come from the database over the chart's rangeStart to rangeEnd, using the
            // chart's queryFlag.
            MedicalRecordStats dao = MedicalRecordStats.getInstance(DatabaseHelper.getInstance(trendChart.getContext()).getWritableDatabase());
            boolean queryFlag = trendChart.queryFlag;
            ArrayList records = dao.queryRecords(trendChart.rangeStart.getTime(), trendChart.rangeEnd.getTime(), queryFlag);
            ArrayList entries = new ArrayList();
            for (ReadingRecord record : (ArrayList<ReadingRecord>) records) {
                // ismorning of -1 means the period is not stored, so the timestamp decides through
                // MeterUtil.isMorningTime. Any other value counts as morning only when it is 1.
                int state = record.ismorning;
                boolean morning = state != -1 ? state == 1 : MeterUtil.isMorningTime(trendChart.getContext(), record.timestamp.getTime());
                boolean morningOnly = trendChart.morningMode;
                // With morningMode on, non-morning records are skipped. With it off, the test is
                // false and every record is kept.
                if (morningOnly && morning != morningOnly) {
                    continue;
                }
                ReadingBundle entry = new ReadingBundle();
                entry.reading = record;
                entries.add(entry);
            }
            // Entries are set before refreshChart() so the redraw uses the filtered list.
            trendChart.bundles = entries;
            trendChart.refreshChart();

            // reset the share-clicked flag
            boolean shareFlag = ConvertUtils.getDemoFlag(getActivity(), ConvertUtils.appendInt(recordPosition, new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED_SYMBOL_DIALOG")), false) ;
            if (shareFlag) {
                PrefsStore.save(getActivity(), "ANALYSIS_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(recordPosition), false);
            }

        }
    } ;
    public AnalysisFragment parentFragment;

    /**
     * Pops the parent fragment manager's back stack, which closes this screen.
     */
    public final View.OnClickListener mBackListener =  new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            getParentFragmentManager().popBackStack() ;
        }
    } ;

    /**
     * Opens the symbol tip dialog.
     */
    public final View.OnClickListener mTipListener =  new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            showRecordTip(true);
        }
    } ;

    /**
     * Only Facebook and Email set the per-period share flag. Email also first saves a screenshot
     * of the whole root layout, named by period. Other targets do nothing.
     */
    public final ShareButton2.ShareResultCallback shareListener = new ShareButton2.ShareResultCallback(){

        @Override
        public final void onResult(ShareTarget shareTarget) {
            if (shareTarget == ShareTarget.Facebook) {
                PrefsStore.save(AnalysisSymbolFragment.this.getActivity(), ConvertUtils.appendInt(recordPosition, new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED_SYMBOL_DIALOG")), true);
                return ;
            } else {
                if (shareTarget == ShareTarget.Email) {
                    String imageName = recordPosition == 1 ? "Statistics_morning_classification.png" : "Statistics_total_classification.png";
                    ViewUtils.saveViewScreenshot(AnalysisSymbolFragment.this.getActivity(), mLayoutParent, imageName);
                    PrefsStore.save(AnalysisSymbolFragment.this.getActivity(), ConvertUtils.appendInt(recordPosition, new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED_SYMBOL_DIALOG")), true);
                    return ;
                }
            }
        }
    } ;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analysis_symbol, root, false);
        mLayoutParent = (KeyboardAwareRelativeLayout) view.findViewById(R.id.keyboard_root);
        mLayoutDate = (TextView) view.findViewById(R.id.tv_date);
        mHighCountText = (TextView) view.findViewById(R.id.tv_count_high);
        mMidCountText = (TextView) view.findViewById(R.id.tv_count_mid);
        mLowCountText = (TextView) view.findViewById(R.id.tv_count_low);
        mTotalCountText = (TextView) view.findViewById(R.id.tv_count_total);
        mTitleText = (TextView) view.findViewById(R.id.tv_title);
        chartImage = (ImageView) view.findViewById(R.id.iv_chart);
        mClassificationImage = (ImageView) view.findViewById(R.id.iv_classification);
        mPeriodIcon = (ImageView) view.findViewById(R.id.period_icon);
        mMorningIndicator = (ImageView) view.findViewById(R.id.morning_indicator);
        mShareClassification = (ShareButton2) view.findViewById(R.id.share_button);
        mTitleBack = (ImageButton) view.findViewById(R.id.ib_back);
        mSysAxisUnit = (TextView) view.findViewById(R.id.tv_sys_axis_unit);
        mDiaAxisUnit = (TextView) view.findViewById(R.id.tv_dia_axis_unit);
        mPS1 = (TextView) view.findViewById(R.id.tv_y_tick_1);
        mPS2 = (TextView) view.findViewById(R.id.tv_y_tick_2);
        mPS3 = (TextView) view.findViewById(R.id.tv_y_tick_3);
        mPS4 = (TextView) view.findViewById(R.id.tv_y_tick_4);
        mPS5 = (TextView) view.findViewById(R.id.tv_y_tick_5);
        mPT1 = (TextView) view.findViewById(R.id.tv_x_tick_1);
        mPT2 = (TextView) view.findViewById(R.id.tv_x_tick_2);
        mPT3 = (TextView) view.findViewById(R.id.tv_x_tick_3);
        mPT4 = (TextView) view.findViewById(R.id.tv_x_tick_4);
        trendChart = (BPTrendChartView) view.findViewById(R.id.symbol_chart);
        mTipButton = (ImageButton) view.findViewById(R.id.ib_tip);
        // Loading waits for this listener, so every view above must be bound before the first
        // layout pass.
        mLayoutParent.getViewTreeObserver().addOnGlobalLayoutListener(this.mLayoutListener);
        mLayoutParent.setOnKeyboardStateChangedListener(mKeyboardListener );
        mShareClassification.setOnResultListener(this.shareListener);
        mTitleBack.setOnClickListener(mBackListener);
        mTipButton.setOnClickListener(mTipListener);

        // Without arguments the screen defaults to the morning view. A Bundle without
        // RECORD_POSITION yields 0, the total view.
        Bundle args = getArguments() ;
        int position = 1 ;
        if (args != null ) {
            position = args.getInt("RECORD_POSITION");
        }
        recordPosition = position;
        boolean isMorning = recordPosition == 1 ;
        // The chart's morning mode is set here, before the layout listener filters records by it.
        trendChart.setIsMorning(isMorning);
        return view ;
    }

    /**
     * Calls super and recycles the gauge. gaugeBitmap is null afterwards, so a later layout pass
     * renders a new one.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.gaugeBitmap != null) {
            this.gaugeBitmap.recycle();
            this.gaugeBitmap = null;
        }

    }

    /**
     * Requests portrait while this screen is shown. onStop sets sensor orientation back.
     */
    @Override
    @SuppressLint({"SourceLockedOrientationActivity"})
    public final void onStart() {
        super.onStart();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Undoes the parent state: closes any tip, clears the parent's open-dialog flag, re-enables
     * swiping in the parent's pager, dismisses the share sheet and restores sensor orientation.
     * parentFragment must be assigned before this runs.
     */
    @Override
    public final void onStop() {
        super.onStop();
        showRecordTip(false);

        parentFragment.isSymbolDialogOpen =  false ;
        parentFragment.viewPagerFragment.viewPager.setPagingEnabled(true);

        mShareClassification.dismiss();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * The tip dialog is created once and reused for later calls. Hiding only dismisses a dialog
     * that is currently showing, so a call with false before any show does nothing.
     */
    public final void showRecordTip(boolean visible){
        if(visible){
            if(mRecordTip==null)
                mRecordTip = new RecordSymbolTip() ;

            mRecordTip.show(getParentFragmentManager(), "RecordSymbolTip");

        }else if(mRecordTip!=null&&mRecordTip.getDialog()!=null&&mRecordTip.getDialog().isShowing()){
            mRecordTip.dismiss();
        }
    }

}
