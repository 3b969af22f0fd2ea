/*
 * Shows one stored blood-pressure reading as a pager page and lets the user edit its note, flip
 * its morning or evening period, share it, and open the detail, symbol and help screens.
 * onCreateView only binds views and attaches listeners; the record is loaded later in the
 * global-layout callback, once the stage-2 level row has a height. That callback fills the date,
 * values, units, warning blink, level marker, period and note, and on the last page also handles
 * the swipe tip, a meter auto-connect guarded by TDLinkActivity.autoConnectDone, and the
 * permission check. The static dialogOpen flag is shared by every page and checked by the click
 * handlers, so one dialog or overlay opens at a time; DetailDialogListener and onStop reset it.
 * The static noteEditorHidden flag is shared with ScrollTouchListener, and a note is written when
 * the editor's focus changes while its text differs from the saved text.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.bluetooth.BluetoothConnection;
import app.data.MeasurementTables;
import app.data.PressureUnit;
import app.data.ShareTarget;
import app.database.BaseDao;
import app.date.DateUtils;
import app.date.PrefsStore;
import app.date.ViewUtils;
import app.demo.ConvertUtils;
import app.meter.MeterUtil;
import app.reading.ReadingRecord;
import app.storage.Measurement;
import app.storage.SummaryRecord;
import app.ui.DeferredAction;

import meter.MeterUtils;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.bp.MeasurementService;
import com.cyrobex.tdlink.bp.MonitorMeterConnectionService;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.bp.widget.actionsheet.ShareButton2;
import com.cyrobex.tdlink.bp.widget.edittext.LinedEditText;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fields are public so the static nested listeners and RecordSymbolFragment, which get a reference
 * to this page, can read and change the views and state directly.
 */
public class RecordFragment extends DataFragmentBase {
    /**
     * Static, so one value serves every page and ScrollTouchListener. It is true while the
     * read-only note shows, false while the editor is open, and onCreateView sets it back to true
     * for every page it creates.
     */
    public static boolean noteEditorHidden;
    public boolean demoMode;
    /**
     * Stays false until the layout callback has loaded the record, so detailClickListener cannot
     * open the detail dialog for a page with no data yet.
     */
    public boolean loaded = false;
    public PressureUnit unit;
    public Locale locale;
    /**
     * Pager position of this page's record as passed in RECORD_POSITION; the page with position
     * equal to totalCount is the last one, which the swipe tip, auto-connect and onResume checks
     * test.
     */
    public int position;
    public int totalCount;
    public ReadingRecord record;
    /**
     * Index of the loaded record, used as the key for note rows and the measurement row, unlike
     * position, which only picks the record.
     */
    public int recordId;
    public ScrollView scrollView;
    public KeyboardAwareRelativeLayout keyboardLayout;
    public RelativeLayout contentLayout;
    public TextView dateText;
    public TextView timeText;
    public TextView afLabel;
    public TextView firstValueText;
    public TextView firstUnitText;
    public TextView secondValueText;
    public TextView secondUnitText;
    public TextView pulseText;
    public ImageView animatedIcon;
    public ImageView editIcon;
    public ImageView morningIcon;
    public ImageView morningIndicator;
    public ImageView symbolButtonIcon;
    public RelativeLayout statusLayout;
    public View swipeTipTarget;
    public ImageButton rightArrowButton;
    public ImageButton helpButton;
    public ShareButton2 shareButton;
    /**
     * Static and shared across pages: the detail and symbol handlers set it, DetailDialogListener
     * and onStop clear it, and every other click handler does nothing while it is true.
     */
    public static boolean dialogOpen = false;
    public RecordViewPagerFragment viewPagerFragment;
    public TextView noteView;
    public LinedEditText noteEditor;
    public LinearLayout swipeTipLayout;
    /**
     * The note as last loaded or saved; noteFocusListener compares the editor text with it to
     * decide whether to rewrite the database, so a null value makes any focus change save.
     */
    public String noteText;
    public boolean landscape;
    /**
     * Non-null while the detail dialog is open; detailClickListener will not open a second one
     * until DetailDialogListener clears it.
     */
    public RecordDetailDialog detailDialog;
    public RecordWaveDetailDialog waveDetailDialog;
    public RecordAFDialog afDialog;
    // 布局加载完成作为回调
    public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            // The callback fires on every layout pass, so it waits until the stage-2 level row has
            // been measured with a real height before loading anything.
            if (swipeTipTarget == null || swipeTipTarget.getHeight() <= 0) {
                return;
            }

