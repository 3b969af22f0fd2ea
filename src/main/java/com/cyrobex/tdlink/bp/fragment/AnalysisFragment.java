/*
 * Shows a blood pressure summary page for one pager position: averages, low, in-range and high
 * counts, a gauge bitmap and a marker on the classification table, over a 7, 14 or 30 day period
 * ending today. onCreateView binds views and listeners and registers a global layout listener.
 * Once the chart image has a height, that listener restores the stored period and runs
 * updateDateLabels, updateStatistics and updateMarkerPosition in that order, because the first
 * fills bpStatistics and the other two read it. The scale button and the title both cycle the
 * period, save it for the position and rerun the same three steps. Preferences keyed by the
 * position carry the period and the share and symbol flags between this page, onStop and the next
 * layout. While isSymbolDialogOpen is true, the scale, share, help and symbol listeners do
 * nothing.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.data.MeasurementTables;
import app.data.PressureUnit;
import app.data.ShareTarget;
import app.data.TrialPeriod;

import app.date.DateUtils;
import app.date.GaugeBitmapRenderer;
import app.date.PrefsStore;
import app.date.ViewUtils;

import app.demo.ConvertUtils;

import app.meter.MeterUtil;

import meter.MeterUtils;

import app.reading.ReadingSummary;

import app.widget.SliceData;

import app.bluetooth.BluetoothConnection;

import app.ui.ShowPanelTask;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.bp.MonitorMeterConnectionService;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.bp.widget.actionsheet.ShareButton2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The static update methods take the fragment as a parameter and are called from both the layout
 * listener and scaleClickListener.
 */
