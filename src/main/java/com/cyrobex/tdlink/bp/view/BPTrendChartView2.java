/*
 * Draws a horizontally scrollable blood-pressure chart with systolic, diastolic and pulse trend
 * lines over a day-based time axis, plus a grid, date labels, dashed reference lines and a dot per
 * reading. The constructor calls initState, which loads readings (sample tables in edit mode, the
 * database otherwise), builds the y labels and paints, and adds seven child views. onMeasure gets
 * its minimum width from getSuggestedMinimumWidth, which also sets widthInOnePage. onSizeChanged
 * then derives every scale, maps each reading to chart coordinates in the shared point lists and
 * bundle fields, picks scrollToX and lays out the children. Each child's onDraw reads that shared
 * state and subtracts its own left and top, since the points are kept in the parent's coordinates.
 */
package com.cyrobex.tdlink.bp.view;

import compare.CacheSizeStrategy;
import app.data.MeasureType;
import app.data.MeasurementTables;
import app.data.TrialPeriod;
import app.medical.MedicalRecordStats;
import app.meter.MeterUtil;
import app.reading.ReadingBundle;
import app.reading.ReadingRecord;
import com.cyrobex.tdlink.bp.R;
import app.date.DatabaseHelper;
import app.date.DateUtils;
import app.date.PrefsStore;
import app.date.ViewUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p/>
 * 血压走势图
 */
public class BPTrendChartView2 extends ViewGroup {

    /**
     * Draw String Color
     */
    public final int textColor;
    /**
     * Draw String Size
     */
    public final float textSize;

    /**
     * Grid Color
     */
    public final int gridColor;
    /**
     * A stroke width of 0 or below falls back to a fixed dp width when the paints are built, so
     * these attributes take effect only when positive.
     */
    public final float gridStrokeWidth;
    public final float lightGridStrokeWidth;

    /**
     * Alpha from 0 to 255, applied to the light grid paint that draws the minor horizontal lines.
     */
    public final int lightGridAlpha;
    public final int connectorColor;
    public final int sysColor;
    public final float connectorStrokeWidth;
    /**
     * Not final, unlike sysColor: setDiaTrendColor replaces it and rebuilds diaPaint, and DotView
     * reads it directly for the diastolic dots.
     */
    public int diaColor;
    public final float diaStrokeWidth;
    public int pulseColor;
    public final float pulseStrokeWidth;

    /**
     * Radius of each reading's dots, and also the margin used when testing whether a point lies
     * inside the view.
     */
    public final float pointRadius;

    /**
     * topMargin places the first grid line. bottomMargin plus one and a half text heights stay
     * free below the last grid line for the date labels. labelBottomMargin is the label baseline's
     * distance from the bottom edge.
     */
    public final float topMargin;
    public final float bottomMargin;
    public final float labelBottomMargin;

    /**
     * Draw Element
     */
    public AxisView axisView;
    /**
     * Each child is laid out over only the area it draws: the axis over the whole chart, the
     * divider between the two reference levels, and the trend, connector and dot views over the
     * bounds of their points.
     */
    public DividerView dividerView;
    public TrendView sysView;
    public TrendView diaView;
    public TrendView pulseView;
    public ConnectorView connectorView;
    public DotView dotView;

    /**
     * Built in initState; the text, diastolic and pulse paints are rebuilt by their setters.
     */
    public Paint textPaint;
    public Paint gridPaint;
    public Paint lightGridPaint;
    public Paint connectorPaint;
    public Paint sysPaint;
    public Paint diaPaint;
    public Paint pulsePaint;
    public Paint dotPaint;

    /**
     * Record Data Cache
     */
    public ArrayList<ReadingBundle> records;
    /**
     * Rebuilt in onSizeChanged in the order of records, with one entry per reading that falls
     * inside the view. allPoints holds all three points of each such reading and gives the shared
     * bounds of the connector and dot views.
     */
    public ArrayList<PointF> sysPoints;
    public ArrayList<PointF> diaPoints;
    public ArrayList<PointF> pulsePoints;
    public ArrayList<PointF> allPoints;
    /**
     * Timestamps of the placed readings, used to pick the scroll position when centerDate gives no
     * match.
     */
    public ArrayList<Date> xDates;
    /**
     * Maps each day's Date on the axis to its x in pixels. Keys step back one day at a time from
     * endCalendar, so a lookup matches only a Date equal to the millisecond.
     */
    public HashMap chartDateXAxisMap;

    /**
     * When this exact Date is a key of chartDateXAxisMap, onSizeChanged scrolls so that day sits
     * 3.5 columns from the left of the scrolled page, instead of following the latest reading.
     */
    public Date centerDate;
    /**
     * endCalendar is tomorrow's date after DateUtils.clearTime and marks rightX. startCalendar
     * lies 100 days earlier and bounds the database query. labelCalendar is reset from endCalendar
     * on each axis draw and then stepped back for the labels.
     */
    public Calendar labelCalendar;
    public Calendar startCalendar;
    public Calendar endCalendar;

    /**
     * mmHg levels of the dashed reference lines. dividerView spans from the bottomLineOffset level
     * at its top edge to the topLineOffset level at its bottom edge.
     */
    public int topLineOffset;
    public int bottomLineOffset;
    /**
     * Descending label strings, largest first. Index 0 is the value at gridStartY and sets the
     * vertical scale.
     */
    public String[] yLabels;
    public float yGridInterval;
    /**
     * gridStartY is the y of the largest label's line and bottomY is the y of the zero line.
     */
    public float gridStartY;
    public float bottomY;
    /**
     * Pixels per mmHg, so a value v lies at bottomY - v * yScale.
     */
    public float yScale;