            // Removing the listener before the fill means it runs once per created view; otherwise
            // later layouts, such as the keyboard opening, would reload the record and reset the
            // editor text.
            keyboardLayout.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);

            // The demo flag decides whether every load and save below uses the demo rows or the
            // real ones.
            demoMode = ConvertUtils.getDemoFlag(
                    getActivity(),
                    "DEMO_MODE", Boolean.FALSE);

            // When the arguments are null both values are 1, so position equals totalCount and the last-record
            // branches below run.
            position = getArguments() != null ? getArguments().getInt("RECORD_POSITION") : 1;
            totalCount = getArguments() != null ? getArguments().getInt("RECORD_TOTAL_COUNT") : 1;

            unit = MeterUtil.getPressureUnit(getActivity());
            locale = getResources().getConfiguration().locale;
            // The record is picked by pager position; its index then keys the note and measurement
            // lookups.
            ReadingRecord loadedRecord = dataManager.loadRecord(position, demoMode);
            record = loadedRecord;
            loaded = true;
            recordId = loadedRecord.index;

            dateText.setText(DateUtils.formatDate(
                    getActivity(),
                    locale,
                    record.timestamp, false));

            // DateFormat.getTimeFormat follows the device's 12 or 24 hour setting; the cast relies
            // on it returning a SimpleDateFormat.
            timeText.setText(((SimpleDateFormat) DateFormat.getTimeFormat(getActivity())).format(record.timestamp));

            afLabel.setVisibility(record.flagged ? View.VISIBLE : View.INVISIBLE);

            firstValueText.setText(MeterUtil.formatPressure(
                record.systolic, unit));
            secondValueText.setText(MeterUtil.formatPressure(
                record.diastolic, unit));
            pulseText.setText(MeterUtils.formatDecimal(
                "###", record.pulse));

            // Both unit labels start as mmHg and are replaced only when the stored unit is kPa,
            // matching the unit MeterUtil used to format the two values.
            firstUnitText.setText(getString(
                R.string.mmhg));
            secondUnitText.setText(getString(
                R.string.mmhg));
            if(unit == PressureUnit.Kpa) {
                firstUnitText.setText(getString(
                        R.string.kpa));
                secondUnitText.setText(getString(
                        R.string.kpa));
            }

            // Reset first so a page whose reading has no warning shows no icon.
            animatedIcon.setVisibility(View.INVISIBLE);
            // The icon blinks when ppisIhb is exactly 1, warningFlag is nonzero, or level is
            // anything but 1. Otherwise it stays invisible.
            if((record.ppisIhb == 1) || (record.warningFlag != 0)) {
                animatedIcon.setVisibility(View.VISIBLE);
                startBlinkAnimation(animatedIcon);
            } else if(record.level != 1) {
                animatedIcon.setVisibility(View.VISIBLE);
                startBlinkAnimation(animatedIcon);
            }

            // Align the status layout with the row of the reading's level
            int imageResId;
            // Rows are tested from the most severe down and the first match wins, so either value
            // alone reaching levelsA[4] or levelsB[4] picks the severe row, even if the other
            // value is low. Only a reading with both values below levelsA[0] and levelsB[0] falls
            // through the normal test into the low row.
            if((record.systolic >= MeasurementTables.levelsA[4]) || (record.diastolic >= MeasurementTables.levelsB[4])) {
                imageResId = R.id.level_row_severe;
            } else if((record.systolic >= MeasurementTables.levelsA[3]) || (record.diastolic >= MeasurementTables.levelsB[3])) {
                imageResId = R.id.level_row_stage2;
            } else if(((record.systolic >= MeasurementTables.levelsA[2]) && (record.systolic < MeasurementTables.levelsA[3])) || ((record.diastolic >= MeasurementTables.levelsB[2]) && (record.diastolic < MeasurementTables.levelsB[3]))) {
                imageResId = R.id.level_row_stage1;
            } else if(((record.systolic >= MeasurementTables.levelsA[1]) && (record.systolic < MeasurementTables.levelsA[2])) && (record.diastolic < MeasurementTables.levelsB[1])) {
                imageResId = R.id.level_row_elevated;
            } else if(((record.systolic < MeasurementTables.levelsA[1]) && (record.diastolic < MeasurementTables.levelsB[1])) && ((record.systolic >= MeasurementTables.levelsA[0]) || (record.diastolic >= MeasurementTables.levelsB[0]))) {
                imageResId = R.id.level_row_normal;
            } else {
                imageResId = R.id.level_row_low;
            }
            // addRule on the existing params lines the marker's top up with the chosen row view;
            // setLayoutParams is needed for the new rule to be applied.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusLayout.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_TOP, imageResId);
            statusLayout.setLayoutParams(params);

            // An ismorning of -1 means no stored choice, so the timestamp decides. Otherwise only 1
            // counts as morning.
            boolean isMorning = record.ismorning != -1 ? (record.ismorning == 1) : MeterUtil.isMorningTime(getActivity(), record.timestamp.getTime());
            int morningResId = isMorning ? R.drawable.period_morning : R.drawable.period_evening;
            morningIcon.setImageResource(morningResId);
            // The indicator and the marker background follow the chosen icon, so all three show
            // the same period.
            morningIndicator.setVisibility(morningResId == R.drawable.period_morning ? View.VISIBLE : View.INVISIBLE);
            statusLayout.setBackgroundResource(morningResId == R.drawable.period_morning ? R.drawable.status_bg_morning : R.drawable.status_bg_evening);

            // The stored note is copied into both the read-only view and the editor so they start
            // equal, and noteText keeps it as the baseline for change detection.
            noteText = dataManager.loadNote(recordId, demoMode);
            noteView.setText(noteText);
            noteEditor.setText(noteText);
            noteEditor.setTag("Note" + position);
            // A share flag left true for this position by shareResultListener is reset to false
            // when the page loads again.
            if (Boolean.valueOf(PrefsStore.restore(getActivity(), "RECORD_SHARE_BTN_CLICKED" + String.valueOf(position), Boolean.FALSE).toString())) {
                PrefsStore.save(getActivity(), "RECORD_SHARE_BTN_CLICKED" + String.valueOf(position), Boolean.FALSE);
            }
            // Only the last page schedules the tip; clearing the static flag first keeps other
            // pages and later loads from scheduling it again. DeferredAction runs 2000 ms later
            // with this fragment.
            if (TDLinkActivity.showSwipeTip) {
                if (totalCount == position) {
                    TDLinkActivity.showSwipeTip = false;
                    swipeTipLayout = (LinearLayout) getView().findViewById(R.id.swipe_tip_layout);
                    swipeTipLayout.setTag("SwipeTip" + position);
                    Handler handler = new Handler();
                    Runnable action = new DeferredAction(1, RecordFragment.this);
                    handler.postDelayed(action, 2000L);
                }
            }
            // A pending symbol flag for this position is cleared and the symbol screen opened at
            // once by calling its click listener as though the button had been tapped.
            if (Boolean.valueOf(PrefsStore.restore(getActivity(), "RECORD_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(position), Boolean.FALSE).toString())){
                PrefsStore.save(getActivity(), "RECORD_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(position), Boolean.FALSE);
                symbolClickListener.onClick(symbolButtonIcon);
            }
            // The connection step runs only on the last page. If the measurement service was
            // paused, the flag is just cleared and no connection is attempted.
            if (totalCount == position) {
                if (MeasurementService.paused) {
                    MeasurementService.paused = false;
                    boolean meterConnected = MonitorMeterConnectionService.meterConnected;
                } else {
                    TDLinkActivity activity = (TDLinkActivity) getActivity();
                    MonitorMeterConnectionService monitorService = activity.connectionService;
                    if (monitorService != null) {
                        BluetoothConnection connection = monitorService.meterConnection;
                        // Auto-connect needs a live connection in the connected state, no earlier
                        // auto-connect, no manual connect in progress and the feature enabled;
                        // autoConnectDone is set before acting so a later load does not repeat it.
                        if (connection != null && connection.isConnectedState() && !TDLinkActivity.autoConnectDone && !TDLinkActivity.manualConnectActive && TDLinkActivity.autoConnectEnabled) {
                            TDLinkActivity.autoConnectDone = true;
                            if (MonitorMeterConnectionService.meterConnected) {
                                // In BLE mode the meter screen is opened; otherwise a session
                                // starts with the address the connection already holds.
                                if (MonitorMeterConnectionService.bleModeActive) {
                                    activity.openMeterScreen();
                                } else {
                                    activity.startMeterSession(activity.connectionService.meterConnection.connectedAddress);
                                }
                            }
                        }
                    }
                }
            }

            TDLinkActivity activity = (TDLinkActivity) getActivity();
            // Checked only while permissionState is 0. The state becomes 2 when both are granted,
            // and 1 otherwise, which also triggers the request.
            if (activity.permissionState == 0) {
                boolean granted = (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                        && (activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
                activity.permissionState = !granted ? 1 : 2;
                if (activity.permissionState == 1) {
                    activity.requestAppPermissions();
                }
            }
        }
    };

    public final View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Besides the shared dialog flag, the record must be loaded and no detail dialog of
            // this page may already be open.
            if (!dialogOpen && loaded && !dialogOpen && detailDialog == null) {
                dialogOpen = true;
                RecordDetailDialog dialog = new RecordDetailDialog();
                Bundle args = new Bundle();
                args.putInt("RECORD_POSITION", position);
                dialog.setArguments(args);
                // The listener is attached before show so that a result closes the dialog and
                // clears detailDialog and the shared flag.
                dialog.mActionListener = detailDialogListener;
                detailDialog = dialog;
                // Shown in the child fragment manager, so onStop can find and dismiss it by tag.
                dialog.show(getChildFragmentManager(), "FRAGMENT_RECORD_DETAIL");
            }
        }
    };

    public final DetailDialogListener detailDialogListener = new DetailDialogListener(RecordFragment.this);

    public final KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public final void onKeyboardStateChanged(int state) {
            // Hiding the keyboard clears the editor's focus, which runs noteFocusListener and
            // saves a changed note.
            if (state == KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE) {
                noteEditor.clearFocus();
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views and wires listeners here; the record is filled in later by
        // globalLayoutListener once the page has been laid out.
        View rootView = inflater.inflate(R.layout.fragment_record, container, false);
        // a page the pager's manager restored was not made by the adapter, which sets this too
        viewPagerFragment = (RecordViewPagerFragment) getParentFragment();
        scrollView = (ScrollView) rootView.findViewById(R.id.record_scroll);
        keyboardLayout = (KeyboardAwareRelativeLayout) rootView.findViewById(R.id.keyboard_root);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.record_content);
        dateText = (TextView) rootView.findViewById(R.id.record_date_text);
        timeText = (TextView) rootView.findViewById(R.id.record_time_text);
        afLabel = (TextView) rootView.findViewById(R.id.record_af_label);
        firstValueText = (TextView) rootView.findViewById(R.id.sys_value_text);
        firstUnitText = (TextView) rootView.findViewById(R.id.sys_unit_text);
        secondValueText = (TextView) rootView.findViewById(R.id.dia_value_text);
        secondUnitText = (TextView) rootView.findViewById(R.id.dia_unit_text);
        pulseText = (TextView) rootView.findViewById(R.id.pulse_value_text);
        statusLayout = (RelativeLayout) rootView.findViewById(R.id.status_marker);
        animatedIcon = (ImageView) rootView.findViewById(R.id.warning_icon);
        editIcon = (ImageView) rootView.findViewById(R.id.note_edit_icon);
        morningIcon = (ImageView) rootView.findViewById(R.id.period_icon);
        morningIndicator = (ImageView) rootView.findViewById(R.id.morning_indicator);
        symbolButtonIcon = (ImageView) rootView.findViewById(R.id.symbol_button);
        // The stage-2 level row doubles as the layout probe: its height being above zero is what
        // lets the load run.
        swipeTipTarget = rootView.findViewById(R.id.level_row_stage2);
        rightArrowButton = (ImageButton) rootView.findViewById(R.id.morning_toggle_button);
        helpButton = (ImageButton) rootView.findViewById(R.id.record_help_button);
        shareButton = (ShareButton2) rootView.findViewById(R.id.share_button);
        noteView = (TextView) rootView.findViewById(R.id.note_text);
        noteEditor = (LinedEditText) rootView.findViewById(R.id.note_editor);
        // The load step hangs on this layout listener instead of running now, because the page has
        // no measured size yet.
        keyboardLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        keyboardLayout.setOnKeyboardStateChangedListener(keyboardListener);
        keyboardLayout.setOnClickListener(rootClickListener);
        contentLayout.setOnClickListener(detailClickListener);
        noteView.setOnClickListener(noteClickListener);
        editIcon.setOnClickListener(dismissFocusListener);
        symbolButtonIcon.setOnClickListener(symbolClickListener);
        noteEditor.setOnFocusChangeListener(noteFocusListener);
        noteEditor.setOnEditTextImeBackListener(imeBackListener);
        shareButton.setOnResultListener(shareResultListener);
        helpButton.setOnClickListener(helpClickListener);
        rightArrowButton.setOnClickListener(morningClickListener);
        scrollView.setOnTouchListener(scrollTouchListener);
        // Because the flag is static, creating any page puts every page back into the no-scroll,
        // read-only note state.
        noteEditorHidden = true;
        AnimationUtils.loadAnimation(getActivity(), com.cyrobex.tdlink.bp.R.anim.page_fade_in);
        return rootView;
    }

    public final RootClickListener rootClickListener = new RootClickListener();

    public final View.OnClickListener symbolClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (!dialogOpen) {
                // Swiping between pages is turned off before the symbol screen replaces the main
                // container.
                viewPagerFragment.viewPager.setPagingEnabled(false);
                dialogOpen = true;
                RecordSymbolFragment symbolFragment = new RecordSymbolFragment();
                Bundle args = new Bundle();
                args.putInt("RECORD_POSITION", position);
                symbolFragment.recordFragment = RecordFragment.this;
                symbolFragment.setArguments(args);
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // Added to the back stack so Back returns to the pager; onStop removes it by its
                // tag.
                transaction.replace(R.id.main_container, symbolFragment, "FRAGMENT_RECORD_SYMBOL");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();
            }

        }
    };

    public final View.OnClickListener dismissFocusListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Clearing focus runs noteFocusListener, which hides the editor and saves a changed
            // note.
            if (!dialogOpen)
            noteEditor.clearFocus();

        }
    };

    public final NoteClickListener noteClickListener = new NoteClickListener(RecordFragment.this);

    public final View.OnFocusChangeListener noteFocusListener = new View.OnFocusChangeListener() {
        @Override
        public final void onFocusChange(View view, boolean hasFocus) {
            // On focus loss with the editor showing, the keyboard is hidden, the read-only note
            // swapped back in, the page scrolled to the top and the flag set so
            // ScrollTouchListener blocks scrolling again.
            if (!hasFocus && !noteEditorHidden) {
                ViewUtils.toggleSoftKeyboard(
                        getActivity(),
                        noteEditor, 4);
                noteView.setVisibility(View.VISIBLE);
                noteEditor.setVisibility(View.GONE);
                editIcon.setVisibility(View.GONE);
                scrollView.scrollTo(0, 0);
                noteEditorHidden = true;
            }

            // This runs on focus gain as well as loss, whenever the editor text differs from the
            // saved note. Example: noteText "abc" and editor "abcd" deletes the record's note
            // rows, inserts "abcd" and makes noteText "abcd".
            if (noteText == null || !noteText.equals(noteEditor.getText().toString())) {
                // Count the notes already stored for this record
                String recordIdText = String.valueOf(recordId);
                BaseDao noteDao = dataManager.noteDao;
                ArrayList queryArgs = new ArrayList<>();
                // Starting with WHERE 1 = 1 lets each filter be appended with AND whether or not
                // an earlier one was added.
                StringBuilder sql = new StringBuilder(" SELECT COUNT(*) AS _count FROM medical_record_note WHERE 1 = 1 ");
                if (!TextUtils.isEmpty(recordIdText)) {
                    sql.append(" AND medical_record_id = ? ");
                    queryArgs.add(recordIdText);
                }
                sql.append(" AND isdemo = ? ");
                queryArgs.add(demoMode ? "1" : "0");
                Cursor cursor = noteDao.query(sql.toString(), queryArgs);
                // A COUNT query returns exactly one row, so moving to the first row before reading
                // _count is enough.
                cursor.moveToFirst();
                int noteCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
                cursor.close();
                // Old rows are removed before the insert so the record keeps a single note row;
                // the delete matches medical_record_id only.
                if (noteCount > 0) {
                    String deleteIdText = String.valueOf(recordId);
                    BaseDao deleteDao = dataManager.noteDao;
                    HashMap deleteWhere = new HashMap<>();
                    if (!TextUtils.isEmpty(deleteIdText)) {
                        deleteWhere.put("medical_record_id", deleteIdText);
                        deleteDao.deleteByFields(deleteWhere);
                    }
                }

                // An empty editor still inserts a row, with empty content.
                noteText = noteEditor.getText().toString();
                SummaryRecord note = new SummaryRecord();
                note.medicalRecordId = recordId;
                note.category = 5;
                note.content = noteText;
                if (demoMode) {
                    note.isdemo = 1;
                } else {
                    note.isdemo = 0;
                }

                BaseDao insertDao = dataManager.noteDao;
                HashMap noteValues = new HashMap<>();
                noteValues.put("medical_record_id", note.medicalRecordId);
                noteValues.put("category", note.category);
                noteValues.put("content", note.content);
                noteValues.put("isdemo", note.isdemo);
                ContentValues contentValues = BaseDao.toContentValues(noteValues);
                // insertOrThrow raises SQLException if the insert fails; nothing here catches it,
                // and the delete above has already run.
                insertDao.database.insertOrThrow(insertDao.tableName, null, contentValues);
                noteView.setText(noteText);
                Measurement measurement = dataManager.loadMeasurement(recordId, demoMode);
                // Only a measurement with rec_status 1 is moved to 2 when its note changes; other
                // status values are left as they are.
                if (measurement.recStatus == 1) {
                    measurement.recStatus = 2;
                    BaseDao measurementDao = dataManager.measurementDao;
                    HashMap statusValues = new HashMap<>();
                    statusValues.put("rec_status", measurement.recStatus);
                    HashMap statusWhere = new HashMap<>();
                    statusWhere.put("_id", String.valueOf(measurement.id));
                    measurementDao.updateByFields(statusValues, statusWhere);
                }
            }
        }
    };

    public final LinedEditText.OnEditTextImeBackListener imeBackListener = new LinedEditText.OnEditTextImeBackListener() {
    };

    public final ShareButton2.ShareResultCallback shareResultListener = new ShareButton2.ShareResultCallback() {
        @Override
        public final void onResult(ShareTarget exportTarget) {
            // Share results are ignored while a dialog is open. The email path saves a screenshot
            // of the whole page as SingleRecord.png before setting the per-position flag that the
            // next load clears.
            if (!dialogOpen) {
                if (exportTarget == ShareTarget.Facebook) {
                    PrefsStore.save(getActivity(), ConvertUtils.appendInt(position, new StringBuilder("RECORD_SHARE_BTN_CLICKED")), Boolean.TRUE);
                } else if (exportTarget == ShareTarget.Email) {
                    ViewUtils.saveViewScreenshot(getActivity(), keyboardLayout, "SingleRecord.png");
                    PrefsStore.save(getActivity(), ConvertUtils.appendInt(position, new StringBuilder("RECORD_SHARE_BTN_CLICKED")), Boolean.TRUE);
                }
            }
        }
    };

    @Override
    public final void onResume() {
        super.onResume();
        // position and totalCount are only set by the layout callback; before it runs both are
        // still 0 and so compare equal here too.
        if (TDLinkActivity.showSwipeTip &&
                totalCount == position) {
            ((TDLinkActivity) getActivity()).onLastRecordShown();
        }
    }

    public final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (!dialogOpen) {
                // The dismiss listener does nothing; it is set only so the help dialog has one.
                HelpDialogFragment.OnHelpDismissListener dismissListener = new HelpDialogFragment.OnHelpDismissListener() {
                    @Override
                    public final void onDismiss() {
                    }
                };
                HelpDialogFragment helpDialog = new HelpDialogFragment();
                Bundle args = new Bundle();
                args.putInt("HELP_LAYOUT_RES_ID", R.layout.help_record);
                helpDialog.setArguments(args);
                helpDialog.listener = dismissListener;
                helpDialog.show(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
                // Clearing focus when help opens saves any note edit in progress.
                noteEditor.clearFocus();
            }
        }
    };

    /**
     * Its result is noteEditorHidden, so touches are consumed and the scroll view does not scroll
     * while the read-only note shows, and scrolls normally while the editor is open.
     */
    public final ScrollTouchListener scrollTouchListener = new ScrollTouchListener();

    public final View.OnClickListener morningClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (!dialogOpen) {
                // Focus is cleared first so a note being edited is saved before the period flips.
                noteEditor.clearFocus();

                // Any ismorning other than -1 and 0 counts as morning here. The state is flipped:
                // morning gives the evening icon and flag 0, evening gives the morning icon and
                // flag 1.
                boolean wasMorning = (record.ismorning != -1 ? record.ismorning != 0
                        : MeterUtil.isMorningTime(getActivity(), record.timestamp.getTime()));
                int iconResId = (wasMorning ? R.drawable.period_evening : R.drawable.period_morning);
                int morningFlag = (wasMorning ? 0 : 1);

                morningIcon.setImageResource(iconResId);
                // After the first toggle ismorning is 0 or 1, so the timestamp fallback no longer
                // applies to this record.
                record.ismorning = morningFlag;
                // The measurement row is loaded by the record index and updated by its own _id, so
                // the stored flag matches the one just set on the record.
                Measurement measurement = dataManager.loadMeasurement(record.index, demoMode);
                measurement.ismorning = morningFlag;
                BaseDao measurementDao = dataManager.measurementDao;
                HashMap morningValues = new HashMap<>();
                morningValues.put("ismorning", measurement.ismorning);
                HashMap morningWhere = new HashMap<>();
                morningWhere.put("_id", String.valueOf(measurement.id));
                measurementDao.updateByFields(morningValues, morningWhere);
                ImageView iconView = morningIndicator;
                int indicatorVisible;
                // The same mapping as used at load.
                if (iconResId == R.drawable.period_morning) {
                    indicatorVisible = View.VISIBLE;
                } else {
                    indicatorVisible = View.INVISIBLE;
                }
                iconView.setVisibility(indicatorVisible);
                statusLayout.setBackgroundResource(iconResId == R.drawable.period_morning ? R.drawable.status_bg_morning : R.drawable.status_bg_evening);

            }
        }
    };

    @Override
    public final void onStop() {
        super.onStop();
        // Clearing focus saves a pending note edit before the page stops.
        noteEditor.clearFocus();
        shareButton.dismiss();
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
        // The symbol screen lives in the activity's fragment manager, not this page's child
        // manager, so it is looked up there.
        FragmentManager manager = getActivity().getSupportFragmentManager();
        Fragment symbolFragment = manager.findFragmentByTag("FRAGMENT_RECORD_SYMBOL");
        if (symbolFragment != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(symbolFragment);
            // After onStop the activity state may already be saved, where a plain commit can throw
            // IllegalStateException; commitAllowingStateLoss avoids that.
            transaction.commitAllowingStateLoss();
        }

        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_RECORD_DETAIL");
        // Reset last, after the dialogs and the symbol screen are gone, so the shared flag does
        // not block the other pages.
        dialogOpen = false;
    }

    /**
     * Two 500 ms frames looping give one on and off cycle per second; the animation is set as the
     * view's background, so anything set as the image's source draws over it.
     */
    public final void startBlinkAnimation(ImageView image) {
        AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(getResources().getDrawable(R.drawable.warning_blink_on), 500);
        animation.addFrame(getResources().getDrawable(R.drawable.warning_blink_off), 500);
        animation.setOneShot(false);
        image.setBackgroundDrawable(animation);
        animation.start();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        noteEditor.clearFocus();
        shareButton.dismiss();
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The page root only swallows taps, so they do not reach the views below. */
    public static final class RootClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        }
    }

    /** Tap on the note: swaps the read-only note for the editor and shows the keyboard. */
    public static final class NoteClickListener implements View.OnClickListener {
        public final RecordFragment fragment;

        public NoteClickListener(RecordFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // Setting noteEditorHidden to false lets ScrollTouchListener pass touches, so the page
            // can scroll while editing. Focus is requested before the keyboard is shown so it
            // opens for the editor.
            if (!dialogOpen) {
                fragment.noteView.setVisibility(View.GONE);
                fragment.noteEditor.setVisibility(View.VISIBLE);
                fragment.editIcon.setVisibility(View.VISIBLE);
                noteEditorHidden = false;
                fragment.noteEditor.requestFocus();
                ViewUtils.toggleSoftKeyboard(fragment.getActivity(), fragment.noteEditor, 0);
            }
        }
    }

    /**
     * Result of the detail, wave detail and AF dialogs: the dialog closes and the pages take
     * clicks again. The next and back rows of the detail dialog are hidden, so they close too.
     */
    public static final class DetailDialogListener {
        public final RecordFragment fragment;

        public DetailDialogListener(RecordFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The next and back arguments are not read; every result closes the dialog the same way.
         */
        public void onDialogResult(DialogFragment dialog, boolean next, boolean back) {
            dialog.dismiss();
            // Clearing all three dialog fields and the shared flag lets detailClickListener and
            // the other handlers on every page act again.
            fragment.detailDialog = null;
            fragment.waveDetailDialog = null;
            fragment.afDialog = null;
            dialogOpen = false;
        }
    }
}