public class AnalysisFragment extends AnalysisFragmentBase {
   public TextView titleText;
   public TextView dateRangeText;
   public TextView systolicAverageText;
   public TextView systolicUnitText;
   public TextView diastolicAverageText;
   public TextView diastolicUnitText;
   public TextView pulseAverageText;
   public TextView highCountText;
   public TextView midCountText;
   public TextView lowCountText;
   public TextView totalCountText;
   public ImageView chartImage;
   public ImageView modeIcon;
   public ImageView morningIndicator;
   public ImageView symbolButton;
   public RelativeLayout markerLayout;
   public ImageButton scaleButton;
   public ImageButton helpButton;
   public ShareButton2 shareButton;
   /**
    * Page count from the RECORD_TOTAL_COUNT argument, or 1 without arguments. updateStatistics
    * sets it and the layout listener compares it with recordPosition to find the last page.
    */
   public int recordTotalCount;
   /**
    * Page index from RECORD_POSITION. Position 1 selects the morning statistics, icons and empty
    * gauge, and any other value selects the total ones. The index is also appended to the
    * preference keys.
    */
   public int recordPosition;
   public ScrollView scrollView;
   public KeyboardAwareRelativeLayout keyboardLayout;
   public LinearLayout swipeTipLayout;
   /**
    * Filled by updateDateLabels. A null value or a zero count makes the other two update methods
    * show the empty state.
    */
   public ReadingSummary bpStatistics;
   public PressureUnit pressureUnit;
   public AnalysisViewPagerFragment viewPagerFragment;
   public boolean isLandscape;
   /**
    * Set when the symbol screen opens; while it is true the scale, help, share and symbol
    * listeners return without acting.
    */
   public boolean isSymbolDialogOpen;
   /**
    * Width of the chart image taken at the first layout that has a height; the gauge bitmap is
    * rendered at this width.
    */
   public int chartWidth;
   /**
    * Gauge bitmap owned by this fragment; it is recycled when replaced and again in onDestroy.
    */
   public Bitmap chartBitmap;
   // Sets up the page once the chart image has been laid out and has a size.
   public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public final void onGlobalLayout() {
         AnalysisFragment fragment = AnalysisFragment.this;
         if(fragment.chartImage != null && fragment.chartImage.getHeight() > 0) {
            // The listener is removed before anything else, so the setup runs only once even
            // though global layout fires on every layout pass. An early return for a detached
            // fragment therefore leaves the page unfilled.
            fragment.keyboardLayout.getViewTreeObserver().removeGlobalOnLayoutListener(fragment.layoutListener);
            if(fragment.getActivity() == null) {
               return;
            }

            fragment.chartWidth = fragment.chartImage.getWidth();
            Bundle arguments = fragment.getArguments();
            // Without arguments the page acts as position 1.
            fragment.recordPosition = arguments != null?arguments.getInt("RECORD_POSITION"):1;
            // A missing key gives 7. A stored value other than 7, 14 or 30 matches no case, so
            // scaleDays keeps the Thirdty default set in onCreate.
            int scaleDay = Integer.valueOf(PrefsStore.restore(fragment.getActivity(), ConvertUtils.appendInt(fragment.recordPosition, new StringBuilder("ANALYSIS_RECORD_SCALEDAY")), Integer.valueOf(7)).toString());
            switch(scaleDay) {
            case 7:
               fragment.scaleDays = TrialPeriod.Seven;
               break;
            case 14:
               fragment.scaleDays = TrialPeriod.Foruteen;
               break;
            case 30:
               fragment.scaleDays = TrialPeriod.Thirdty;
            }

            // The share listener sets this flag. onStop keeps the stored period while the flag is set,
            // and it is cleared here once the page is rebuilt.
            if(ConvertUtils.getDemoFlag(fragment.getActivity(), ConvertUtils.appendInt(fragment.recordPosition, new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED")), Boolean.FALSE)) {
               PrefsStore.save(fragment.getActivity(), "ANALYSIS_SHARE_BTN_CLICKED" + String.valueOf(fragment.recordPosition), Boolean.FALSE);
            }

            // Order matters here. updateDateLabels fills bpStatistics, which updateStatistics
            // reads; updateStatistics also sets recordTotalCount, which the swipe-tip check below
            // compares. chartWidth is set above, before the bitmap is rendered.
            AnalysisFragment.updateDateLabels(fragment);
            AnalysisFragment.updateStatistics(fragment);
            AnalysisFragment.updateMarkerPosition(fragment);
            // TDLinkActivity.isFirstDrawer is static and is cleared here, so the swipe tip shows
            // once per process and only on the last page. ShowPanelTask is posted 2000 ms later on
            // this thread's looper.
            if(TDLinkActivity.isFirstDrawer && fragment.recordTotalCount == fragment.recordPosition) {
               TDLinkActivity.isFirstDrawer = false;
               fragment.swipeTipLayout = (LinearLayout)fragment.getView().findViewById(R.id.swipe_tip_layout);
               fragment.swipeTipLayout.setTag("SwipeTip" + fragment.recordPosition);
               Handler newSwipeLayoutHandler = new Handler();
               newSwipeLayoutHandler.postDelayed(new ShowPanelTask(fragment), 2000L);
            }

            // The symbol-dialog flag is cleared before the click listener is called directly, so
            // the symbol screen reopens once for each time the flag is set. The listener still
            // does nothing if isSymbolDialogOpen is already true.
            if(Boolean.valueOf(PrefsStore.restore(fragment.getActivity(), "ANALYSIS_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(fragment.recordPosition), Boolean.FALSE).toString())) {
               PrefsStore.save(fragment.getActivity(), "ANALYSIS_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(fragment.recordPosition), Boolean.FALSE);
               fragment.symbolButtonClick.onClick(fragment.symbolButton);
            }

            // Starts the automatic meter connection once, if the connection service is ready for it.
            TDLinkActivity activity = (TDLinkActivity)fragment.getActivity();
            // If connectionService is null, no connection is attempted.
            MonitorMeterConnectionService service = activity.connectionService;
            if(service != null) {
               BluetoothConnection connection = service.meterConnection;
               if(connection != null && connection.isConnectedState() && !TDLinkActivity.autoConnectDone && !TDLinkActivity.manualConnectActive && TDLinkActivity.autoConnectEnabled) {
                  // The attempt is marked done before meterConnected is checked, so a pass where
                  // the meter is not connected still uses up the single attempt.
                  TDLinkActivity.autoConnectDone = true;
                  if(MonitorMeterConnectionService.meterConnected) {
                     // With BLE mode active the meter screen opens; otherwise a session starts
                     // with the address held by the current meter connection.
                     if(MonitorMeterConnectionService.bleModeActive) {
                        activity.openMeterScreen();
                     } else {
                        activity.startMeterSession(activity.connectionService.meterConnection.connectedAddress);
                     }
                  }
               }
            }
         }
      }
   };
   /**
    * The keyboard, no-op click and touch listeners are single instances, registered in
    * onCreateView.
    */
   public final AnalysisFragment.KeyboardStateListener keyboardStateListener = new AnalysisFragment.KeyboardStateListener();
   public final AnalysisFragment.NoOpClickListener noOpClickListener = new AnalysisFragment.NoOpClickListener();
   /**
    * Opens AnalysisSymbolFragment in the activity's main container and passes it the position, the
    * period in days and this fragment as parentFragment. addToBackStack lets Back return to this
    * page.
    */
   public final View.OnClickListener symbolButtonClick = new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
         if(!AnalysisFragment.this.isSymbolDialogOpen) {
            // Pager swiping is turned off before the transaction and stays off while the symbol
            // screen is shown.
            AnalysisFragment.this.viewPagerFragment.viewPager.setPagingEnabled(false);
            AnalysisFragment.this.isSymbolDialogOpen = true;
            int recordPosition = AnalysisFragment.this.recordPosition;
            int scaleDay = AnalysisFragment.this.scaleDays.days;
            AnalysisSymbolFragment fragment = new AnalysisSymbolFragment();
            Bundle args = new Bundle();
            args.putInt("RECORD_POSITION", recordPosition);
            args.putInt("ANALYSIS_SCALE_DAY", scaleDay);
            fragment.parentFragment = AnalysisFragment.this;
            fragment.setArguments(args);
            FragmentManager fm = AnalysisFragment.this.getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.main_container, fragment, "FRAGMENT_ANALYSIS_SYMBOL");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(null);
            ft.commit();
         }

      }
   };
   public final AnalysisFragment.ConsumeTouchListener touchListener = new AnalysisFragment.ConsumeTouchListener();
   /**
    * Share targets other than Facebook and Email leave everything unchanged. The Facebook branch
    * only sets the flag and saves no image.
    */
   public final ShareButton2.ShareResultCallback shareListener = new ShareButton2.ShareResultCallback() {
      @Override
      public final void onResult(ShareTarget target) {
         // For Email, the page is saved as an image named by position: position 1 gives
         // "Statistics_morning.png" and any other gives "Statistics_total.png". Both targets set
         // the flag that keeps the period across onStop.
         if(!AnalysisFragment.this.isSymbolDialogOpen) {
            String imageName;
            if(target == ShareTarget.Facebook) {
               PrefsStore.save(AnalysisFragment.this.getActivity(), ConvertUtils.appendInt(AnalysisFragment.this.recordPosition, new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED")), Boolean.TRUE);
            } else if(target == ShareTarget.Email) {
               imageName = "Statistics_morning.png";
               if(AnalysisFragment.this.recordPosition != 1) {
                  imageName = "Statistics_total.png";
               }

               // The screenshot is taken of keyboardLayout, the root view of this page.
               ViewUtils.saveViewScreenshot(AnalysisFragment.this.getContext(), AnalysisFragment.this.keyboardLayout, imageName);
               PrefsStore.save(AnalysisFragment.this.getContext(), ConvertUtils.appendInt(AnalysisFragment.this.recordPosition, new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED")), Boolean.TRUE);
            }
         }

      }
   };
   /**
    * Shows the analysis help layout as a dialog in the child fragment manager. onStop and
    * onConfigurationChanged dismiss it by its tag, FRAGMENT_HELP_DIALOG; its dismiss callback does
    * nothing.
    */
   public final View.OnClickListener helpClickListener = new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
         if(!AnalysisFragment.this.isSymbolDialogOpen) {
            HelpDialogFragment.OnHelpDismissListener dismissListener = new HelpDialogFragment.OnHelpDismissListener() {
               @Override
               public final void onDismiss() {
               }
            };
            HelpDialogFragment helpDialog = new HelpDialogFragment();
            Bundle data = new Bundle();
            data.putInt("HELP_LAYOUT_RES_ID", R.layout.help_analysis);
            helpDialog.setArguments(data);
            helpDialog.listener = dismissListener;
            helpDialog.show(AnalysisFragment.this.getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
         }

      }
   };
   // Cycles the analysed period: 7 -> 14 -> 30 -> 7 days.
   public final View.OnClickListener scaleClickListener = new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
         if(!AnalysisFragment.this.isSymbolDialogOpen) {
            // A day count other than 30, 14 or 7 matches no case and keeps the period, but the
            // period is still saved and the page refreshed.
            switch(AnalysisFragment.this.scaleDays.days) {
            case 30:
               AnalysisFragment.this.scaleDays = TrialPeriod.Seven;
               break;
            case 14:
               AnalysisFragment.this.scaleDays = TrialPeriod.Thirdty;
               break;
            case 7:
               AnalysisFragment.this.scaleDays = TrialPeriod.Foruteen;
            }

            // The new period is saved under the position's key before the refresh. The three
            // update steps then run in the same order as at first layout.
            PrefsStore.save(AnalysisFragment.this.getActivity(), ConvertUtils.appendInt(AnalysisFragment.this.recordPosition, new StringBuilder("ANALYSIS_RECORD_SCALEDAY")), Integer.valueOf(AnalysisFragment.this.scaleDays.days));
            AnalysisFragment.updateDateLabels(AnalysisFragment.this);
            AnalysisFragment.updateStatistics(AnalysisFragment.this);
            AnalysisFragment.updateMarkerPosition(AnalysisFragment.this);
         }

      }
   };

   public AnalysisFragment() {
   }

   /**
    * Sets the range ending today, with the start days - 1 earlier so both ends count. For 7 days,
    * if today is day N the start is day N - 6.
    */
   public static void updateDateLabels(AnalysisFragment fragment) {
      Calendar endCal = Calendar.getInstance();
      DateUtils.clearTime(endCal);
      Date endDate = endCal.getTime();
      Calendar startCal = Calendar.getInstance();
      startCal.setTime(endDate);
      String scaleText = fragment.getString(R.string.period_7_days);
      // The switch uses the ordinal, so the case numbers follow the declaration order of
      // TrialPeriod. An ordinal outside 0 to 2 leaves the start equal to the end and keeps the
      // 7-day label.
      switch(fragment.scaleDays.ordinal()) {
      case 0:
         startCal.add(Calendar.DATE, -6);
         break;
      case 1:
         startCal.add(Calendar.DATE, -13);
         scaleText = fragment.getString(R.string.period_14_days);
         break;
      case 2:
         startCal.add(Calendar.DATE, -29);
         scaleText = fragment.getString(R.string.period_30_days);
      }

      Date startDate = startCal.getTime();
      boolean isDemo = ConvertUtils.getDemoFlag(fragment.getActivity(), "DEMO_MODE", Boolean.FALSE);
      // Position 1 asks for the morning statistics. The demo flag read from preferences is passed
      // along with the range.
      fragment.bpStatistics = fragment.recordRepository.computeStats(fragment.recordPosition == 1, startDate, endDate, fragment.getActivity(), isDemo);
      // Both dates are formatted with fragment.locale, which onStart refreshes, and are joined
      // with a tilde.
      String rangeText = DateUtils.formatDate(fragment.getActivity(), fragment.locale, startDate, false) + "~" + DateUtils.formatDate(fragment.getActivity(), fragment.locale, endDate, false);
      fragment.dateRangeText.setText(rangeText);
      fragment.titleText.setText(scaleText);
   }

   /**
    * Reads the arguments, unit and locale, saves the current period, then fills the text views and
    * the gauge from bpStatistics. It needs updateDateLabels to have run first and chartWidth to be
    * set.
    */
   public static void updateStatistics(AnalysisFragment fragment) {
      Bundle arguments = fragment.getArguments();
      fragment.recordTotalCount = arguments != null?arguments.getInt("RECORD_TOTAL_COUNT"):1;
      fragment.pressureUnit = MeterUtil.getPressureUnit(fragment.getActivity());
      fragment.locale = fragment.getResources().getConfiguration().locale;
      // Stores the period being shown, so the value read at the next layout matches this page
      // unless onStop resets it.
      PrefsStore.save(fragment.getActivity(), ConvertUtils.appendInt(fragment.recordPosition, new StringBuilder("ANALYSIS_RECORD_SCALEDAY")), Integer.valueOf(fragment.scaleDays.days));
      // mmHg is set first and replaced only for Kpa, so any other unit shows mmHg.
      fragment.systolicUnitText.setText(fragment.getString(R.string.mmhg));
      fragment.diastolicUnitText.setText(fragment.getString(R.string.mmhg));
      if(fragment.pressureUnit == PressureUnit.Kpa) {
         fragment.systolicUnitText.setText(fragment.getString(R.string.kpa));
         fragment.diastolicUnitText.setText(fragment.getString(R.string.kpa));
      }

      int resId = fragment.recordPosition == 1?R.drawable.analysis_mode_morning:R.drawable.analysis_mode_total;
      fragment.modeIcon.setImageResource(resId);
      // INVISIBLE keeps the indicator's space on pages other than 1.
      fragment.morningIndicator.setVisibility(resId == R.drawable.analysis_mode_morning?View.VISIBLE:View.INVISIBLE);
      fragment.markerLayout.setBackgroundResource(resId == R.drawable.analysis_mode_morning?R.drawable.status_bg_morning:R.drawable.status_bg_evening);
      // A null result or a count of zero takes the empty branch: zeros, the no-value string and a
      // static empty gauge chosen by position.
      if(fragment.bpStatistics != null && fragment.bpStatistics.count > 0.0D) {
         // Counts and the pulse average use the "###" pattern; the two pressure averages go
         // through formatPressure with the current unit.
         fragment.totalCountText.setText(MeterUtils.formatDecimal("###", fragment.bpStatistics.count));
         fragment.lowCountText.setText(MeterUtils.formatDecimal("###", fragment.bpStatistics.lowCount));
         fragment.midCountText.setText(MeterUtils.formatDecimal("###", fragment.bpStatistics.inRangeCount));
         fragment.highCountText.setText(MeterUtils.formatDecimal("###", fragment.bpStatistics.highCount));
         double systolicAverage = fragment.bpStatistics.systolicAverage;
         PressureUnit systolicUnit = fragment.pressureUnit;
         fragment.systolicAverageText.setText(MeterUtil.formatPressure(systolicAverage, systolicUnit));
         double diastolicAverage = fragment.bpStatistics.diastolicAverage;
         PressureUnit diastolicUnit = fragment.pressureUnit;
         fragment.diastolicAverageText.setText(MeterUtil.formatPressure(diastolicAverage, diastolicUnit));
         fragment.pulseAverageText.setText(MeterUtils.formatDecimal("###", fragment.bpStatistics.pulseAverage));
         // Three slices are built in a fixed order, in-range, low, high, each with its count and
         // colour. The renderer also receives the total count.
         ArrayList items = new ArrayList(0);

         SliceData slice;
         for(int index = 0; index < 3; ++index) {
            slice = new SliceData();
            switch(index) {
            case 0:
               slice.value = fragment.bpStatistics.inRangeCount;
               slice.color = fragment.getResources().getColor(R.color.analysis_slice_in_range);
               break;
            case 1:
               slice.value = fragment.bpStatistics.lowCount;
               slice.color = fragment.getResources().getColor(R.color.analysis_slice_low);
               break;
            case 2:
               slice.value = fragment.bpStatistics.highCount;
               slice.color = fragment.getResources().getColor(R.color.analysis_slice_high);
            }

            items.add(slice);
         }

         int width = fragment.chartWidth;
         // Every period change makes a new bitmap, so the previous one is recycled first. onDestroy
         // recycles the last one.
         if(fragment.chartBitmap != null) {
            fragment.chartBitmap.recycle();
            fragment.chartBitmap = null;
         }

         // The new bitmap is stored for later recycling and also shown in the chart image.
         Bitmap gaugeBitmap = fragment.chartBitmap = GaugeBitmapRenderer.renderGaugeBitmap(fragment.getActivity(), width, items, fragment.bpStatistics.count);
         fragment.chartImage.setImageBitmap(gaugeBitmap);
      } else {
         fragment.totalCountText.setText("0");
         fragment.lowCountText.setText("0");
         fragment.midCountText.setText("0");
         fragment.highCountText.setText("0");
         fragment.systolicAverageText.setText(R.string.no_value);
         fragment.diastolicAverageText.setText(R.string.no_value);
         fragment.pulseAverageText.setText(R.string.no_value);
         fragment.chartImage.setImageResource(fragment.recordPosition == 1?R.drawable.analysis_gauge_empty_morning:R.drawable.analysis_gauge_empty_total);
      }

   }

   // Aligns the marker with the row of the blood pressure classification that matches the averages.
   public static void updateMarkerPosition(AnalysisFragment fragment) {
      if(fragment.bpStatistics != null && fragment.bpStatistics.count > 0.0D) {
         fragment.markerLayout.setVisibility(View.VISIBLE);
         double systolicAverage = fragment.bpStatistics.systolicAverage;
         double diastolicAverage = fragment.bpStatistics.diastolicAverage;
         // levelsA holds the systolic thresholds and levelsB the diastolic ones, read by index 0
         // to 4.
         int[] levelsA = MeasurementTables.levelsA;
         int[] levelsB = MeasurementTables.levelsB;
         int idRes;
         // The checks run from the highest row down and the first match wins. Either average at or
         // above index 4 gives severe; failing that, either average at or above index 3 gives
         // stage 2.
         if(systolicAverage >= levelsA[4] || diastolicAverage >= levelsB[4]) {
            idRes = R.id.level_row_severe;
         } else if(systolicAverage < levelsA[3] && diastolicAverage < levelsB[3]) {
            // Stage 1 applies when either average lies in its index 2 to index 3 band. For
            // example, systolic at levelsA[2] with diastolic below levelsB[1] lands here and not
            // in elevated, because this test comes first.
            if(systolicAverage >= levelsA[2] && systolicAverage < levelsA[3] || diastolicAverage >= levelsB[2] && diastolicAverage < levelsB[3]) {
               idRes = R.id.level_row_stage1;
            } else if(systolicAverage >= levelsA[1] && systolicAverage < levelsA[2] && diastolicAverage < levelsB[1]) {
               idRes = R.id.level_row_elevated;
            } else if(systolicAverage < levelsA[1] && diastolicAverage < levelsB[1] && !(systolicAverage < levelsA[0] && diastolicAverage < levelsB[0])) {
               idRes = R.id.level_row_normal;
            } else {
               idRes = R.id.level_row_low;
            }
         } else {
            idRes = R.id.level_row_stage2;
         }

         RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)fragment.markerLayout.getLayoutParams();
         // Adding ALIGN_TOP again replaces the previous anchor, so
         // repeated calls move the marker.
         params.addRule(RelativeLayout.ALIGN_TOP, idRes);
         fragment.markerLayout.setLayoutParams(params);
      } else {
         // INVISIBLE rather than GONE keeps the marker's space in the layout.
         fragment.markerLayout.setVisibility(View.INVISIBLE);
      }

   }

   /**
    * Only binds views and registers listeners. The data is filled later by the layout listener,
    * because the chart width is not known until layout.
    */
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_analysis, container, false);
      // a page the pager's manager restored was not made by the adapter, which sets this too
      this.viewPagerFragment = (AnalysisViewPagerFragment)this.getParentFragment();
      this.scrollView = (ScrollView)rootView.findViewById(R.id.record_scroll);
      this.keyboardLayout = (KeyboardAwareRelativeLayout)rootView.findViewById(R.id.keyboard_root);
      this.titleText = (TextView)rootView.findViewById(R.id.tv_title);
      this.dateRangeText = (TextView)rootView.findViewById(R.id.tv_date);
      this.systolicAverageText = (TextView)rootView.findViewById(R.id.sys_value_text);
      this.systolicUnitText = (TextView)rootView.findViewById(R.id.sys_unit_text);
      this.diastolicAverageText = (TextView)rootView.findViewById(R.id.dia_value_text);
      this.diastolicUnitText = (TextView)rootView.findViewById(R.id.dia_unit_text);
      this.pulseAverageText = (TextView)rootView.findViewById(R.id.pulse_value_text);
      this.highCountText = (TextView)rootView.findViewById(R.id.tv_count_high);
      this.midCountText = (TextView)rootView.findViewById(R.id.tv_count_mid);
      this.lowCountText = (TextView)rootView.findViewById(R.id.tv_count_low);
      this.totalCountText = (TextView)rootView.findViewById(R.id.tv_count_total);
      this.chartImage = (ImageView)rootView.findViewById(R.id.iv_chart);
      this.modeIcon = (ImageView)rootView.findViewById(R.id.period_icon);
      this.morningIndicator = (ImageView)rootView.findViewById(R.id.morning_indicator);
      this.symbolButton = (ImageView)rootView.findViewById(R.id.symbol_button);
      this.markerLayout = (RelativeLayout)rootView.findViewById(R.id.status_marker);
      this.scaleButton = (ImageButton)rootView.findViewById(R.id.ib_scale);
      this.helpButton = (ImageButton)rootView.findViewById(R.id.record_help_button);
      this.shareButton = (ShareButton2)rootView.findViewById(R.id.share_button);
      // The layout listener is added to the root's tree observer and removes itself from the same
      // observer after its one run.
      this.keyboardLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
      this.keyboardLayout.setOnKeyboardStateChangedListener(this.keyboardStateListener);
      this.keyboardLayout.setOnClickListener(this.noOpClickListener);
      this.symbolButton.setOnClickListener(this.symbolButtonClick);
      this.scaleButton.setOnClickListener(this.scaleClickListener);
      this.titleText.setOnClickListener(this.scaleClickListener);
      this.shareButton.setOnResultListener(this.shareListener);
      this.helpButton.setOnClickListener(this.helpClickListener);
      this.scrollView.setOnTouchListener(this.touchListener);
      AnimationUtils.loadAnimation(this.getActivity(), com.cyrobex.tdlink.bp.R.anim.page_fade_in);
      return rootView;
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      if(this.chartBitmap != null) {
         this.chartBitmap.recycle();
         this.chartBitmap = null;
      }

   }

   /**
    * Only request code 2 is handled. An empty grantResults array, as from a cancelled request,
    * takes the denied branch.
    */
   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Both outcomes are only logged.
      if(requestCode == 2) {
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("analy", "Permission WRITE_EXTERNAL_STORAGE");
         } else {
            Log.e("anals", "no ----");
         }
      }

   }

   /**
    * Unless the share flag or the symbol-dialog flag is set, the stored period resets to 7 days,
    * so the next layout starts at 7. It also closes the dialogs, the share sheet and any open
    * symbol screen.
    */
   @Override
   public final void onStop() {
      super.onStop();
      boolean isFBShared = ConvertUtils.getDemoFlag(this.getActivity(), ConvertUtils.appendInt(this.recordPosition, new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED")), Boolean.FALSE);
      boolean isDialogDisplay = Boolean.valueOf(PrefsStore.restore(this.getActivity(), "ANALYSIS_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(this.recordPosition), Boolean.FALSE).toString()).booleanValue();
      if(!isFBShared && !isDialogDisplay) {
         PrefsStore.save(this.getActivity(), ConvertUtils.appendInt(this.recordPosition, new StringBuilder("ANALYSIS_RECORD_SCALEDAY")), Integer.valueOf(7));
      }

      ViewUtils.dismissDialogFragment(this.getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
      ViewUtils.dismissDialogFragment(this.getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
      this.shareButton.dismiss();
      // The symbol screen lives in the activity's fragment manager, not the child one, so it is
      // looked up there. commitAllowingStateLoss avoids the exception that a plain commit throws
      // once state has been saved.
      Fragment symbolFragment = this.getActivity().getSupportFragmentManager().findFragmentByTag("FRAGMENT_ANALYSIS_SYMBOL");
      if(symbolFragment != null) {
         FragmentManager manager = this.getActivity().getSupportFragmentManager();
         FragmentTransaction transaction = manager.beginTransaction();
         transaction.remove(symbolFragment);
         transaction.commitAllowingStateLoss();
      }

   }

   @Override
   public final void onConfigurationChanged(Configuration config) {
      super.onConfigurationChanged(config);
      ViewUtils.dismissDialogFragment(this.getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
      ViewUtils.dismissDialogFragment(this.getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
      this.shareButton.dismiss();
      // Open dialogs and the share sheet are closed first.
      if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
         this.isLandscape = true;
      } else {
         this.isLandscape = false;
      }

   }

   // Swallows all touches on the scroll view so it does not scroll.
   public static final class ConsumeTouchListener implements View.OnTouchListener {
      private ConsumeTouchListener() {
      }

      @Override
      public final boolean onTouch(View v, MotionEvent event) {
         return true;
      }
   }

   /**
    * Registering this on the root makes the root clickable, so taps that reach it are consumed
    * with no action.
    */
   public static final class NoOpClickListener implements View.OnClickListener {
      private NoOpClickListener() {
      }

      @Override
      public final void onClick(View v) {
      }
   }

   /**
    * Keyboard show and hide events are received and ignored.
    */
   public static final class KeyboardStateListener implements KeyboardAwareRelativeLayout.KeyboardStateListener {
      private KeyboardStateListener() {
      }

      @Override
      public final void onKeyboardStateChanged(int state) {
      }
   }
}
