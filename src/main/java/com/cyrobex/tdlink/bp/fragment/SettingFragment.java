/*
 * Runs a settings screen for the telehealth upload target, the auto-upload, auto-delete, demo and
 * tip switches, the pressure unit, a morning time window, age and import extension. onCreateView()
 * finds the views, opens the database and attaches listeners. onStart() then rebuilds
 * settingValues from PrefsStore, fills the views and copies the map into savedSettingValues
 * through snapshotSettings(). The edit listeners change settingValues, and persistSettings()
 * writes it to PrefsStore and SettingsRepository and then re-snapshots. hasUnsavedChanges()
 * compares the two maps, and confirmThenNavigate(), showConfirmDialog() and navigateToScreen() use
 * the result to decide whether to ask before going to another tab or the register screen.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.data.GatewayConfig;
import app.data.SettingNavTarget;
import app.data.UploadParams;

import app.ui.SettingCancelClickListener;
import app.ui.SettingRetryClickListener;
import app.ui.SettingSaveClickListener;
import app.ui.SettingTimeSetListener;

import app.date.DateUtils;
import app.date.DatabaseHelper;
import app.date.ExportUtils;
import app.date.PrefsStore;
import app.date.ViewUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.meter.MeterUtil;
import app.medical.DataAccess;
import app.medical.SettingsRepository;
import app.database.MedicalRecordDao;
import app.storage.SettingRecord;
import app.demo.ConvertUtils;
import app.ble.UuidStore;
import app.widget.RangeTimePickerDialog;

import com.cyrobex.tdlink.bp.ImportActivity;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.UploadActivity;
import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bp.view.CancelClickListener;
import com.cyrobex.tdlink.bp.view.DeviceItemClickListener;
import com.cyrobex.tdlink.bp.view.ListViewDialog;
import com.cyrobex.tdlink.bp.widget.actionsheet.AgeWheelButton;
import com.cyrobex.tdlink.bp.widget.actionsheet.ExtensionWheelButton;
import com.cyrobex.tdlink.bp.widget.actionsheet.TeleHealthWheelButton;
import com.cyrobex.tdlink.bp.widget.edittext.AEditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class SettingFragment extends Fragment {
    /**
     * Shared by all instances. When it is 1, the next onCreateView() sets it to 2 before showing
     * the help dialog, so each setting to 1 yields one help dialog.
     */
    public static int helpState = 0;
    public RelativeLayout aboutPanel;
    public RelativeLayout detailsPanel;
    public ImageButton logoutButton;
    public ImageButton demoResetButton;
    public TextView helpLink;
    public ImageButton registerButton;
    public ImageButton processButton;
    public TextView registerHint;
    /**
     * Working copy of the settings, with every value a string. Switches hold "1" or "0",
     * PRESSURE_UNIT holds "0" or "1", and IMPORT_EXTENSION holds an index into the extension
     * string array. AGE holds a birth year, not an age. The map is rebuilt from PrefsStore each
     * time onStart() runs.
     */
    public HashMap<String, String> settingValues;
    /**
     * Reloaded from settingsRepository on every onStart(). Each element is cast to SettingRecord,
     * and the code uses key as the site name and value as its URL.
     */
    public ArrayList siteList;
    public ExtensionWheelButton extensionButton;
    /*detail setting*/
    public TextView selectedUnitView; /*mmhg kPa*/
    public ImageButton mmHgIcon;
    public ImageButton kPaIcon;
    public TextView mmHgLabel;
    public TextView kPaLabel;
    public TextView selectedTimeView;/*time start and time end*/
    public TextView morningStartLabel;
    public TextView morningEndLabel;
    public AgeWheelButton ageButton;
    public TeleHealthWheelButton teleHealthUrlButton;
    public ImageButton urlPickerButton;
    public Switch autoUploadSwitch;
    public Switch autoDeleteSwitch;
    /*end*/
    public ImageButton syncNowButton;
    public TextView lastUploadLabel;
    public ImageButton meterPickerButton;
    public Button bluetoothButton;
    public RelativeLayout bluetoothRow;
    public Switch tipModeSwitch;
    public Switch demoModeSwitch;

    public TextView versionLabel;
    public TextView uuidLabel;

    /**
     * Copy of settingValues made by snapshotSettings(). hasUnsavedChanges() compares against it,
     * and persistSettings() writes the URL and site name only when they differ from it.
     */
    public HashMap<String, String> savedSettingValues;
    /**
     * Handed to RegisterFragment as its main-fragment callback in navigateToScreen(), and used by
     * confirmThenNavigate() to pop the register screens.
     */
    public final BackStackPopper backStackPopper = new BackStackPopper(this);
    /**
     * Set by showConfirmDialog(), and held true across the pop and tab change in
     * navigateToScreen(), which clears it afterwards.
     */
    public boolean tabSwitching;
    public SQLiteDatabase database;
    public SettingsRepository settingsRepository;
    /**
     * Read by uploadNowListener to find out whether any record exists to upload before
     * UploadActivity starts.
     */
    public MedicalRecordDao uploadRecordRepository;
    public RangeTimePickerDialog timePicker;
    /**
     * Created on the first onStart() and kept for later restarts. It is given to RegisterFragment
     * as its new-account callback.
     */
    public DataAccess accountExchange;
    /**
     * Holds the latest confirm dialog. showConfirmDialog() dismisses the previous one before
     * building a new one, so one at most stays open. onStop() dismisses it only while
     * ImportActivity.importing is true.
     */
    public AlertDialog confirmDialog;
    public MeterPreferenceDialog meterDialog;
    /**
     * Set by navigateToScreen() when it opens the register screen. AccountDialogClickListener and
     * confirmThenNavigate() read it to reach that screen and its new-account screen.
     */
    public RegisterFragment registerFragment;
    /**
     * Passed to DataAccess in onStart(), which can then show the account dialog through it.
     */
    public final AccountDialogHelper accountDialogHelper = new AccountDialogHelper(this);
    /**
     * Rebuilt on each tap of the meter picker, and dismissed in onStop() if one was ever built.
     */
    public ListViewDialog listDialog;

    /**
     * Connects the import-extension wheel to the settings. onValueChanged stores the picked index
     * and shows its label. onShow moves the wheel to the row whose label matches the button's
     * current text.
     */
    public final ExtensionWheelButton.ValueChangeListener extensionResultListener =
            new ExtensionWheelButton.ValueChangeListener() {
                @Override
                public void onValueChanged(final ExtensionWheelButton aButton, int value) {
                    // A value of -1 is ignored, leaving the stored index and label as they were.
                    // Any other value must be a valid index into import_extension_menu.
                    if (aButton == null || value == -1) {
                        return;
                    } else {
                        // Stored as a decimal string. persistSettings() parses it back with
                        // Integer.valueOf, and onStart() uses it as the array index for the label.
                        settingValues.put("IMPORT_EXTENSION", String.valueOf(value));
                        String[] values = getResources().getStringArray(R.array.import_extension_menu);
                        extensionButton.setText(values[value]);
                    }

                }

                @Override
                public void onShow(final ExtensionWheelButton aButton) {
                    final String val = extensionButton.getText().toString();
                    String[] values = getResources().getStringArray(R.array.import_extension_menu);
                    // An empty label, or a label that no array entry equals, returns without
                    // calling setCurrentValues, so the wheel keeps its position.
                    if (!TextUtils.isEmpty(val)) {
                        for (int i = 0; i < values.length; i++) {
                            if (values[i].equals(val)) {
                                aButton.setCurrentValues(i);
                                return;
                            }
                        }
                    }
                }
            };

    /**
     * Converts a picked age into a birth year before it is stored, so the AGE key always holds a
     * year.
     */
    public final AgeWheelButton.AgeChangeListener ageResultListener =
            new AgeWheelButton.AgeChangeListener() {
                @Override
                public void onValueChanged(final AgeWheelButton aButton, int age) {
                    // Ages of zero or below return before any view or setting changes.
                    if (aButton == null || age <= 0) {
                        return;
                    } else {

                        // The age is stored as a birth year so the shown age advances with the
                        // calendar. For example, age 30 when the current year is Y is stored as Y
                        // - 30, and onStart() shows the current year minus AGE.
                        int year = Calendar.getInstance().get(Calendar.YEAR);
                        String ageText = String.valueOf(age);
                        int birthYear = year - age;
                        int id = aButton.getId();
                        // The switch maps the picker's view id to a settings key and a label.
                        // button_your_age maps to AGE and to ageButton.
                        String key  = "";
                        switch (id) {
                            case R.id.button_your_age:
                                key = "AGE";
                                ageButton.setText(ageText);
                                break;
                        }
                        settingValues.put(key, String.valueOf(birthYear));
                    }
                }
            };

    /**
     * Commits a URL that is still being typed before the site picker opens, so the typed text
     * reaches settingValues and the register controls are updated first.
     */
    public final View.OnClickListener urlPickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(teleHealthUrlButton.isFocused()) {
                String text = teleHealthUrlButton.getText().toString();
                urlEditListener.onImeBack(teleHealthUrlButton);
            }
            // Opens the picker through the button's showPickerListener. TeleHealthResultListener
            // then fills it from siteList in onShow.
            teleHealthUrlButton.showPickerListener.onClick(teleHealthUrlButton);
        }
    };

    /**
     * Starts an upload after checks. It commits a typed URL, resets LAST_UPLOAD_TIME when the
     * shown target no longer names the saved URL's site, saves all settings, and then shows an
     * error dialog or starts UploadActivity.
     */
    public final View.OnClickListener uploadNowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String savedUrl = "";
            if(teleHealthUrlButton.isFocused()) {
                String text = teleHealthUrlButton.getText().toString();
                urlEditListener.onImeBack(teleHealthUrlButton);
            }
            // savedSettingValues still holds the last saved state, because onImeBack only changes
            // settingValues. The lookup below therefore names the site of the last saved URL.
            savedUrl = savedSettingValues.get("TELEHEALTH_URL");
            String shownName = teleHealthUrlButton.getText().toString();
            String siteName = "";
            // Takes the first siteList entry whose URL equals the saved URL ignoring case. If none
            // matches, siteName stays empty and the target counts as changed.
            for(Object item : siteList){
                SettingRecord record = (SettingRecord) item;
                if(!savedUrl.equalsIgnoreCase(record.value)) continue;
                siteName = record.key;//first match
                break;
            }

            boolean isChanged = false;

            // Example: the saved URL belongs to site A, the button now shows site B, and a
            // previous upload time exists, so isChanged becomes true and the time is reset to zero
            // below. A saved URL that matches no site is also treated as changed.
            if(siteName.length() == 0 || !siteName.equalsIgnoreCase(shownName)){
                Long lastUploadTime = Long.valueOf(PrefsStore.restore(getActivity(),
                        "LAST_UPLOAD_TIME", 0L).toString());
                // A time of zero is what onStart() shows as never uploaded, so there is nothing to
                // reset.
                if(lastUploadTime != 0L ){
                    isChanged = true;
                }
            }

            if(isChanged){
                PrefsStore.save(getActivity(), "LAST_UPLOAD_TIME", 0L);
            }

            // Settings are saved before the checks, so they are kept even when the upload is
            // refused below. The call also re-snapshots the settings.
            persistSettings(SettingFragment.this);

            UploadParams errorCodes = UploadParams.NoError;//error code;

            String message = "";

            // The checks run in a fixed order: network first, then an empty URL, then whether any
            // records exist, then whether the URL is well formed. The first check that fails sets
            // the error.
            if(!MeterUtil.isNetworkConnected(getActivity())){
                errorCodes = UploadParams.NoInternet;
            } else {
                String url = settingValues.get("TELEHEALTH_URL");
                // onStart() puts TELEHEALTH_URL on every start, so only its content is checked
                // here. A URL of only spaces counts as empty after trim.
                if(TextUtils.isEmpty(url.trim())){
                    errorCodes = UploadParams.UnknownURL;
                } else {
                    boolean demoMode = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", false);
                    // Records are queried with profile "2" and the current DEMO_MODE flag. An
                    // empty result means there is nothing to upload.
                    if(uploadRecordRepository.queryRecordsWithProfile(String.valueOf(2), demoMode).size() == 0){
                        errorCodes = UploadParams.NoUploadRecord;
                    } else if(url.length() == 0 || !Patterns.WEB_URL.matcher(url).matches()){
                        errorCodes = UploadParams.InvalidURL;
                    }
                }
            }

            // Ordinals 0, 1, 3 and 4 each select a message. Any other ordinal leaves message
            // empty, and that empty message is what starts the upload below.
            switch(errorCodes.ordinal()){
                case 0:{
                    message = getActivity().getString(R.string.telehealth_url_missing);
                    break;
                }
                case 1:{
                    message = getActivity().getString(R.string.telehealth_url_invalid);
                    break;
                }
                case 3:{
                    message = getActivity().getString(R.string.no_network_message);
                    break;
                }
                case 4:{
                    message = getActivity().getString(R.string.no_record_to_upload);
                    break;
                }
            }

            // The error dialog goes on the parent manager of the fragment tagged
            // FRAGMENT_SETTING_STACK in the activity's support manager, so that fragment must
            // exist when an error is shown.
            if(!TextUtils.isEmpty(message)){
                FragmentManager fragmentManager = ((TDLinkActivity) getActivity()).getSupportFragmentManager()
                        .findFragmentByTag("FRAGMENT_SETTING_STACK").getParentFragmentManager();

                AlertDialogFragment alertDialog = new AlertDialogFragment();
                Bundle data = new Bundle();
                data.putSerializable("MESSAGE", message);//pass message
                alertDialog.setArguments(data);

                alertDialog.show(fragmentManager, "FRAGMENT_ALERT_DIALOG");

                // A refused upload also sets LAST_UPLOAD_TIME to zero, which the screen shows as
                // never uploaded on its next start.
                PrefsStore.save(getActivity(), "LAST_UPLOAD_TIME", 0L);

            } else {
                Intent intent = new Intent(getActivity(), UploadActivity.class);
                intent.setFlags(272629760);
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * Logs out by saving empty strings for the group, patient, username, password and meter keys.
     * It then deletes the data folder under the public Documents directory and reloads the
     * activity's data store.
     */
    public final View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrefsStore.save(getActivity(), "GROUP_ID", "");
            PrefsStore.save(getActivity(), "PATIENT_ID", "");
            PrefsStore.save(getActivity(), "USERNAME", "");
            PrefsStore.save(getActivity(), "PASSWORD", "");
            PrefsStore.save(getActivity(), "METER", "");

            // The keys are cleared before the try, so a failure in the deletion or the reload does
            // not undo them. Such a failure is caught and ignored.
            try {
                File dataFolder = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS).getAbsoluteFile()
                        + "/sample_bp_cmd4748_data");

                ExportUtils.deleteRecursive(dataFolder);

                TDLinkActivity linkActivity = (TDLinkActivity)getActivity();
                linkActivity.controller.dataStore.reload(getActivity());
            } catch (Exception e) {

            }
        }
    };

    /**
     * Reloads the activity's data store and then saves -1 as DEMO_UPDATED_DATE. The activity must
     * be a TDLinkActivity for the cast to succeed.
     */
    public final View.OnClickListener demoResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TDLinkActivity linkActivity = (TDLinkActivity)getActivity();
            linkActivity.controller.dataStore.reload(getActivity());

            PrefsStore.save(getActivity(), "DEMO_UPDATED_DATE", -1L);
        }
    };

    /**
     * Export action. When offline it shows a plain alert. Otherwise it shows a process dialog on
     * this fragment's child manager and starts an ExportTask on the host activity.
     */
    public final View.OnClickListener processClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final FragmentActivity host = getActivity();
            FragmentManager fragmentManager = SettingFragment.this.getChildFragmentManager();
            if (!MeterUtil.isNetworkConnected(host)) {
                new AlertDialog.Builder(host)
                        .setTitle(R.string.export_offline_title)
                        .setMessage(R.string.no_network_message)
                        .show();
            } else if (host != null) {
                FAQFragmentBase.ProcessDialogFragment dialogFrg = new FAQFragmentBase.ProcessDialogFragment();
                dialogFrg.show(fragmentManager,
                        "FRAGMENT_PROCESS_DIALOG");

                // The share handler receives the host and the same child manager that holds the
                // process dialog.
                ExportUtils.ShareHandler shareHandler = new ExportUtils.ShareHandler();
                shareHandler.host = host;
                shareHandler.fragmentManager = fragmentManager;
                new ExportUtils.ExportTask(host, shareHandler).start();
            }
        }
    };

    /**
     * This is also called directly from onStart() to apply the stored unit. Tapping the label that is
     * already selected returns early. Otherwise the previous label's icon and text revert to the
     * unselected look before the new one is highlighted.
     */
    public final View.OnClickListener pressureUnitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedUnitView != null) {
                if(selectedUnitView.getId() == v.getId()) return;
                switch (selectedUnitView.getId()) {
                    case R.id.text_mmhg: {
                        mmHgIcon.setBackgroundResource(R.drawable.unit_mmhg_normal);
                        break;
                    }
                    case R.id.text_kpa: {
                        kPaIcon.setBackgroundResource(R.drawable.unit_kpa_normal);
                        break;
                    }
                }
                // Black is the unselected text colour and white the selected one. The old label is
                // reset to black before the new label is painted white below.
                selectedUnitView.setTextColor(Color.BLACK);
            }

            // mmHg stores "0" and kPa stores "1", the values onStart() reads back to choose which
            // label to apply.
            switch (v.getId()) {
                case R.id.text_mmhg: {
                    settingValues.put("PRESSURE_UNIT", "0");
                    mmHgIcon.setBackgroundResource(R.drawable.unit_mmhg_selected);
                    break;
                }
                case R.id.text_kpa: {
                    settingValues.put("PRESSURE_UNIT", "1");
                    kPaIcon.setBackgroundResource(R.drawable.unit_kpa_selected);
                    break;
                }
            }
            // The view becomes the new selection, which the early return above then compares
            // against on the next tap.
            selectedUnitView = (TextView) v;
            selectedUnitView.setTextColor(Color.WHITE);
        }
    };

    /**
     * Opens a time picker for the start or end of the morning window. The picker is limited to a
     * range that keeps the start before the end, and SettingTimeSetListener stores the result
     * under the chosen key.
     */
    public final View.OnClickListener morningTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Either way, selectedTimeView ends up as v or as a view with v's id.
            if (selectedTimeView != null) {
                if(selectedTimeView.getId() != v.getId()){
                    selectedTimeView = (TextView) v;
                }
            } else {
                selectedTimeView = (TextView) v;
            }

            // Index 0 holds the time shown first, index 1 the earliest and index 2 the latest time
            // the picker allows, all in milliseconds.
            long[] min_max_value = null;
            String keyStr = null, title = "";
            int id = v.getId();

            title = getResources().getText(R.string.morning).toString();
            Calendar calendar = Calendar.getInstance();
            switch (id) {

                // The start picker allows midnight today up to one minute before the current end.
                // Example: with the end at 09:00, the range is 00:00 to 08:59.
                case R.id.morning_start_time: {
                    min_max_value = new long[3];

                    keyStr = "MORNING_TIME_START";
                    // The stored start time is converted with MeterUtil.toMillisOnDay against the
                    // current time, and the result sets the picker's initial hour and minute.
                    min_max_value[0] = MeterUtil.toMillisOnDay(calendar.getTimeInMillis(),
                            settingValues.get("MORNING_TIME_START"));

                    // calendar is moved to today's midnight, which becomes the base that the end
                    // time is converted against below.
                    Date date = calendar.getTime();
                    Calendar midnight = Calendar.getInstance();
                    midnight.setTime(date);
                    DateUtils.clearTime(midnight);
                    calendar.setTime(midnight.getTime());

                    // A separate midnight of today becomes the lower bound.
                    Date today = Calendar.getInstance().getTime();
                    Calendar dayStart = Calendar.getInstance();
                    dayStart.setTime(today);
                    DateUtils.clearTime(dayStart);
                    min_max_value[1] = dayStart.getTimeInMillis();

                    calendar.setTimeInMillis(MeterUtil.toMillisOnDay(
                            calendar.getTimeInMillis(), settingValues.get("MORNING_TIME_END")));
                    calendar.add(Calendar.MINUTE, -1);
                    min_max_value[2] = calendar.getTimeInMillis();

                    break;
                }

                // The end picker allows one minute after the current start up to 23:59:59.999 of
                // that same day. Example: with the start at 06:00, the range is 06:01 to the end
                // of the day.
                case R.id.morning_end_time: {
                    min_max_value = new long[3];

                    keyStr = "MORNING_TIME_END";
                    min_max_value[0] = MeterUtil.toMillisOnDay(calendar.getTimeInMillis(),
                            settingValues.get("MORNING_TIME_END"));

                    calendar.setTimeInMillis(MeterUtil.toMillisOnDay(
                            calendar.getTimeInMillis(), settingValues.get("MORNING_TIME_START")));
                    // This one-minute step, together with the one-minute step back in the start
                    // branch, keeps the start strictly before the end. Neither picker can set the
                    // two times equal.
                    calendar.add(Calendar.MINUTE, 1);
                    min_max_value[1] = calendar.getTimeInMillis();

                    Date maxdate = calendar.getTime();
                    Calendar endOfDay = Calendar.getInstance();
                    endOfDay.setTime(maxdate);
                    endOfDay.set(Calendar.HOUR_OF_DAY, 23);
                    endOfDay.set(Calendar.MINUTE, 59);
                    endOfDay.set(Calendar.SECOND, 59);
                    endOfDay.set(Calendar.MILLISECOND, 999);
                    calendar.setTime(endOfDay.getTime());
                    min_max_value[2] = calendar.getTimeInMillis();

                    break;
                }
            }

            // min_max_value stays null when v is neither morning label, and then no picker is
            // shown.
            if (min_max_value != null) {
                Calendar currTime = Calendar.getInstance();
                Calendar minTime = Calendar.getInstance();
                Calendar maxTime = Calendar.getInstance();
                Calendar initTime = Calendar.getInstance();
                minTime.setTimeInMillis(min_max_value[1]);
                maxTime.setTimeInMillis(min_max_value[2]);
                initTime.setTimeInMillis(min_max_value[0]);
                FragmentActivity host = getActivity();
                // The dialog is built at the current clock time and then moved to the stored time
                // by updateTime below. The listener receives keyStr, which ties the result to the
                // start or end key.
                timePicker = new RangeTimePickerDialog(host,
                        new SettingTimeSetListener(SettingFragment.this, keyStr),
                        currTime.get(Calendar.HOUR_OF_DAY),
                        currTime.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));

                Window dialogWindow = timePicker.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager)host.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);
                lp.gravity = Gravity.CENTER;

                // The dialog takes 95% of the screen width, truncated. Example: a screen 1080 px
                // wide gives 1026 px.
                lp.width = (int) (metrics.widthPixels * 0.95);
                dialogWindow.setAttributes(lp);
                timePicker.setTitle(title);
                timePicker.updateTime(initTime.get(Calendar.HOUR_OF_DAY),
                        initTime.get(Calendar.MINUTE));
                // The range bounds are assigned as fields on the dialog before show() is called.
                timePicker.minTime = minTime;
                timePicker.maxTime = maxTime;
                timePicker.setCancelable(true);
                timePicker.setCanceledOnTouchOutside(true);
                timePicker.show();
            }
        }
    };

    /**
     * Runs when editing the URL field ends. It drops focus and hides the keyboard, stores the text
     * as a custom URL, derives a site name, enables or forces off auto-upload, and shows the
     * register controls for the gateway entries at index 3 or 6.
     */
    public final AEditText.ImeBackCallback urlEditListener = new AEditText.ImeBackCallback() {
        @Override
        public void onImeBack(final AEditText ctrl) {
            /*lose edit text focus*/
            ctrl.setFocusable(false);
            ctrl.setFocusableInTouchMode(false);

            ViewUtils.toggleSoftKeyboard(getActivity(), ctrl, 4);
            String text = ctrl.getText().toString();
            settingValues.put("TELEHEALTH_URL", text);
            // Any typed text is marked as custom, even when it equals a listed site's URL. That
            // case still gets a site name below.
            settingValues.put("IS_CUSTOM_TELEHEALTH_URL", "1");
            // The text is matched first against the site names and then against the gateway URLs.
            // Example: typing the URL stored at gatewayUrls[i] gives siteNames[i]. No match leaves
            // the name empty.
            String siteName = findKnownSiteName(SettingFragment.this, text);
            if(TextUtils.isEmpty(siteName)){
                siteName = findSiteNameForUrl(SettingFragment.this, text);
            }
            settingValues.put("TELEHEALTH_SITE_NAME", siteName);
            boolean isGateway = false;
            // An empty URL forces auto-upload off in both settingValues and the switch. The switch
            // is enabled just while it is unchecked and is then disabled again.
            if(text.length() > 0){
                autoUploadSwitch.setEnabled(true);
            }else {
                settingValues.put("AUTO_UPLOAD_SW", "0");
                autoUploadSwitch.setEnabled(true);
                autoUploadSwitch.setChecked(false);
                autoUploadSwitch.setEnabled(false);
            }

            // The register controls show when either the text or the derived name is the gateway
            // entry at index 3 or 6. The match ignores case.
            if (!TextUtils.isEmpty(text)) {
                if (text.equalsIgnoreCase(GatewayConfig.gatewayUrls[6])
                        || text.equalsIgnoreCase(GatewayConfig.gatewayUrls[3])){
                    isGateway = true;
                }

            }

            if (!TextUtils.isEmpty(siteName)) {
                if (siteName.equalsIgnoreCase(GatewayConfig.siteNames[6])
                        || siteName.equalsIgnoreCase(GatewayConfig.siteNames[3])) {
                    isGateway = true;
                }

            }

            // INVISIBLE rather than GONE, so the hidden button and hint keep their
            // layout space.
            if (isGateway) {
                registerButton.setVisibility(View.VISIBLE);
                registerHint.setVisibility(View.VISIBLE);
            } else {
                registerButton.setVisibility(View.INVISIBLE);
                registerHint.setVisibility(View.INVISIBLE);
            }

        }
    };

    /**
     * Saves the settings first, then builds the device list dialog and attaches its click, cancel
     * and message handlers. MessageHandler is an inner class of ListViewDialog, so it is created
     * through the dialog instance.
     */
    public final View.OnClickListener meterPickerListener = new View.OnClickListener() {
        @Override
        public void onClick(final View aView) {
            persistSettings(SettingFragment.this);
            FragmentActivity host = getActivity();
            listDialog = new ListViewDialog(host);
            listDialog.itemClickListener = new DeviceItemClickListener(listDialog);
            listDialog.cancelClickListener = new CancelClickListener(listDialog);
            listDialog.handler = listDialog.new MessageHandler(listDialog);
            listDialog.activity = host;
            // requestWindowFeature has to come before show(), because the feature must be
            // requested before the dialog's content is set up.
            listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            listDialog.show();
        }
    };

    /**
     * Opens the meter preference dialog as opened by the user. Afterwards, if the activity reports
     * that Bluetooth permissions are missing, it requests BLUETOOTH_SCAN and BLUETOOTH_CONNECT
     * with request code 3.
     */
    public final View.OnClickListener bluetoothPermissionListener = new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                meterDialog = new MeterPreferenceDialog();
                meterDialog.hostFragment = SettingFragment.this;
                meterDialog.openedByUser = true;
                meterDialog.show(getChildFragmentManager(),
                        "FRAGMENT_SETTING_METER");
                if(((TDLinkActivity)getActivity()).hasBluetoothPermissions() == false){
                    ((TDLinkActivity)getActivity()).requestPermissions(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 3);

                }

            }


    };

    /**
     * Supplies the site names of siteList to the URL picker, and applies a picked site to
     * settingValues and the register controls.
     */
    public final TeleHealthResultListener teleHealthResultListener =
            new TeleHealthResultListener(SettingFragment.this);

    /**
     * Each tap flips both panels, each on its own, between VISIBLE and INVISIBLE. Any state other
     * than VISIBLE, GONE included, becomes VISIBLE.
     */
    public final View.OnClickListener versionToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int aboutVisibility = aboutPanel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
            aboutPanel.setVisibility(aboutVisibility);

            int detailsVisibility = detailsPanel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
            detailsPanel.setVisibility(detailsVisibility);
        }
    };

    /**
     * When offline it shows a no-network dialog. Otherwise, with unsaved changes, it asks through
     * the save dialog aimed at Register. Without changes it opens the register screen directly.
     */
    public final View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = "";

            if (!MeterUtil.isNetworkConnected(getActivity())) {
                ViewUtils.showConfirmDialog(getActivity(), R.string.no_network_message, null);
            } else {
                if (hasUnsavedChanges()) {
                    message = getString(R.string.settings_changed_save);
                    showConfirmDialog(SettingNavTarget.Register, message, null);
                } else {
                    // dont_save is passed as the button id. navigateToScreen() reads that id only
                    // for the tab target.
                    navigateToScreen(SettingNavTarget.Register, R.string.dont_save, null);
                }
            }
        }
    };

    /**
     * Returns the siteNames entry equal to name ignoring case, spelled as stored in the array.
     * Empty or unmatched input gives "".
     */
    public static String findKnownSiteName(final SettingFragment aFragment, String name) {
        String siteName = "";
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0; i < GatewayConfig.siteNames.length; i++) {
                if (name.equalsIgnoreCase(GatewayConfig.siteNames[i])) {
                    siteName = GatewayConfig.siteNames[i];
                    break;
                }
            }
        }
        return siteName;
    }

    /**
     * siteNames and gatewayUrls are read as parallel arrays: a URL matched at index i, ignoring
     * case, gives siteNames[i]. The first match wins, and empty or unmatched input gives "".
     */
    public static String findSiteNameForUrl(final SettingFragment aFragment, String url) {

        String siteName = "";
        if (!TextUtils.isEmpty(url)) {
            for (int i = 0; i < GatewayConfig.gatewayUrls.length; i++) {
                if (url.equalsIgnoreCase(GatewayConfig.gatewayUrls[i])) {
                    siteName = GatewayConfig.siteNames[i];
                    break;
                }
            }
        }

        return siteName;
    }

    /**
     * Writes settingValues to PrefsStore and the settings repository, then re-snapshots so that
     * savedSettingValues equals what was written. Both maps must hold every key read here, as
     * onStart() and snapshotSettings() arrange.
     */
    public static void persistSettings(final SettingFragment aFragment) {

        boolean isModified = false;
        isModified = !aFragment.settingValues.get("TELEHEALTH_URL").toString()
                .equals(aFragment.savedSettingValues.get("TELEHEALTH_URL").toString());

        // The URL and the site name are each written only when they differ from the snapshot. Each
        // change also resets LAST_UPLOAD_TIME to zero, so the upload history restarts for the new
        // target.
        if (isModified) {
            PrefsStore.save(aFragment.getActivity(), "LAST_UPLOAD_TIME", 0L);
            PrefsStore.save(aFragment.getActivity(), "TELEHEALTH_URL",
                    aFragment.settingValues.get("TELEHEALTH_URL").toString());
        }

        isModified = !aFragment.settingValues.get("TELEHEALTH_SITE_NAME").toString()
                .equals(aFragment.savedSettingValues.get("TELEHEALTH_SITE_NAME").toString());

        if (isModified) {
            PrefsStore.save(aFragment.getActivity(), "LAST_UPLOAD_TIME", 0L);
            PrefsStore.save(aFragment.getActivity(), "TELEHEALTH_SITE_NAME",
                    aFragment.settingValues.get("TELEHEALTH_SITE_NAME").toString());
        }

        // PrefsStore types differ by key: IMPORT_EXTENSION is an Integer, switch values are
        // Booleans, and unit, times and age are strings. onStart() reads each of them back through
        // toString().
        PrefsStore.save(aFragment.getActivity(), "IMPORT_EXTENSION",
                Integer.valueOf(aFragment.settingValues.get("IMPORT_EXTENSION")));

        PrefsStore.save(aFragment.getActivity(), "AUTO_UPLOAD_SW",
                aFragment.settingValues.get("AUTO_UPLOAD_SW").equals("1"));

        PrefsStore.save(aFragment.getActivity(), "AUTO_DELETE",
                aFragment.settingValues.get("AUTO_DELETE").equals("1"));

        // isModified is reused here to hold the custom-URL flag, which is saved as a Boolean like
        // the switches.
        isModified = aFragment.settingValues.get("IS_CUSTOM_TELEHEALTH_URL")
                .toString()
                .equals("1");

        PrefsStore.save(aFragment.getActivity(), "IS_CUSTOM_TELEHEALTH_URL",
                isModified);

        PrefsStore.save(aFragment.getActivity(), "DEMO_MODE",
                aFragment.settingValues.get("DEMO_MODE").toString().equals("1"));

        boolean tipMode = aFragment.settingValues.get("TIP_MODE").toString().equals("1");
        PrefsStore.save(aFragment.getActivity(), "TIP_MODE", tipMode);

        PrefsStore.save(aFragment.getActivity(), "PRESSURE_UNIT",
                aFragment.settingValues.get("PRESSURE_UNIT"));

        PrefsStore.save(aFragment.getActivity(), "MORNING_TIME_START",
                aFragment.settingValues.get("MORNING_TIME_START"));

        PrefsStore.save(aFragment.getActivity(), "MORNING_TIME_END",
                aFragment.settingValues.get("MORNING_TIME_END"));

        PrefsStore.save(aFragment.getActivity(), "AGE",
                aFragment.settingValues.get("AGE"));

        // The repository gets the unit, both morning times and the age in one call. It gets the
        // extension index, as an Integer, in a second call.
        HashMap<String, String> repositoryValues = new HashMap<String, String>();
        repositoryValues.put("PRESSURE_UNIT", aFragment.settingValues.get("PRESSURE_UNIT"));
        repositoryValues.put("MORNING_TIME_START", aFragment.settingValues.get("MORNING_TIME_START"));
        repositoryValues.put("MORNING_TIME_END", aFragment.settingValues.get("MORNING_TIME_END"));
        repositoryValues.put("AGE", aFragment.settingValues.get("AGE"));

        aFragment.settingsRepository.saveSettings(repositoryValues);

        HashMap extensionValues = new HashMap();
        extensionValues.put("IMPORT_EXTENSION", Integer.valueOf(aFragment.settingValues.get("IMPORT_EXTENSION")));

        aFragment.settingsRepository.saveSettings(extensionValues);
        // The snapshot is taken last, so later hasUnsavedChanges() calls compare against what was
        // just written.
        aFragment.snapshotSettings();

    }

    /**
     * Opens the writable database, creates both repositories, finds every view and attaches the
     * listeners. onStart() uses these views and repositories, so it relies on this method having
     * run first.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup,
                             final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, viewGroup, false);
        Log.i("SettingFragment", "onCreateView---");
        database = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
        // The demo flag is read once here. A later DEMO_MODE change reaches settingsRepository
        // only when the view is created again.
        boolean demoMode = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", false);
        settingsRepository = new SettingsRepository(database, demoMode);
        uploadRecordRepository = new MedicalRecordDao(database, 0);

        extensionButton = (ExtensionWheelButton) v.findViewById(R.id.button_import_extension);

        mmHgIcon = (ImageButton)v.findViewById(R.id.mmhg_icon);
        kPaIcon = (ImageButton)v.findViewById(R.id.kpa_icon);
        mmHgLabel = (TextView) v.findViewById(R.id.text_mmhg);
        kPaLabel = (TextView) v.findViewById(R.id.text_kpa);
        morningStartLabel = (TextView) v.findViewById(R.id.morning_start_time);
        morningEndLabel = (TextView) v.findViewById(R.id.morning_end_time);
        teleHealthUrlButton = (TeleHealthWheelButton) v.findViewById(R.id.button_url_picker);
        urlPickerButton = (ImageButton) v.findViewById(R.id.url_picker);
        autoUploadSwitch = (Switch) v.findViewById(R.id.auto_upload_switch);
        syncNowButton = (ImageButton) v.findViewById(R.id.upload_button);
        lastUploadLabel = (TextView) v.findViewById(R.id.last_upload_label);
        meterPickerButton = (ImageButton) v.findViewById(R.id.meter_picker_button);
        autoDeleteSwitch = (Switch) v.findViewById(R.id.auto_delete_switch);
        bluetoothButton = (Button) v.findViewById(R.id.bluetooth_button);
        bluetoothRow = (RelativeLayout) v.findViewById(R.id.bluetooth_row);
        tipModeSwitch = (Switch) v.findViewById(R.id.tip_mode_switch);
        demoModeSwitch = (Switch) v.findViewById(R.id.demo_mode_switch);

        versionLabel = (TextView) v.findViewById(R.id.press_title2);
        uuidLabel = (TextView) v.findViewById(R.id.uuid_text);

        aboutPanel = (RelativeLayout) v.findViewById(R.id.about_container);
        detailsPanel = (RelativeLayout) v.findViewById(R.id.details_container);

        logoutButton = (ImageButton) v.findViewById(R.id.log_out_button);
        demoResetButton = (ImageButton) v.findViewById(R.id.demo_reset_button);
        processButton = (ImageButton) v.findViewById(R.id.export_button);
        ageButton = (AgeWheelButton) v.findViewById(R.id.button_your_age);
        registerButton = (ImageButton) v.findViewById(R.id.register_button);
        registerHint = (TextView) v.findViewById(R.id.register_hint);
        helpLink = (TextView) v.findViewById(R.id.helpLink);

        // The wheel buttons report through result listeners. The URL field also reports through
        // the IME-back callback, which commits typed text.
        extensionButton.setOnResultListener(extensionResultListener);
        teleHealthUrlButton.setOnResultListener(teleHealthResultListener);
        urlPickerButton.setOnClickListener(urlPickerClickListener);
        ageButton.setOnResultListener(ageResultListener);

        //imeback listener
        teleHealthUrlButton.setOnEditTextImeBackListener(urlEditListener);

        //click
        syncNowButton.setOnClickListener(uploadNowListener);
        logoutButton.setOnClickListener(logoutClickListener);
        demoResetButton.setOnClickListener(demoResetClickListener);
        processButton.setOnClickListener(processClickListener);
        versionLabel.setOnClickListener(versionToggleListener);
        // The two unit labels share pressureUnitListener, and the two time labels share
        // morningTimeListener. Each handler tells its labels apart by view id.
        mmHgLabel.setOnClickListener(pressureUnitListener);
        kPaLabel.setOnClickListener(pressureUnitListener);
        morningStartLabel.setOnClickListener(morningTimeListener);
        morningEndLabel.setOnClickListener(morningTimeListener);
        meterPickerButton.setOnClickListener(meterPickerListener);
        bluetoothButton.setOnClickListener(bluetoothPermissionListener);
        registerButton.setOnClickListener(registerClickListener);

        // LinkMovementMethod makes the links in helpLink's text respond to taps.
        helpLink.setMovementMethod(LinkMovementMethod.getInstance());
        TDLinkActivity activity = ((TDLinkActivity)getActivity());
        // helpState 1 is consumed here. It becomes 2 before the dialog is shown, so recreating the
        // view does not show the dialog again.
        if (helpState == 1) {
            helpState = 2;
            showHelpDialog(activity, false);
        }

        return v;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // DataAccess is built once per fragment instance and reused on later starts.
        if(accountExchange == null){
            accountExchange = new DataAccess(getActivity(), accountDialogHelper);
        }

        // version_format receives the current year, the version name and the version code. An
        // unknown package leaves the name empty and the code at -1.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String versionFormat = getActivity().getString(R.string.version_format);
        PackageManager packageManager = getActivity().getPackageManager();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        int versionCode = -1;
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionLabel.setText(Html.fromHtml(String.format(versionFormat, year, versionName,
                Integer.valueOf(versionCode))).toString());

        String uuid = UuidStore.getUuid(getActivity());

        uuidLabel.setText("UUID : " + uuid);

        // siteList is read again on each start, before the URL label is resolved from it below.
        siteList = settingsRepository.getAvailableLocales(getActivity());

        // A new map on each start discards any edits that were not saved before onStop().
        settingValues = new HashMap<String, String>();

        //There are two cases as following:
        //1.The user manually set an url.
        //2.The user selects site name from list then a suitable URL is set.
        // Change between 1 and 2 will trigger last-upload-time reset.

        String teleHealthUrl = PrefsStore
                .restore(getActivity(), "TELEHEALTH_URL", "").toString();

        String siteName = PrefsStore
                .restore(getActivity(), "TELEHEALTH_SITE_NAME", "").toString();

        // The custom-URL flag and TIP_MODE are read through ConvertUtils.getDemoFlag, with
        // defaults false and true. The other switches are read through PrefsStore.restore and
        // parsed as Boolean.
        boolean isCustomURL = ConvertUtils.getDemoFlag(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", false);
        boolean isAutoUpload = Boolean.valueOf(PrefsStore
                .restore(getActivity(), "AUTO_UPLOAD_SW", false).toString());

        boolean isAutoDelete = Boolean.valueOf(PrefsStore
                .restore(getActivity(), "AUTO_DELETE", false).toString());

        boolean isDemoMode = Boolean.valueOf(PrefsStore.restore(getActivity(), "DEMO_MODE", false)
                .toString());
        boolean tipMode = ConvertUtils.getDemoFlag(getActivity(), "TIP_MODE", true);

        // The stored index is parsed as an int and later used directly as an index into
        // import_extension_menu.
        int selectedExtensionIndex = Integer.valueOf(PrefsStore
                .restore(getActivity(), "IMPORT_EXTENSION", 0).toString());

        // The locale default applies only when the URL is not custom and none is stored. It is
        // saved at once, so later starts find a stored URL.
        if (!isCustomURL) {
            if (TextUtils.isEmpty(teleHealthUrl)) {
                // Chinese locales get a preset telehealth site by default
                Locale locale = getResources().getConfiguration().locale;
                if (locale.toString().equals("zh_CN") || locale.toString().equals("zh_TW")) {
                    teleHealthUrl = GatewayConfig.gatewayUrls[6];
                    siteName = GatewayConfig.siteNames[6];

                    PrefsStore.save(getActivity(), "TELEHEALTH_URL", teleHealthUrl);
                    PrefsStore.save(getActivity(), "TELEHEALTH_SITE_NAME", siteName);
                }

            }
        }

        settingValues.put("TELEHEALTH_URL", teleHealthUrl);
        settingValues.put("TELEHEALTH_SITE_NAME", siteName);
        settingValues.put("IS_CUSTOM_TELEHEALTH_URL", isCustomURL ? "1" : "0");
        settingValues.put("AUTO_UPLOAD_SW", isAutoUpload ? "1" : "0");
        settingValues.put("AUTO_DELETE", isAutoDelete ? "1" : "0");
        settingValues.put("DEMO_MODE", isDemoMode ? "1" : "0");
        settingValues.put("TIP_MODE", tipMode ? "1" : "0");
        settingValues.put("IMPORT_EXTENSION", String.valueOf(selectedExtensionIndex));
        // Defaults are unit "0", a morning window of 06:00 to 09:00, and AGE the birth year of a
        // 45-year-old, as AGE holds a birth year.
        settingValues.put("PRESSURE_UNIT", String.valueOf(PrefsStore
                .restore(getActivity(), "PRESSURE_UNIT", "0")));
        settingValues.put("MORNING_TIME_START", String.valueOf(PrefsStore
                .restore(getActivity(), "MORNING_TIME_START", "06:00")));
        settingValues.put("MORNING_TIME_END", String.valueOf(PrefsStore
                .restore(getActivity(), "MORNING_TIME_END", "09:00")));
        settingValues.put("AGE", String.valueOf(PrefsStore
                .restore(getActivity(), "AGE", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 45))));

        autoUploadSwitch.setChecked(isAutoUpload);
        demoModeSwitch.setChecked(isDemoMode);
        tipModeSwitch.setChecked(tipMode);
        autoDeleteSwitch.setChecked(isAutoDelete);

        teleHealthUrlButton.setText("");//clear button text first
        // A custom URL shows the URL itself. Otherwise the stored site name is shown, or, if there
        // is none, the siteList name whose URL equals teleHealthUrl ignoring case.
        if (isCustomURL) {
            if(TextUtils.isEmpty(teleHealthUrl)) {
                //do nothing
            } else {
                teleHealthUrlButton.setText(teleHealthUrl);
            }
        } else {
            if(!TextUtils.isEmpty(siteName)) {
                teleHealthUrlButton.setText(siteName);
            } else {
                Iterator siteIterator = siteList.iterator();

                do {
                    if(!siteIterator.hasNext()) break;
                    SettingRecord site = (SettingRecord) siteIterator.next();
                    if(!teleHealthUrl.toLowerCase(Locale.US).equals(site.value.toLowerCase(Locale.US))) continue;
                    teleHealthUrlButton.setText(site.key);
                    break;
                }
                while(true);
            }
        }

        // Auto-upload can be toggled only when the button shows a URL or a site name.
        autoUploadSwitch.setEnabled(teleHealthUrlButton.getText().length() > 0);

        boolean isKPa = settingValues.get("PRESSURE_UNIT").equals("1");
        // Applies the stored unit through the click handler. selectedUnitView is null on first run
        // and after onStop(), so no previous label is reset.
        pressureUnitListener.onClick(isKPa ? kPaLabel : mmHgLabel );

        String[] extensions = getResources().getStringArray(R.array.import_extension_menu);
        // The label comes from the same array that extensionResultListener uses, so stored index 0
        // shows the first entry.
        extensionButton.setText(extensions[selectedExtensionIndex]);

        String morningStartTime = settingValues.get("MORNING_TIME_START");
        String morningEndTime = settingValues.get("MORNING_TIME_END");

        // Each time is formatted with the device's time format. Example: 06:00 shows as 6:00 AM
        // where the device uses a 12-hour clock.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(MeterUtil.toMillisOnDay(
                calendar.getTimeInMillis(), settingValues.get("MORNING_TIME_START")));

        morningStartLabel.setText(((SimpleDateFormat)DateFormat.getTimeFormat(
                getActivity())).format(calendar.getTime()));

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(MeterUtil.toMillisOnDay(
                calendar.getTimeInMillis(), settingValues.get("MORNING_TIME_END")));

        morningEndLabel.setText(((SimpleDateFormat)DateFormat.getTimeFormat(
                getActivity())).format(calendar.getTime()));

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // AGE holds a birth year. Example: with the current year Y and the default AGE of Y - 45,
        // the button shows 45.
        int age = currentYear - Integer.valueOf(settingValues.get("AGE"));
        ageButton.setText(String.valueOf(age));

        boolean isVisible  = false;

        // The register controls show for gatewayUrls[6] when matched by URL. Otherwise they show
        // for siteNames[3] or siteNames[6] when matched by name, ignoring case.
        if (!TextUtils.isEmpty(teleHealthUrl) && teleHealthUrl.equalsIgnoreCase(GatewayConfig.gatewayUrls[6])) {
            isVisible = true;
        } else if(!TextUtils.isEmpty(siteName)){
            isVisible = siteName.equalsIgnoreCase(GatewayConfig.siteNames[3]) ||
                    siteName.equalsIgnoreCase(GatewayConfig.siteNames[6]);
        }


        if (isVisible) {
            registerButton.setVisibility(View.VISIBLE);
            registerHint.setVisibility(View.VISIBLE);
        } else {
            registerButton.setVisibility(View.INVISIBLE);
            registerHint.setVisibility(View.INVISIBLE);
        }

        // The snapshot is taken after settingValues and the switches are filled, so
        // hasUnsavedChanges() starts out with no changes.
        snapshotSettings();

        long lastUploadTime = Long
                .valueOf(PrefsStore
                        .restore(getActivity(), "LAST_UPLOAD_TIME", 0L)
                        .toString());

        Calendar lastUploadTimeCalendar = Calendar.getInstance();

        // Zero means no upload has been recorded, and the screen shows never_uploaded.
        if (lastUploadTime != 0L) {
            lastUploadTimeCalendar.setTimeInMillis(lastUploadTime);
            lastUploadLabel.setText(getActivity().getResources().getString(R.string.last_upload) + " "
                    + DateUtils.formatDate(getActivity(),
                    getActivity().getResources().getConfiguration().locale, lastUploadTimeCalendar.
                            getTime(), true));
        } else {
            lastUploadLabel.setText(getActivity().getResources().getString(R.string.never_uploaded));
        }

        //disable bluetooth without BLE support
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothRow.setEnabled(false);
            bluetoothButton.setEnabled(false);
        }
    }

    /**
     * Dismisses the dialogs this screen may have open, then clears the selected unit and time
     * views.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (teleHealthUrlButton.pickerDialog != null) {
            teleHealthUrlButton.pickerDialog.dismiss();
        }

        // The confirm dialog is dismissed only while ImportActivity.importing is true. Otherwise
        // it stays open across the stop.
        if (ImportActivity.importing == true) {
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }

        }

        if(ageButton != null && ageButton.isShown()){
            if(ageButton.pickerDialog != null) {
                ageButton.pickerDialog.dismiss();
            }
        }

        // timePicker is dismissed and cleared only when it is showing. A picker that is not
        // showing stays referenced.
        if (timePicker != null && timePicker.isShowing()) {
            timePicker.dismiss();
            timePicker = null;
        }

        if(listDialog != null){
            listDialog.dismiss();
        }

        // Clearing selectedUnitView keeps pressureUnitListener from taking its early return when
        // onStart() applies the stored unit, so the label is painted again.
        selectedUnitView = null;
        selectedTimeView = null;
    }

    /**
     * The target is chosen by ordinal: 0 pops the back stack, 1 switches tab, and 2 opens the
     * register screen. For 1, buttonTextId R.string.cancel selects TAB_SETTING. Any other buttonTextId
     * pops the back stack and switches to the tab tag passed in tabTag, which must then be non-null.
     */
    public final void navigateToScreen(SettingNavTarget target, int buttonTextId, String tabTag) {
        switch (target.ordinal()) {
            case 0: {
                getParentFragmentManager().popBackStack();
                break;
            }
            case 1: {
                TDLinkActivity linkActivity = ((TDLinkActivity) getActivity());
                TabHost tabHost = linkActivity.tabHost;
                if (tabHost != null) {
                    if (buttonTextId == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // tabSwitching stays true across the pop and the tab change, and is
                        // cleared afterwards.
                        tabSwitching = true;
                        getParentFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(tabTag.toString());
                        tabSwitching = false;
                    }
                }
                break;
            }
            case 2: {
                // The current URL and site name are copied to the TEMP_ keys before the register
                // screen opens. The saved TELEHEALTH_ keys are left unchanged.
                PrefsStore
                        .save(getActivity(),
                                "TEMP_TELEHEALTH_URL", settingValues.get("TELEHEALTH_URL"));

                PrefsStore
                        .save(getActivity(),
                                "TEMP_TELEHEALTH_SITE_NAME", settingValues.get("TELEHEALTH_SITE_NAME"));
                RegisterFragment fragment = new RegisterFragment();
                // The register screen gets backStackPopper to close itself and accountExchange for
                // the new-account flow.
                fragment.m_iMainFragmentCallback = backStackPopper;
                fragment.m_iNewAccountCallback = accountExchange;
                registerFragment = fragment;
                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                // The replace is added to the back stack, so a pop through BackStackPopper on this
                // same manager brings back the previous screen.
                fragmentTransaction.replace(R.id.fragment_container, registerFragment, "RegisterFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Copies the twelve keys into a new map, so later edits to settingValues leave the snapshot
     * unchanged. A null settingValues clears the snapshot instead.
     */
    public final void snapshotSettings() {
        if(settingValues == null) {
            savedSettingValues = null;
            return;
        }
        savedSettingValues = new HashMap<String, String>();
        savedSettingValues.put("IMPORT_EXTENSION", settingValues.get("IMPORT_EXTENSION"));
        savedSettingValues.put("TELEHEALTH_URL", settingValues.get("TELEHEALTH_URL"));
        savedSettingValues.put("TELEHEALTH_SITE_NAME", settingValues.get("TELEHEALTH_SITE_NAME"));
        savedSettingValues.put("AUTO_UPLOAD_SW", settingValues.get("AUTO_UPLOAD_SW"));
        savedSettingValues.put("AUTO_DELETE", settingValues.get("AUTO_DELETE"));
        savedSettingValues.put("IS_CUSTOM_TELEHEALTH_URL", settingValues.get("IS_CUSTOM_TELEHEALTH_URL"));
        savedSettingValues.put("DEMO_MODE", settingValues.get("DEMO_MODE"));
        savedSettingValues.put("TIP_MODE", settingValues.get("TIP_MODE"));
        savedSettingValues.put("PRESSURE_UNIT", settingValues.get("PRESSURE_UNIT"));
        savedSettingValues.put("MORNING_TIME_START", settingValues.get("MORNING_TIME_START"));
        savedSettingValues.put("MORNING_TIME_END", settingValues.get("MORNING_TIME_END"));
        savedSettingValues.put("AGE", settingValues.get("AGE"));
    }

    /**
     * Not read-only: it commits a URL still being typed and copies the current states of all four
     * switches into settingValues before the first comparison, so persistSettings saves them
     * whichever key differs. Returns true at the first key that differs from the snapshot.
     */
    public final boolean hasUnsavedChanges() {
        if (this.teleHealthUrlButton.isFocused()) {
            this.teleHealthUrlButton.getText().toString();
            this.urlEditListener.onImeBack(this.teleHealthUrlButton);
        }

        String customUrlFlag = settingValues.get("IS_CUSTOM_TELEHEALTH_URL");
        // For a custom URL the button shows the URL itself, so its text is copied back whenever
        // the two differ.
        if (customUrlFlag.equals("1")) {
            if (!settingValues.get("TELEHEALTH_URL").equals(this.teleHealthUrlButton.getText().toString())) {
                settingValues.put("TELEHEALTH_URL", this.teleHealthUrlButton.getText().toString());
            }
        }

        settingValues.put("AUTO_UPLOAD_SW", autoUploadSwitch.isChecked()?"1":"0");
        settingValues.put("AUTO_DELETE", autoDeleteSwitch.isChecked()?"1":"0");
        settingValues.put("DEMO_MODE", demoModeSwitch.isChecked() ? "1" : "0");
        settingValues.put("TIP_MODE", tipModeSwitch.isChecked() ? "1" : "0");

        if (settingValues != null) {
            // The comparisons run in order: URL, site name, auto-upload, auto-delete, custom flag,
            // demo, tip, unit, start time, end time, age, extension. Example: when only AGE
            // changed, every earlier comparison passes before it returns true at AGE.
            if (!savedSettingValues.get("TELEHEALTH_URL").equals(settingValues.get("TELEHEALTH_URL"))) {
                return true;
            } else if (!savedSettingValues.get("TELEHEALTH_SITE_NAME").equals(settingValues.get("TELEHEALTH_SITE_NAME"))) {
                return true;
            } else {
                settingValues.put("AUTO_UPLOAD_SW", autoUploadSwitch.isChecked() ? "1" : "0");
                settingValues.put("AUTO_DELETE", autoDeleteSwitch.isChecked() ? "1" : "0");

                if (!savedSettingValues.get("AUTO_UPLOAD_SW").equals(settingValues.get("AUTO_UPLOAD_SW"))) {
                    return true;
                } else if(!savedSettingValues.get("AUTO_DELETE").equals(settingValues.get("AUTO_DELETE"))) {
                    return true;
                } else if(!savedSettingValues.get("IS_CUSTOM_TELEHEALTH_URL").equals(settingValues.get("IS_CUSTOM_TELEHEALTH_URL"))) {
                    return true;
                } else {
                    settingValues.put("DEMO_MODE", demoModeSwitch.isChecked() ? "1" : "0");

                    if (!savedSettingValues.get("DEMO_MODE").equals(settingValues.get("DEMO_MODE"))) {
                        return true;
                    } else {
                        settingValues.put("TIP_MODE", tipModeSwitch.isChecked() ? "1" : "0");

                        if (!savedSettingValues.get("TIP_MODE").equals(settingValues.get("TIP_MODE"))) {
                            return true;
                        } else if (!savedSettingValues.get("PRESSURE_UNIT").equals(settingValues.get("PRESSURE_UNIT"))) {
                            return true;
                        } else if (!savedSettingValues.get("MORNING_TIME_START").equals(settingValues.get("MORNING_TIME_START"))) {
                            return true;
                        } else if (!savedSettingValues.get("MORNING_TIME_END").equals(settingValues.get("MORNING_TIME_END"))) {
                            return true;
                        } else if (!savedSettingValues.get("AGE").equals(settingValues.get("AGE"))) {
                            return true;
                        } else if (!savedSettingValues.get("IMPORT_EXTENSION").equals(settingValues.get("IMPORT_EXTENSION"))) {
                            return true;
                        }
                        return false;
                    }
                }
            }
        } else if (savedSettingValues == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * With unsaved changes, it asks through showConfirmDialog. Otherwise it closes any register
     * screen left on the stack and navigates with dont_save as the button id.
     */
    public final void confirmThenNavigate(SettingNavTarget key, String tabTag) {
        if (hasUnsavedChanges()) {
            String confirmTail = getString(R.string.settings_changed_save);
            showConfirmDialog(key, confirmTail, tabTag);
        } else {
            // When the register screen is added, one pop removes it. When its new-account screen
            // is added instead, two pops remove that screen and then the register screen. Both
            // pops go through backStackPopper, which navigateToScreen() set as the register
            // screen's callback.
            if (registerFragment != null) {
                if (registerFragment.isAdded()) {
                    backStackPopper.popBackStack();
                } else {
                    if (registerFragment.newAccountFragment != null && registerFragment.newAccountFragment.isAdded()) {
                        registerFragment.m_iMainFragmentCallback.popBackStack();
                        backStackPopper.popBackStack();
                    }
                }
            }
            navigateToScreen(key, R.string.dont_save, tabTag);
        }
    }

    /**
     * Save runs SettingSaveClickListener and Don't save runs SettingRetryClickListener, both with
     * the same target and tab tag. Cancel runs SettingCancelClickListener. Any earlier dialog is
     * dismissed first, and tabSwitching is set before the new one shows.
     */
    public final void showConfirmDialog(SettingNavTarget key, String message, String tabTag) {

        if(confirmDialog != null){
            confirmDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_confirm_title);
        builder.setMessage(message).setPositiveButton(R.string.save, new SettingSaveClickListener(SettingFragment.this, key, tabTag));
        builder.setNegativeButton(R.string.cancel, new SettingCancelClickListener(SettingFragment.this));
        builder.setNeutralButton(R.string.dont_save, new SettingRetryClickListener(SettingFragment.this, key, tabTag));
        tabSwitching = true;
        confirmDialog = builder.show();
    }

    /**
     * With hideMeterPanel false, the dialogs appear only when no meter is stored and no device is
     * paired. Then HELP_DIALOG_CONFIRMED is saved, the meter dialog opens as not opened by the
     * user, and the help layout is shown. With hideMeterPanel true the counts are skipped, so only
     * the help dialog appears.
     */
    public final void showHelpDialog(TDLinkActivity activity, boolean hideMeterPanel) {
        int meterCount = 0;
        int bluetoothCount = 0;
        if (!hideMeterPanel) {
            if (MeterPreferenceDialog.getMeterCount(activity) > 0) {
                meterCount = 1;
            }

            // Paired devices are counted only when no meter is stored, because either one is
            // enough to skip the dialogs.
            if (meterCount == 0) {
                if (MeterPreferenceDialog.getPairedDeviceCount() > 0) {
                    bluetoothCount = 1;
                }
            }
        }

        // This branch runs when neither count was set, which is always the case when
        // hideMeterPanel is true.
        if (!(meterCount != 0 || bluetoothCount != 0)) {
            PrefsStore.save(activity,
                    "HELP_DIALOG_CONFIRMED", true);
            if (hideMeterPanel == false) {
                meterDialog = new MeterPreferenceDialog();
                meterDialog.hostFragment = this;
                meterDialog.openedByUser = false;

                meterDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
            }

            // The help dialog reloads the meter dialog when it closes.
            MeterHelpListener onClickListener = new MeterHelpListener(this) {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }
            };

            HelpMeterFragment helpDialog = new HelpMeterFragment();
            Bundle args = new Bundle();
            args.putInt("HELP_LAYOUT_RES_ID", R.layout.help_setting_meter);
            helpDialog.setArguments(args);
            helpDialog.listener = onClickListener;
            helpDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    }

    /**
     * Handed to HelpMeterFragment, which reloads owner's meter dialog when it stops.
     */
    public static class MeterHelpListener implements DialogInterface.OnClickListener {
        public final SettingFragment owner;

        public MeterHelpListener(SettingFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Upload error dialog. Its message comes from the MESSAGE argument, which onCreate reads, so
     * the arguments must be set before show().
     */
    public static class AlertDialogFragment extends DialogFragment {
        public String message;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // uploadNowListener stores the message with putSerializable. getString reads the same
            // String back.
            this.message = getArguments().getString("MESSAGE");
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
            alertDialog.setTitle(R.string.upload_error_title).setMessage(message).setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            SettingFragment.AlertDialogFragment dialogFragment = SettingFragment.AlertDialogFragment.this;
                            TDLinkActivity linkActivity = (TDLinkActivity) dialogFragment.getActivity();
                            // The no-record message sends the user to TAB_HOME, and any other
                            // message returns to TAB_SETTING. The check compares the stored text
                            // with the resource string.
                            if (dialogFragment.message.equals(dialogFragment.getResources().
                                    getString(R.string.no_record_to_upload))) {
                                TabHost tabHost = linkActivity.tabHost;
                                if (tabHost != null) {
                                    tabHost.setCurrentTabByTag("TAB_HOME");
                                }
                            } else {
                                TabHost tabHost = linkActivity.tabHost;
                                if (tabHost != null) {
                                    tabHost.setCurrentTabByTag("TAB_SETTING");
                                }
                            }

                        }
                    });

            return alertDialog.create();
        }
    }
}