    /**
     * Pixels per pulse unit, chosen so that a pulse equal to the first pulse axis label lands on
     * the grid line of yLabels[length - 3].
     */
    public float pulseScale;
    /**
     * Width of one grid column, which spans intervalDays days. pixelsPerDay and pixelsPerMinute
     * are derived from it.
     */
    public float xGridInterval;
    public float pixelsPerDay;
    public float pixelsPerMinute;
    public float leftX;
    public float rightX;
    public float labelY;
    /**
     * Computed in onSizeChanged and only read through getScrollToX; this view does not scroll
     * itself.
     */
    public float scrollToX = 0;

    public TrialPeriod scaleDay;
    public MedicalRecordStats recordDao;
    /**
     * Screen width less 60 dp and recordViewWidth. getSuggestedMinimumWidth sets it as a side
     * effect, and onSizeChanged uses it to size the grid columns.
     */
    public int widthInOnePage;
    /**
     * When true, initState keeps only readings whose morning flag matches. initState runs from the
     * constructor, where this field still holds its default false.
     */
    public boolean isMorning;
    /**
     * A nonzero value narrows each page and shrinks the text by 2 sp.
     */
    public int recordViewWidth;
    // 判断x轴标注间隔的日期数
    public int intervalDays;
    /**
     * Readings above these caps are drawn at the cap: maxYLabel for systolic and diastolic,
     * maxYValue for pulse.
     */
    public float maxYLabel;
    public float maxYValue;

    /**
     * Reads the styled attributes, each with a default when absent, and recycles the array in
     * finally even if a read throws. Only then does it call initState, which needs the colors and
     * widths read here.
     */
    public BPTrendChartView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        int defaultInt;
        float defaultFloat;
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.BPTrendChartView2, 0, 0);
        try {
            defaultInt = 1895825407;
            textColor = attributes.getColor(R.styleable.BPTrendChartView2_trendTextColor, Color.BLACK);
            defaultFloat = 10;
            textSize = attributes.getDimension(R.styleable.BPTrendChartView2_trendTextSize, defaultFloat);
            gridColor = attributes.getColor(R.styleable.BPTrendChartView2_trendGridColor, defaultInt);
            gridStrokeWidth = attributes.getDimension(R.styleable.BPTrendChartView2_trendGridStrokeWidth, 2.0f);
            lightGridStrokeWidth = attributes.getDimension(R.styleable.BPTrendChartView2_trendLightGridStrokeWidth, 2.0f);
            lightGridAlpha = attributes.getInt(R.styleable.BPTrendChartView2_trendLightGridAlpha, 50);
            connectorColor = attributes.getColor(R.styleable.BPTrendChartView2_trendConnectorColor, Color.WHITE);
            sysColor = attributes.getColor(R.styleable.BPTrendChartView2_trendSysColor, Color.WHITE);
            connectorStrokeWidth = attributes.getDimension(R.styleable.BPTrendChartView2_trendConnectorStrokeWidth, 2.0f);
            diaColor = attributes.getColor(R.styleable.BPTrendChartView2_trendDiaColor, 0xFFC6B999);
            diaStrokeWidth = attributes.getDimension(R.styleable.BPTrendChartView2_trendDiaStrokeWidth, 2.0f);
            pulseColor = attributes.getColor(R.styleable.BPTrendChartView2_trendPulseColor, 0xFF4BE4EF);
            pulseStrokeWidth = attributes.getDimension(R.styleable.BPTrendChartView2_trendPulseStrokeWidth, 2.0f);
            pointRadius = attributes.getDimension(R.styleable.BPTrendChartView2_trendPointRadius, 2.0f);
            attributes.getColor(R.styleable.BPTrendChartView2_trendUnusedColor, Color.BLACK);
            topMargin = attributes.getDimension(R.styleable.BPTrendChartView2_trendTopMargin, 10.0f);
            bottomMargin = attributes.getDimension(R.styleable.BPTrendChartView2_trendBottomMargin, defaultFloat);
            labelBottomMargin = attributes.getDimension(R.styleable.BPTrendChartView2_trendLabelBottomMargin, 4.0f);
        } finally {
            attributes.recycle();
        }

        initState();
    }

    /**
     * Initial Field
     */
    public final void initState() {
        // scaleDay is set to Seven here, so the switch below always yields one day per column.
        // setScaleDay changes the period afterwards.
        sysPoints = new ArrayList<PointF>();
        diaPoints = new ArrayList<PointF>();
        pulsePoints = new ArrayList<PointF>();
        allPoints = new ArrayList<PointF>();
        xDates = new ArrayList<Date>();
        this.scaleDay = TrialPeriod.Seven;

        labelCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        // The end is tomorrow's date after DateUtils.clearTime, and the start lies 100 days before
        // it. Every reading's x is measured back from this end.
        Calendar cal = Calendar.getInstance();
        DateUtils.clearTime(cal);
        endCalendar.setTime(cal.getTime());
        endCalendar.add(Calendar.DAY_OF_MONTH, 1);
        startCalendar = Calendar.getInstance();
        startCalendar.setTime(endCalendar.getTime());
        startCalendar.add(Calendar.DAY_OF_MONTH, -100);

        switch (this.scaleDay) {
            case Seven:
                intervalDays = 1;
                break;
            case Foruteen:
                intervalDays = 2;
                break;
            case Thirdty:
                intervalDays = 5;
                break;
            default:
                intervalDays = 1;
                break;
        }

        // In edit mode the chart shows 60 sample readings from MeasurementTables instead of
        // querying the database.
        if (isInEditMode()) {
            topLineOffset = 90;
            bottomLineOffset = 140;

            this.records = new ArrayList<ReadingBundle>();

            for (int i = 0; i < 60; i++) {
                ReadingRecord record = new ReadingRecord();
                Calendar recordCal = Calendar.getInstance();
                // Each sample is placed dayIndexes[i] days after the date 31 days ago. Its time
                // string is read as two-digit hour, minute and second at character offsets 0, 3
                // and 6.
                recordCal.add(Calendar.DATE, -(31 - MeasurementTables.dayIndexes[i]));
                String moment = MeasurementTables.timeStrings[i];
                recordCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(moment.substring(0, 2)));
                recordCal.set(Calendar.MINUTE, Integer.valueOf(moment.substring(3, 5)));
                recordCal.set(Calendar.SECOND, Integer.valueOf(moment.substring(6, 8)));
                recordCal.set(Calendar.MILLISECOND, 0);
                record.timestamp = recordCal.getTime();
                record.systolic = MeasurementTables.systolicValues[i];
                record.diastolic = MeasurementTables.diastolicValues[i];
                record.pulse = MeasurementTables.pulseValues[i];
                ReadingBundle bundle = new ReadingBundle();
                bundle.reading = record;
                this.records.add(bundle);
            }
        } else {
            this.recordDao = MedicalRecordStats.getInstance(DatabaseHelper.getInstance(getContext()).getWritableDatabase());
            topLineOffset = 90;
            bottomLineOffset = 140;

            // The DEMO_MODE preference is read as text and parsed to a boolean. The query then
            // runs from startCalendar to one day before endCalendar.
            boolean isDemo = Boolean.valueOf(PrefsStore.restore(getContext(), "DEMO_MODE", false).toString());
            Calendar cursor = Calendar.getInstance();
            cursor.setTime(endCalendar.getTime());
            cursor.add(Calendar.DAY_OF_MONTH, -1);
            ArrayList<ReadingRecord> originRecords = this.recordDao.queryRecords(startCalendar.getTime(), cursor.getTime(), isDemo);
            ArrayList<ReadingBundle> list = new ArrayList<ReadingBundle>();
            for (ReadingRecord reading : originRecords) {
                boolean isMorning;
                // -1 means the reading carries no morning flag, so it is derived from its time
                if (reading.ismorning != -1) {
                    isMorning = reading.ismorning == 1;
                } else {
                    isMorning = MeterUtil.isMorningTime(getContext(), reading.timestamp.getTime());
                }
                // This filter applies only when this.isMorning is true; a reading whose own flag
                // differs is then dropped.
                if (this.isMorning && isMorning != this.isMorning) {
                    continue;
                }
                ReadingBundle bundle = new ReadingBundle();
                bundle.reading = reading;
                list.add(bundle);
            }
            this.records = list;

        }
        if (isInEditMode()) {
            // Edit mode takes a copy of the last label set in MeasurementTables instead of scaling
            // the labels to stored readings.
            List<String[]> yScaleGoalSet = MeasurementTables.axisLabelSets;
            this.yLabels = Arrays.copyOf(yScaleGoalSet.get(yScaleGoalSet.size() - 1),
                    yScaleGoalSet.get(yScaleGoalSet.size() - 1).length);
        } else {
            this.yLabels = getYAxisList();
        }

        // Both caps are parsed from the first, largest label, so each label array must hold a
        // number in its first entry.
        this.maxYLabel = Float.parseFloat(yLabels[0]);
        this.maxYValue = Float.parseFloat(MeasurementTables.pulseAxisLabels[0]);

        initTextPaint();

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setColor(gridColor);
        if (gridStrokeWidth > 0) {
            gridPaint.setStrokeWidth(gridStrokeWidth);
        } else {
            gridPaint.setStrokeWidth(ViewUtils.convertDimension(getContext(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));
        }

        lightGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lightGridPaint.setColor(gridColor);
        lightGridPaint.setAlpha(lightGridAlpha);
        if (lightGridStrokeWidth > 0) {
            lightGridPaint.setStrokeWidth(lightGridStrokeWidth);
        } else {
            lightGridPaint.setStrokeWidth(ViewUtils.convertDimension(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
        }

        connectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        connectorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        connectorPaint.setColor(connectorColor);
        if (connectorStrokeWidth > 0) {
            connectorPaint.setStrokeWidth(connectorStrokeWidth);
        } else {
            connectorPaint.setStrokeWidth(ViewUtils.convertDimension(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
        }

        sysPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sysPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        sysPaint.setColor(sysColor);
        // The systolic paint takes its width from connectorStrokeWidth.
        if (connectorStrokeWidth > 0) {
            sysPaint.setStrokeWidth(connectorStrokeWidth);
        } else {
            sysPaint.setStrokeWidth(ViewUtils.convertDimension(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
        }

        initDiaPaint();
        initPulsePaint();

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Children are added in drawing order, so later ones paint over earlier ones: the grid
        // first, then the divider, connectors and trend lines, with the dots on top.
        axisView = new AxisView(getContext());
        addView(axisView);
        dividerView = new DividerView(getContext());
        addView(dividerView);
        connectorView = new ConnectorView(getContext());
        addView(connectorView);
        sysView = new TrendView(getContext(), MeasureType.Sys);
        addView(sysView);
        diaView = new TrendView(getContext(), MeasureType.Dia);
        addView(diaView);
        pulseView = new TrendView(getContext(), MeasureType.Pulse);
        addView(pulseView);
        this.dotView = new DotView(getContext());
        addView(this.dotView);
    }

    /**
     * Built from pulseColor and called again by setPulseTrendColor; the new paint is used the next
     * time the pulse trend view draws.
     */
    public final void initPulsePaint() {
        pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pulsePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pulsePaint.setColor(pulseColor);
        if (pulseStrokeWidth > 0) {
            pulsePaint.setStrokeWidth(pulseStrokeWidth);
        } else {
            pulsePaint.setStrokeWidth(ViewUtils.convertDimension(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    /**
     * Built from diaColor and called again by setDiaTrendColor, with the same width fallback as
     * the other paints.
     */
    public final void initDiaPaint() {
        diaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        diaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        diaPaint.setColor(diaColor);
        if (diaStrokeWidth > 0) {
            diaPaint.setStrokeWidth(diaStrokeWidth);
        } else {
            diaPaint.setStrokeWidth(ViewUtils.convertDimension(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    /**
     * Called from initState and again from setRecordViewWidth. A nonzero recordViewWidth lowers
     * the configured size by 2 sp, and a size of 0 or below falls back to 10 sp.
     */
    public final void initTextPaint() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (textSize > 0) {
            if (0 == recordViewWidth) {
                textPaint.setTextSize(textSize);
            } else {
                float base = ViewUtils.convertDimension(getContext(), 2, TypedValue.COMPLEX_UNIT_SP);
                textPaint.setTextSize(textSize - base);
            }
        } else {
            textPaint.setTextSize(ViewUtils.convertDimension(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));
        }
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The width is at least the suggested minimum plus padding, so the chart spans several
        // pages even inside a narrower parent. The height is the spec size whatever its mode.
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();

        this.setMeasuredDimension(Math.max(this.getSuggestedMinimumWidth() + horizontalPadding, MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public int getSuggestedMinimumWidth() {
        // This also sets widthInOnePage, which onSizeChanged reads. Android measures a view before
        // it lays it out, which keeps that order.
        if (this.isInEditMode()) {
            this.widthInOnePage = 390;
        } else {
            HashMap<String, Integer> screenSize = ViewUtils.getScreenSize(getContext());
            int touchSlop = Math.round(ViewUtils.convertDimension(getContext(), 60, TypedValue.COMPLEX_UNIT_DIP));
            this.widthInOnePage = screenSize.get("SCREEN_WIDTH") - touchSlop - this.recordViewWidth;
        }

        // The width is a multiple of one page chosen by period: in a running app 3.2, 1.6 or 0.8
        // pages for Seven, Foruteen and Thirdty. For example, a 1080 px screen with 60 dp as 180
        // px and recordViewWidth 0 gives a 900 px page and a 2880 px chart for Seven. An unknown
        // period returns 0, leaving the spec width.
        switch (this.scaleDay) {
            case Seven:
                return this.isInEditMode() ? this.widthInOnePage * 4 : (int) (this.widthInOnePage * 3.2f);
            case Foruteen:
                return this.isInEditMode() ? this.widthInOnePage * 2 : (int) (this.widthInOnePage * 1.6f);
            case Thirdty:
                return this.isInEditMode() ? this.widthInOnePage : (int) (this.widthInOnePage * 0.8f);
            default:
                return 0;
        }
    }

    @Override
    public final void onSizeChanged(final int currentWidth, final int currentHeight, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(currentWidth, currentHeight, oldWidth, oldHeight);

        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

        final int viewWidth = currentWidth - horizontalPadding;
        final int viewHeight = currentHeight - verticalPadding;

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so this is the ascent's size less the descent; it is the text height
        // the layout reserves.
        float textHeight = Math.abs(metrics.ascent + metrics.descent);
        // The chart and its parts draw in the chart's own coordinates, whatever its place in the parent
        this.gridStartY = topMargin + textHeight * 0.5f;
        // Example: with height 600, topMargin 10, bottomMargin 10 and text height 20, gridStartY
        // is 20 and bottomY is 560. With labels 180 down to 0, the grid interval is 90 and yScale
        // is 540 / 180 = 3 px per mmHg.
        this.bottomY = this.getHeight() - bottomMargin - textHeight - textHeight * 0.5f;
        //Calculate Y GridInterval
        this.yGridInterval = (bottomY - gridStartY) / (yLabels.length - 1.0f);
        //Calculate Y Scale(1 mmHg / ? pixel)
        this.yScale = Math.abs(gridStartY - bottomY) / Float.parseFloat(yLabels[0]);
        //Calculate Heart rate scale for pulse data
        this.pulseScale = Float.parseFloat(yLabels[yLabels.length - 3]) * yScale / Float.parseFloat(MeasurementTables.pulseAxisLabels[0]);

        // The Thirdty view splits a page into 9 columns and the others into 10. A 900 px page
        // gives 90 px columns for Seven, so 90 px per day and 0.0625 px per minute. Thirdty gives
        // 100 px columns of 5 days each, or 20 px per day.
        float xDividers = scaleDay.equals(TrialPeriod.Thirdty) ? 9 : 10;
        this.xGridInterval = widthInOnePage / xDividers;

        // leftX and rightX sit half a column inside each edge, and rightX is where endCalendar
        // falls.
        this.leftX = xGridInterval * 0.5f;
        this.rightX = this.getWidth() - xGridInterval * 0.5f;
        this.labelY = this.getHeight() - labelBottomMargin;

        getInnerInterval();
        this.pixelsPerDay = xGridInterval / intervalDays;
        // 1440 minutes per day
        this.pixelsPerMinute = this.pixelsPerDay / 1440f;

        // The map is reused across size changes and cleared, so only the days of the current
        // geometry remain.
        if (null == chartDateXAxisMap) {
            chartDateXAxisMap = new HashMap<>();
        } else {
            chartDateXAxisMap.clear();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(endCalendar.getTime());
        float startX = this.rightX;
        float multiply = 0;

        // 构造一个HashMap存储日期和坐标的映射关系，方便查询调用
        while (startX >= leftX) {
            // The loop tests the previous x, so the last key stored is the first whose x falls
            // left of leftX. With rightX 2835 and 90 px per day, the values run 2835, 2745, 2655
            // and so on.
            startX = rightX - multiply * pixelsPerDay;
            chartDateXAxisMap.put(cal.getTime(), startX);
            cal.add(Calendar.DATE, -1);
            multiply++;
        }

        // The lists are cleared and rebuilt on each size change, so they always match the current
        // scales.
        sysPoints.clear();
        diaPoints.clear();
        pulsePoints.clear();
        allPoints.clear();
        xDates.clear();

        for (final ReadingBundle reading : records) {
            final long time = reading.reading.timestamp.getTime();
            // This counts the absolute whole minutes between the reading and endCalendar, and the
            // compareTo switch restores the side. A reading at noon today lies 720 minutes before
            // the end, so x = rightX - 45 at 0.0625 px per minute.
            final long minutes = Math.abs(endCalendar.getTimeInMillis() - time) / 60000l;

            // A value at or above its cap is replaced by the cap, so a systolic or diastolic value
            // that high sits on the top grid line.
            double sysValue = reading.reading.systolic < maxYLabel ? reading.reading.systolic : maxYLabel;
            double diaValue = reading.reading.diastolic < maxYLabel ? reading.reading.diastolic : maxYLabel;
            double pulseValue = reading.reading.pulse < maxYValue ? reading.reading.pulse : maxYValue;


            float x = 0f;
            // Date.compareTo returns -1, 0 or 1 here, so a reading after the end lies right of
            // rightX and every other reading lies left of it.
            switch (reading.reading.timestamp.compareTo(endCalendar.getTime())) {

                case 0:
                    x = rightX;
                    break;
                case 1:
                    x = rightX + pixelsPerMinute * minutes;
                    break;
                case -1:
                default:
                    x = rightX - pixelsPerMinute * minutes;
            }
            // Higher values give smaller y because screen y grows downward. With bottomY 560 and
            // yScale 3, 120 mmHg lands at y 200.
            float sysY = bottomY - ((float) sysValue) * yScale;
            float diaY = bottomY - ((float) diaValue) * yScale;
            float pulseY = bottomY - ((float) pulseValue) * pulseScale;

            // Points off the view by more than a dot radius get no trend point. Only x and the
            // systolic y are tested. A NaN x marks the reading unplaced, so no dot or connector
            // is drawn for it.
            if (!((x >= pointRadius)
                    && (x <= this.getWidth() - pointRadius)
                    && (sysY >= pointRadius)
                    && (sysY <= this.getHeight() - pointRadius))) {
                reading.minX = Float.NaN;
                continue;
            }

            sysPoints.add(new PointF(x, sysY));
            diaPoints.add(new PointF(x, diaY));
            pulsePoints.add(new PointF(x, pulseY));
            allPoints.add(new PointF(x, sysY));
            allPoints.add(new PointF(x, diaY));
            allPoints.add(new PointF(x, pulseY));
            // The bundle keeps the reading's placed points for the connector and dot views: minX
            // and maxY hold the systolic point, minY and width the diastolic point, and maxX and
            // height the pulse point, all in chart coordinates.
            reading.minX = x;
            reading.maxY = sysY;
            reading.minY = x;
            reading.width = diaY;
            reading.maxX = x;
            reading.height = pulseY;
            xDates.add(reading.reading.timestamp);
        }

        Float centerX;
        // A matching centerDate puts that day 3.5 columns right of scrollToX. A day at x 1800 with
        // 90 px columns gives scrollToX 1800 - 315 = 1485.
        if (null != centerDate && null != (centerX = (Float) chartDateXAxisMap.get(centerDate))) {
            this.scrollToX = centerX - Math.round(xGridInterval * 3.5f);
        } else {
            // Otherwise the target is the day after the timestamp that sorts last under
            // CacheSizeStrategy(1), cleared with DateUtils.clearTime to match a map key. That day
            // is placed 5.8 columns right of scrollToX, which is 522 px with 90 px columns.
            Collections.sort(xDates, new CacheSizeStrategy(1));

            if (xDates.size() > 0) {
                Calendar gregorianCalendar = Calendar.getInstance();

                gregorianCalendar.setTime(xDates.get(xDates.size() - 1));
                gregorianCalendar.add(Calendar.DAY_OF_MONTH, 1);

                Date nextDay = gregorianCalendar.getTime();

                Calendar tempCal = Calendar.getInstance();
                tempCal.setTime(nextDay);
                DateUtils.clearTime(tempCal);
                nextDay = tempCal.getTime();

                centerX = (Float) chartDateXAxisMap.get(nextDay);

                if (null != centerX) {
                    this.scrollToX = centerX - Math.round(xGridInterval * 5.8);
                } else {
                    // If that day is not in the map, or no reading was placed, scrollToX is the
                    // full chart width.
                    scrollToX = this.getWidth();
                }
            } else {
                scrollToX = this.getWidth();
            }
        }

        // dividerRect spans from the bottomLineOffset level to the topLineOffset level. With
        // bottomY 560 and yScale 3, that is y 140 to 290.
        RectF axisRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF dividerRect = new RectF(0, this.bottomY - this.bottomLineOffset * yScale, viewWidth, this.bottomY - this.topLineOffset * yScale);
        RectF sysRect = boundsOf(viewWidth, viewHeight, sysPoints);
        RectF diaRect = boundsOf(viewWidth, viewHeight, diaPoints);
        RectF pulseRect = boundsOf(viewWidth, viewHeight, pulsePoints);
        RectF allTrendRect = boundsOf(viewWidth, viewHeight, allPoints);

        // onLayout is empty, so these calls are the only place the children get positions, and
        // they move only when the chart's size changes.
        axisView.layout((int) axisRect.left, (int) axisRect.top, (int) axisRect.right, (int) axisRect.bottom);
        dividerView.layout((int) dividerRect.left, (int) dividerRect.top, (int) dividerRect.right, (int) dividerRect.bottom);
        connectorView.layout((int) allTrendRect.left, (int) allTrendRect.top, (int) allTrendRect.right, (int) allTrendRect.bottom);
        sysView.layout((int) sysRect.left, (int) sysRect.top, (int) sysRect.right, (int) sysRect.bottom);
        diaView.layout((int) diaRect.left, (int) diaRect.top, (int) diaRect.right, (int) diaRect.bottom);
        pulseView.layout((int) pulseRect.left, (int) pulseRect.top, (int) pulseRect.right, (int) pulseRect.bottom);
        dotView.layout((int) allTrendRect.left, (int) allTrendRect.top, (int) allTrendRect.right, (int) allTrendRect.bottom);
    }

    /**
     * Builds seven descending labels from a top value down to 0. The top is the largest stored
     * systolic plus 20, raised to the next multiple of 20, capped at 300 and lifted above the
     * SYS_TARGET_HIGH preference, which defaults to 130. With no readings, the top is 300.
     */
    private String[] getYAxisList() {
        boolean isDemo = Boolean.valueOf(PrefsStore.restore(getContext(),
                "DEMO_MODE", false).toString());
        // Null bounds query every reading, and the loop keeps the first reading with the highest
        // systolic.
        ArrayList<ReadingRecord> originRecords = recordDao.queryRecords(null, null, isDemo);

        ReadingRecord max = null;

        if (originRecords.size() > 0) {
            max = originRecords.get(0);

            for (int i = 1; i < originRecords.size(); i++) {
                ReadingRecord rec = originRecords.get(i);
                if (max.systolic < rec.systolic) {
                    max = rec;
                }
            }
        }

        String goal[];

        int scale = 6;

        int initial = 300;

        if (null != max) {
            initial = (int) max.systolic + 20;
            // This adds 20 minus the remainder mod 20, so a value already on a multiple of 20
            // still rises by 20. A maximum of 148 gives 168 and then 180; a maximum of 140 gives
            // 160 and then 180.
            initial = 20 - initial % 20 + initial;

            int goalStart = (int) PrefsStore.restore(getContext(),
                    "SYS_TARGET_HIGH", 130);

            if (initial >= 300) {
                initial = 300;
            } else if (initial <= goalStart) {
                initial = 20 - goalStart % 20 + goalStart;
            }
        }

        goal = new String[scale + 1];

        // Each label is round(step * (6 - i)). A top of 180 gives a step of 30 and the labels 180,
        // 150, 120, 90, 60, 30, 0; a top of 300 gives 300 down to 0 in steps of 50.
        float labelStep = initial / (float) scale;

        for (int i = 0; i < goal.length; i++) {
            goal[i] = String.valueOf(Math.round(labelStep * (scale - i)));
        }

        return goal;
    }

    private int getInnerInterval() {

        int innerInterval = 0;

        switch (this.scaleDay) {
            case Seven:
                innerInterval = 4;
                break;
            case Foruteen:
                innerInterval = 8;
                break;
            case Thirdty:
                innerInterval = 16;
                break;
            default:
                break;
        }

        return innerInterval;
    }

    /**
     * Return RectF Of Points
     */
    public static RectF boundsOf(float dw, float dh, ArrayList<PointF> list) {
        RectF bounds;

        // Sorting a copy leaves the caller's point order unchanged, and drawTrend relies on that
        // order. The code takes the first and last x after sorting with CacheSizeStrategy(2) as
        // xMin and xMax, and likewise y after sorting with (3).
        ArrayList<PointF> clone = new ArrayList<PointF>(list);

        if (clone.size() > 0) {
            Collections.sort(clone, new CacheSizeStrategy(2));
            float xMin = clone.get(0).x;
            float xMax = clone.get(clone.size() - 1).x;

            Collections.sort(clone, new CacheSizeStrategy(3));
            float yMin = clone.get(0).y;
            float yMax = clone.get(clone.size() - 1).y;

            float width = xMax - xMin;
            float height = yMax - yMin;
            final int NEGATIVE_GAP = 10;
            float startX = xMin - NEGATIVE_GAP;
            float stopX = xMax + NEGATIVE_GAP;
            float startY = yMin - NEGATIVE_GAP;
            float stopY = yMax + NEGATIVE_GAP;
            // An axis whose spread is smaller than the view uses the full 0 to dw or 0 to dh
            // range; only a wider spread gets the 10 px pad on both sides. Points from x 100 to
            // 2700 in a 2880 px view give 0 to 2880, and an empty list gives the whole view.
            startX = (width < dw) ? 0 : startX;
            stopX = (width < dw) ? dw : stopX;
            startY = (height < dh) ? 0 : startY;
            stopY = (height < dh) ? dh : stopY;
            bounds = new RectF(startX, startY, stopX, stopY);
        } else {
            bounds = new RectF(0, 0, dw, dh);
        }

        return bounds;
    }

    /**
     * Left empty because the children are positioned in onSizeChanged.
     */
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * ViewGroup TrendView
     *
     */
    public final class TrendView extends View {
        /**
         * Selects which point list and which paint this view draws with.
         */
        public final MeasureType type;

        public TrendView(Context context, MeasureType type) {
            super(context);

            this.type = type;
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The points are in chart coordinates, so subtracting this view's left and top moves
            // them into this child's canvas.
            int offsetX = this.getLeft();
            int offsetY = this.getTop();
            switch (this.type) {
                case Sys:
                    drawTrend(BPTrendChartView2.this, canvas, offsetX, offsetY, sysPoints, type);
                    break;
                case Dia:
                    drawTrend(BPTrendChartView2.this, canvas, offsetX, offsetY, diaPoints, type);
                    break;
                case Pulse:
                    drawTrend(BPTrendChartView2.this, canvas, offsetX, offsetY, pulsePoints, type);
                    break;
            }
        }
    }

    /**
     * ViewGroup AxisView
     */
    public final class AxisView extends View {

        public AxisView(Context context) {

            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // draw Y Grids
            for (int i = 0, count = yLabels.length; i < count; i++) {
                // Major lines lie yGridInterval apart from gridStartY, one per label. Between each
                // pair, the inner loop adds 4 light lines at fifths of the gap, every 18 px with a
                // 90 px interval.
                float startY = gridStartY + i * yGridInterval;
                canvas.drawLine(this.getLeft(), startY, this.getRight(), startY, gridPaint);

                if (i < (yLabels.length - 1)) {
                    float yVal = ((i + 1) * yGridInterval + gridStartY - startY) / 5.0f;
                    for (int j = 1, max = 5 - 1; j <= max; j++) {
                        float innerStartY = j * yVal + startY;
                        canvas.drawLine(this.getLeft(), innerStartY, this.getRight(), innerStartY, lightGridPaint);
                    }
                }
            }

            getInnerInterval();

            float startX = 0;
            int row = 0;
            // Vertical grid lines run rightward from leftX, one per column, from gridStartY down
            // to bottomY.
            while (startX <= rightX) {
                startX = leftX + row * xGridInterval;
                canvas.drawLine(startX, gridStartY, startX, bottomY, gridPaint);
                row++;
            }

            // Labels run leftward from rightX starting at endCalendar's date, one per column, each
            // intervalDays earlier than the last: one day for Seven, two for Foruteen and five for
            // Thirdty.
            labelCalendar.setTime(endCalendar.getTime());
            float labelX = rightX;
            int label = 0;
            while (labelX >= leftX) {
                labelX = rightX - label * xGridInterval;
                String datePattern;
                // Edit mode draws a fixed placeholder instead of formatting dates.
                if (!isInEditMode()) {
                    datePattern = getDateFormat(getContext(), labelCalendar.getTime());
                } else {
                    datePattern = "01/01";
                }
                canvas.drawText(datePattern, labelX, labelY, textPaint);

                labelCalendar.add(Calendar.DAY_OF_MONTH, -intervalDays);
                label++;
            }
        }
    }

    /**
     * Formats the date as a short day/month label ordered like the locale's date format,
     * adding the year on January 1st.
     */
    private String getDateFormat(Context context, Date date) {
        SimpleDateFormat dfmt = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
        StringBuffer sb = new StringBuffer();

        // Formatting with each FieldPosition records where that field begins in the locale's
        // default date format. The buffer is emptied between runs, so each index counts from 0.
        FieldPosition d = new FieldPosition(java.text.DateFormat.DATE_FIELD);
        FieldPosition M = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
        FieldPosition y = new FieldPosition(java.text.DateFormat.YEAR_FIELD);

        dfmt.format(date, sb, d);
        sb.delete(0, sb.length());
        dfmt.format(date, sb, M);
        sb.delete(0, sb.length());
        dfmt.format(date, sb, y);

        // A day field that begins before the month field gives day-first labels, otherwise
        // month-first. For example, 5 March shows as 05/03 or 03/05, and January 1st also gains a
        // two-digit year.
        int dOrder = d.getBeginIndex();
        int MOrder = M.getBeginIndex();
        String pattern;

        // d在M之前
        if (MOrder > dOrder) {
            if (date.getMonth() == 0 && date.getDate() == 1) {
                pattern = "dd/MM/yy";
            } else {
                pattern = "dd/MM";
            }
        } else { // M在d之前
            if (date.getMonth() == 0 && date.getDate() == 1) {
                pattern = "yy/MM/dd";
            } else {
                pattern = "MM/dd";
            }
        }
        dfmt.applyPattern(pattern);
        return dfmt.format(date);
    }

    /**
     * ViewGroup ConnectorView
     */
    public final class ConnectorView extends View {

        public ConnectorView(Context context) {

            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Each line runs from a reading's systolic point to its diastolic point at the same x.
            // Readings whose minX is NaN were left unplaced by onSizeChanged and are skipped.
            int offsetX = this.getLeft();
            int offsetY = this.getTop();

            for (ReadingBundle bundle : records) {
                if (Float.isNaN(bundle.minX)) {
                    continue;
                }

                canvas.drawLine(bundle.minX - offsetX, bundle.maxY - offsetY, bundle.minY - offsetX, bundle.width - offsetY, connectorPaint);
            }
        }
    }

    /**
     * ViewGroup DividerView
     */
    public final class DividerView extends View {

        public DividerView(Context context) {

            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Line on 140mmHg
            Paint dashPaint = new Paint(sysPaint);
            // The copy keeps the systolic paint's color and width, with 5 px dashes and gaps. The
            // top edge sits at the bottomLineOffset level, and the bottom edge, drawn in the
            // diastolic color, at the topLineOffset level.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            // Top Line
            canvas.drawLine(0, 0, this.getWidth(), 0, dashPaint);
            // Bottom Line
            dashPaint.setColor(diaPaint.getColor());
            canvas.drawLine(0, this.getHeight(), this.getWidth(), this.getHeight(), dashPaint);
        }
    }

    /**
     * ViewGroup DotView
     */
    public final class DotView extends View {

        public DotView(Context context) {

            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The stored points are in chart coordinates, so this view's left and top are
            // subtracted before drawing.
            int offsetX = this.getLeft();
            int offsetY = this.getTop();

            for (ReadingBundle bundle : records) {
                if (Float.isNaN(bundle.minX)) {
                    continue;
                }
                float sysX = bundle.minX - offsetX;
                float sysY = bundle.maxY - offsetY;
                float diaX = bundle.minY - offsetX;
                float diaY = bundle.width - offsetY;
                float pulseX = bundle.maxX - offsetX;
                float pulseY = bundle.height - offsetY;
                // Each reading gets three dots drawn in systolic, diastolic, pulse order with the
                // current colors, so the pulse dot covers the others where they overlap.
                dotPaint.setColor(sysColor);
                canvas.drawCircle(sysX, sysY, pointRadius, dotPaint);

                dotPaint.setColor(diaColor);
                canvas.drawCircle(diaX, diaY, pointRadius, dotPaint);

                dotPaint.setColor(pulseColor);
                canvas.drawCircle(pulseX, pulseY, pointRadius, dotPaint);

            }
        }
    }

    /**
     * Draw Trend Line For type
     */
    public static void drawTrend(BPTrendChartView2 context, Canvas canvas, int offsetX, int offsetY, ArrayList<PointF> list, MeasureType type) {
        // Joins consecutive points in list order with one segment each, so n points give n - 1
        // segments and fewer than 2 points draw nothing. The list order is the order of records as
        // built in onSizeChanged.
        int count = list.size();
        // total is count - 2, the last index that still has a following point.
        int total = count - 1 - 1;
        for (int index = 0; index < count; index++) {

            PointF start = list.get(index);

            if ((count >= 2) && (index <= total)) {
                float x = start.x - offsetX;
                float y = start.y - offsetY;
                PointF stop = list.get(index + 1);
                float toX = stop.x - offsetX;
                float toY = stop.y - offsetY;
                switch (type) {
                    case Sys:
                        canvas.drawLine(x, y, toX, toY, context.sysPaint);
                        break;
                    case Dia:
                        canvas.drawLine(x, y, toX, toY, context.diaPaint);
                        break;
                    case Pulse:
                        canvas.drawLine(x, y, toX, toY, context.pulsePaint);
                        break;
                }
            }
        }
    }

    /**
     * Takes effect at the next onSizeChanged, where scrollToX is computed.
     */
    public void setCenterDate(Date centerDate) {
        this.centerDate = centerDate;
    }

    /**
     * Also narrows widthInOnePage at the next measure, besides shrinking the text now.
     */
    public void setRecordViewWidth(int recordViewWidth) {
        this.recordViewWidth = recordViewWidth;
        initTextPaint();
    }

    public int getWidthInOnePage() {
        return widthInOnePage;
    }

    /**
     * Updates intervalDays for the period. Grid columns, scales and the minimum width are
     * recomputed only when the chart is next measured and resized.
     */
    public void setScaleDay(TrialPeriod scaleDay) {
        this.scaleDay = scaleDay;
        switch (this.scaleDay) {
            case Seven:
                intervalDays = 1;
                break;
            case Foruteen:
                intervalDays = 2;
                break;
            case Thirdty:
                intervalDays = 5;
                break;
            default:
                intervalDays = 1;
                break;
        }
    }

    public TrialPeriod getScaleDay() {
        return scaleDay;
    }

    public float getScrollToX() {
        return scrollToX;
    }

    public float getXGridInterval() {
        return xGridInterval;
    }

    public String[] getYLabels() {
        return yLabels;
    }

    public int getIntervalDays() {
        return intervalDays;
    }

    /**
     * The map is a raw HashMap of Date keys to Float values, returned through an unchecked
     * conversion. It stays null until the first onSizeChanged.
     */
    public Map<Date, Float> getChartDateXAxisMap() {
        return this.chartDateXAxisMap;
    }

    /**
     * Read only by initState, which runs from the constructor.
     */
    public void setIsMorning(boolean isMorning) {
        this.isMorning = isMorning;
    }

    /**
     * Rebuilds diaPaint for the trend line; DotView reads diaColor directly for its dots.
     */
    public void setDiaTrendColor(int color) {
        this.diaColor = color;
        initDiaPaint();
    }

    public void setPulseTrendColor(int color) {
        this.pulseColor = color;
        initPulsePaint();
    }

    /**
     * Returns the live list that onSizeChanged and the child views read, not a copy.
     */
    public List<ReadingBundle> getRecords() {
        return this.records;
    }
}
